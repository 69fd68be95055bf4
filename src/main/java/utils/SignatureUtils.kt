package utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import info.DeviceInfo

object SignatureUtils {
    /**
     * MD5 of the app's first signing certificate, or "" when the package has none.
     */
    @SuppressLint("PackageManagerGetSignatures")
    fun signatureMd5(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val signature = info.signatures?.firstOrNull() ?: return ""
        return DeviceInfo.md5(signature.toCharsString())
    }
}
