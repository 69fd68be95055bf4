/*
 * Shared helpers for ad and view code. They remove views from their parents, turn ad slot ids into
 * type names, convert between dp and px, and check whether an activity is alive. They also build a
 * fixed login-required error and clip views to rounded corners. runOnMainThread and mainHandler
 * send work to the UI thread. showToast uses them to keep a single custom toast in currentToast,
 * and each new toast cancels the one before it.
 */
package app.adconfig

import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.app.Activity
import android.content.res.Resources
import android.widget.TextView
import android.widget.Toast
import network.ErrorInfo
import app.util.IntConverter
import com.tools.app.AppHolder
import com.tools.app.base.R

object ToastUtils {

// 主线程Handler
@JvmStatic
val mainHandler = Handler(Looper.getMainLooper())

// 当前的Toast实例
private var currentToast: Toast? = null

/**
 * 从父容器移除视图
 */
fun View.removeFromParent() {
    // Views that are detached, or whose parent is not a ViewGroup, are left as they are.
    if (parent is ViewGroup) {
        (parent as ViewGroup).removeView(this)
    }
}

/**
 * 映射广告位ID到类型
 */
fun mapSidToType(sid: String): String {
    val appContext = AppHolder.appContext
    // Slot ids are checked against string resources in order, and the first match wins. An id that
    // matches nothing maps to an empty string.
    return when(sid) {
        appContext.getString(R.string.reward_sid) -> "reward"
        appContext.getString(R.string.fullscreen_sid) -> "fullscreen"
        appContext.getString(R.string.interstitial_sid) -> "interstitial"
        appContext.getString(R.string.native_sid) -> "native"
        appContext.getString(R.string.splash_sid) -> "splash"
        else -> ""
    }
}

/**
 * dp转px
 */
fun dpToPx(dp: Float): Float {
    // These are system display metrics, not the app's own resources; at density 3.0, 8dp gives
    // 24px.
    val metrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
}

/**
 * dp转px，返回整数
 */
fun dpToPxInt(dp: Int): Int {
    val metrics = Resources.getSystem().displayMetrics
    // toInt truncates, so 3dp at density 1.5 gives 4.5, which becomes 4.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 
        dp.toFloat(), 
        metrics
    ).toInt()
}

/**
 * px转dp
 */
fun pxToDp(value: Int): Int {
    return IntConverter.convert(value)
}

/**
 * 检查Activity是否有效
 */
fun Activity.isActivityAlive(): Boolean {
    // An activity counts as alive only if it is neither finishing nor destroyed.
    return !isFinishing && !isDestroyed
}

/**
 * 构建需要登录微信的错误
 */
fun buildLoginRequiredError(): ErrorInfo {
    // Each call returns a new instance with code 400 and fixed message fields.
    return ErrorInfo().apply {
        code = 400
        messageInfo = "H4016"
        message = "请先登录微信"
    }
}

/**
 * 设置圆角视图
 */
fun View.clipToRoundedCorners(radius: Float) {
    clipToOutline = true
    // Width and height are read whenever the outline is requested, so the rounding follows the
    // view's size after layout; the radius is in dp.
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(v: View?, outline: Outline?) {
            outline?.setRoundRect(
                0,
                0,
                this@clipToRoundedCorners.width,
                this@clipToRoundedCorners.height,
                dpToPx(radius)
            )
        }
    }
}

/**
 * 在主线程执行操作
 */
fun runOnMainThread(callback: () -> Unit) {
    // On the main thread the callback runs at once, before this returns; from any other thread it
    // is queued.
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        callback.invoke()
    } else {
        mainHandler.post { callback.invoke() }
    }
}

/**
 * 显示Toast
 * @param content Toast内容
 * @param gravity Toast文本对齐方式
 */
fun showToast(content: CharSequence, gravity: Int = android.view.Gravity.START) {
    runOnMainThread {
        // Cancelling the previous toast means quick repeated calls replace each other instead of
        // queuing.
        currentToast?.cancel()
        
        val context = AppHolder.appContext
        currentToast = Toast.makeText(context, content, Toast.LENGTH_LONG)
        
        // 创建自定义视图
        val view = LayoutInflater.from(context)
            .inflate(R.layout.game_toast, null)
        
        // 设置视图内容和位置
        val contentView = view.findViewById<TextView>(R.id.toast_text)!!
        // The text's alignment comes from the gravity parameter, START by default; the toast's own
        // position is set separately below.
        contentView.text = content
        contentView.gravity = gravity
        
        // 显示自定义Toast
        currentToast?.view = view
        // The toast is centred vertically and stretched across the full width.
        currentToast?.setGravity(
            android.view.Gravity.CENTER_VERTICAL or android.view.Gravity.FILL_HORIZONTAL,
            0,
            0
        )
        currentToast?.show()
    }
}
}
