package config

import com.tools.app.AppHolder
import com.tools.app.base.R

object AppConfig {
    /** The app's key with the ad service: its ad app id. */
    fun appKey(): String = AppHolder.appContext.getString(R.string.tt_app_id)
}
