package app.util

import android.content.res.Resources

/**
 * Turns a size in raw pixels into dp, the unit the ad SDK's express-view size takes.
 */
object IntConverter {
    fun convert(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()
}
