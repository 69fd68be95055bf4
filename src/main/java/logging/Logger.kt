package logging

import android.util.Log

/**
 * The app's one log helper, over android.util.Log with a single tag.
 */
object Logger {
    private const val TAG = "Game"

    @JvmStatic
    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun logError(e: Throwable) {
        Log.e(TAG, e.message, e)
    }

    /** FlowBus: a receiver's exception. */
    @JvmStatic
    fun d(e: Throwable) {
        Log.d(TAG, e.message, e)
    }

    /** FlowBus: an event trace. */
    @JvmStatic
    fun verbose(msg: String) {
        Log.v(TAG, msg)
    }
}
