/*
 * Asks the user for runtime permissions from a FragmentActivity and reports each outcome through
 * callbacks. requestPermission registers a launcher under a fresh key and watches the activity's
 * lifecycle. It can also lay a dimmed explanation card over the window, and then it launches the
 * system request. onPermissionResult, or an ON_DESTROY event, then removes the card, unregisters
 * the launcher and drops the observer. requestPermissions walks permission and description pairs
 * in order, chaining each outcome into the next step. The card lives in the shared fields
 * overlayView and overlayTextId, and a preferences file records which permissions the batch flow
 * has handled.
 */
package ad.report

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Outline
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.tools.app.AppHolder
import com.tools.app.base.R
import app.adconfig.ToastUtils.removeFromParent
import java.util.UUID
import kotlin.jvm.internal.Ref
import logging.Logger

/**
 * 权限请求工具类
 * - 支持单权限与批量权限申请
 * - 自动记录已申请过的权限，避免重复申请
 * - 提供权限说明弹窗
 */
@SuppressLint("StaticFieldLeak")
object PermissionTool {

    /**
     * Opens the "permission" preferences file on first access only, so AppHolder.appContext must
     * be ready before any flag is read or written.
     */
    private val prefsHolder = lazy {
        AppHolder.appContext.getSharedPreferences("permission", Context.MODE_PRIVATE)
    }

    private fun getPrefs(): SharedPreferences {
        return prefsHolder.value
    }

    /**
     * True only once markRequested has stored the flag for this permission; a missing key reads as
     * false.
     */
    private fun isRequestedBefore(permission: String): Boolean {
        return getPrefs().getBoolean("permission_$permission", false)
    }

    /**
     * One slot shared by all requests holds the card from the latest createRationaleOverlay call
     * and the generated id of its description TextView.
     */
    private var overlayView: View? = null
    private var overlayTextId = 0


    // ========================== 对外接口 ==========================

