/*
 * Carries one permission request's inputs into its result callback, so that
 * PermissionTool.onPermissionResult can run the caller's callbacks and tear down that request's
 * launcher and observer.
 */
package ad.report

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleEventObserver
import kotlin.jvm.internal.Ref

class PermissionResultCallback(
    val onGranted: (() -> Unit)?,
    val onDenied: ((Boolean) -> Unit)?,
    val activity: FragmentActivity,
    val permission: String,
    val launcherRef: Ref.ObjectRef<ActivityResultLauncher<String>?>,
    val observerRef: Ref.ObjectRef<LifecycleEventObserver?>
) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(granted: Boolean) {
        // The refs are read only at this point, after requestPermission has stored the launcher
        // and observer in them.
        PermissionTool.onPermissionResult(
            onGranted,
            onDenied,
            activity,
            permission,
            launcherRef,
            observerRef,
            granted
        )
    }
}
