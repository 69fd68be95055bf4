package dialog

import android.app.Activity
import android.app.AlertDialog
import android.view.View

/**
 * The game's message dialog: one message and one positive button, built on AlertDialog and not
 * cancelable, so it closes only through the button.
 */
class GameDialog(private val activity: Activity) {
    private var message: String = ""
    private var positiveText: String = ""
    private var positiveListener: ((View) -> Unit)? = null

    fun setMessage(msg: String): GameDialog {
        message = msg
        return this
    }

    /** The listener, if any, gets the positive button's view; the dialog then closes. */
    fun setPositiveButton(text: String, listener: ((View) -> Unit)? = null): GameDialog {
        positiveText = text
        positiveListener = listener
        return this
    }

    fun show() {
        val listener = positiveListener
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveText) { dialog, which ->
                listener?.invoke((dialog as AlertDialog).getButton(which))
            }
            .show()
    }
}