    /**
     * 判断某个权限是否已授权
     */
    fun hasPermission(permission: String): Boolean {
        // Checks against the application context, so the answer does not depend on which activity
        // asks.
        val context = AppHolder.appContext
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 请求单个权限
     *
     * @param permission     要申请的权限
     * @param permissionDesc 提示文案（权限说明）
     * @param onGranted      授权成功回调
     * @param onDenied       拒绝时回调（参数：是否永久拒绝）
     */
    fun requestPermission(
        activity: FragmentActivity,
        permission: String,
        permissionDesc: String,
        onGranted: (() -> Unit)?,
        onDenied: ((isNeverAsk: Boolean) -> Unit)?
    ) {
        // An already granted permission triggers onGranted at once, with no launcher, observer or
        // card created.
        if (hasPermission(permission)) {
            onGranted?.invoke()
            return
        }

        // The refs let the callback and the observer reach the launcher and observer created after
        // them, so either path can undo both.
        val launcherRef = Ref.ObjectRef<ActivityResultLauncher<String>?>()
        val observerRef = Ref.ObjectRef<LifecycleEventObserver?>()

        // The random UUID gives every call a distinct registry key, so repeated requests do not
        // replace each other's callbacks; this register overload takes no lifecycle owner, so the
        // launcher must be unregistered by hand.
        launcherRef.element = activity.activityResultRegistry.register(
            "activity_rq#${UUID.randomUUID()}",
            ActivityResultContracts.RequestPermission(),
            PermissionResultCallback(onGranted, onDenied, activity, permission, launcherRef, observerRef)
        )

        // 监听生命周期销毁事件
        val observer = LifecycleEventObserver { _, event ->
            onLifecycleEvent(launcherRef, observerRef, activity, event)
        }
        observerRef.element = observer
        activity.lifecycle.addObserver(observer)

        // An empty description shows no card; otherwise the card is attached before launch, so the
        // explanation is on screen while the system request is pending.
        if (permissionDesc.isNotEmpty()) {
            val view = createRationaleOverlay(activity)
            overlayView = view
            // The lookup uses overlayTextId, which createRationaleOverlay has just set to the new
            // TextView's id.
            view.findViewById<TextView?>(overlayTextId)?.text = permissionDesc
        }

        launcherRef.element?.launch(permission)
    }

    /**
     * 批量请求多个权限
     */
    fun requestPermissions(
        activity: FragmentActivity,
        permissions: Array<Pair<String, String>>,
        onFinish: () -> Unit
    ) {
        // Starts at index 0; each step hands over to the next through requestPermissionAt.
        requestPermissionAt(activity, permissions, 0, onFinish)
    }

    // ========================== 内部实现 ==========================

    private fun requestPermissionAt(
        activity: FragmentActivity,
        permissions: Array<Pair<String, String>>,
        index: Int,
        onFinish: () -> Unit
    ) {
        // Past the last pair, any remaining card is removed before onFinish runs; an empty array
        // ends here at once.
        if (index >= permissions.size) {
            dismissRationale()
            onFinish.invoke()
            return
        }

        // Every permission, whether skipped, granted or denied, is flagged as requested before
        // moving on, so later batch calls skip it.
        val next = {
            markRequested(permissions[index].first)
            requestPermissionAt(activity, permissions, index + 1, onFinish)
        }

        // Two pairs, the first already granted and the second never asked: index 0 calls next
        // directly, index 1 goes through requestPermission, and its result calls next, reaching
        // index 2 and onFinish.
        if (isRequestedBefore(permissions[index].first) || hasPermission(permissions[index].first)) {
            next.invoke()
        } else {
            // The same next handles both grant and denial, discarding the never-ask flag, so the
            // chain advances either way.
            requestPermission(activity, permissions[index].first, permissions[index].second, next, { next.invoke() })
        }
    }

    /**
     * 处理权限申请结果
     */
    internal fun onPermissionResult(
        onGranted: (() -> Unit)?,
        onDenied: ((Boolean) -> Unit)?,
        activity: FragmentActivity,
        permission: String,
        launcherRef: Ref.ObjectRef<ActivityResultLauncher<String>?>,
        observerRef: Ref.ObjectRef<LifecycleEventObserver?>,
        granted: Boolean
    ) {
        Logger.log("PermissionTool result $granted")
        // The card is removed before either callback runs.
        dismissRationale()

        if (granted) {
            onGranted?.invoke()
        } else {
            // After a denial, a false from shouldShowRequestPermissionRationale is passed on as
            // isNeverAsk = true.
            val isNeverAsk = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            onDenied?.invoke(isNeverAsk)
        }

        // Both are released after the callbacks, so the ON_DESTROY handler no longer fires for
        // this request.
        launcherRef.element?.unregister()
        observerRef.element?.let { activity.lifecycle.removeObserver(it) }
    }

    /**
     * 页面销毁时注销 launcher 并移除 observer
     */
    private fun onLifecycleEvent(
        launcherRef: Ref.ObjectRef<ActivityResultLauncher<String>?>,
        observerRef: Ref.ObjectRef<LifecycleEventObserver?>,
        activity: FragmentActivity,
        event: Lifecycle.Event
    ) {
        // If the activity is destroyed before a result arrives, no callback runs; its overlay is
        // released.
        if (event == Lifecycle.Event.ON_DESTROY) {
            // Without an activity argument, this removes whichever card overlayView currently
            // points to, the most recently created one.
            dismissRationale()
            launcherRef.element?.unregister()
            observerRef.element?.let { activity.lifecycle.removeObserver(it) }
        }
    }

    // ========================== UI 弹窗 ==========================

    private fun createRationaleOverlay(activity: Activity): View {
        // The cast assumes the decor view is a FrameLayout, and a different type would throw
        // ClassCastException; the card is stacked over the whole window content.
        val parent = activity.window.decorView as FrameLayout

        val frame = FrameLayout(activity).apply {
            // The fixed resource id lets dismissRationale(activity) find the card again through
            // findViewById.
            id = R.id.permission_overlay
        }

        val dialog = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // Paddings and the margin here are raw pixels, while the text sizes and corner radius
            // are converted from sp and dp.
            setPadding(50, 50, 50, 50)
            applyRoundedCorners(this, 10f)

            addView(TextView(activity).apply {
                setTextColor(Color.parseColor("#333333"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                text = "权限使用说明"
            })

            addView(TextView(activity).apply {
                // A fresh id per card, written to the shared overlayTextId so requestPermission
                // can find this TextView.
                overlayTextId = View.generateViewId()
                id = overlayTextId
                setTextColor(Color.parseColor("#666666"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 9 })
        }

        frame.setPadding(36, 80, 36, 0)
        frame.addView(dialog, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The full-size frame dims the screen with translucent black, and the white card sits at
        // its top below 80 px of padding.
        frame.setBackgroundColor(Color.parseColor("#99000000"))

        parent.addView(frame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return frame
    }

    /**
     * 移除权限说明弹窗
     */
    fun dismissRationale(activity: Activity? = null) {
        // With an activity, this removes the card found by its fixed id in that activity and
        // leaves overlayView untouched; without one, it removes the last created card and clears
        // the reference.
        if (activity != null) {
            activity.findViewById<View>(R.id.permission_overlay)?.also { it.removeFromParent() }
        } else {
            overlayView?.removeFromParent()
            overlayView = null
        }
    }

    /**
     * 圆角裁剪
     */
    private fun applyRoundedCorners(v: View, radiusDp: Float) {
        v.clipToOutline = true
        // The outline uses the view's size at the moment it is requested, and the dp radius is
        // converted with the system display metrics, so 10 dp at density 3.0 gives 30 px.
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(itemView: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0, 0, v.width, v.height,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        radiusDp,
                        Resources.getSystem().displayMetrics
                    )
                )
            }
        }
    }

    // ========================== 持久化 ==========================

    private fun markRequested(permission: String) {
        // Writes the same key isRequestedBefore reads; apply updates memory at once and saves to
        // disk in the background.
        getPrefs().edit().putBoolean("permission_$permission", true).apply()
    }
}
