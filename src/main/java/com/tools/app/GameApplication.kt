package com.tools.app

import android.app.Activity
import android.app.Application
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication

import com.tencent.mmkv.MMKV
import com.tools.app.base.R

import app.adconfig.LogConfig
import app.adconfig.ToastUtils

import ad.report.AdManager
import ad.report.AdSettings

import logging.Logger

import app.report.SystemUtils
import sdk.SdkManager

open class GameApplication : MultiDexApplication() {

    private var adLuckyDrawable: Drawable? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        // From API 28, WebView refuses to share one data directory across processes, so each
        // non-main process gets its own suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            if (!TextUtils.equals(packageName, processName)) {
                WebView.setDataDirectorySuffix(processName)
            }
        }

        AppHolder.init(this, LogConfig(isLogEnable))
        SdkManager.getInstance().init(this)
        MMKV.initialize(this)
        // Lifecycle callbacks and the ad start run only in the main process. Other processes get
        // only the init calls above.
        if (SystemUtils.isCurrentProcess(this, null)) {
            registerLifecycle()
            if (AdSettings.isAdEnabled()) {
                AppHolder.start()
            }
        }
    }

    open val isLogEnable: Boolean
        get() = false

    private fun registerLifecycle() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Logger.debug("*** onActivityCreated " + activity.javaClass.name + " ***")
                // The overlay needs addAdLuckyView to be exactly true. Resetting it to null adds
                // the view once per request.
                if (isRewardAdActivity(activity.javaClass.name)
                    && addAdLuckyView == true
                ) {
                    createLuckyView(activity)
                    addAdLuckyView = null
                }
            }

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                // Only the activity held in AppHolder.attachedActivity drives the splash resume,
                // pause and destroy handling.
                if (activity == AppHolder.attachedActivity) {
                    AdManager.onSplashResumed(activity)
                }
            }

            override fun onActivityPaused(activity: Activity) {
                if (activity == AppHolder.attachedActivity) {
                    AdManager.onSplashPaused(activity)
                }
            }

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                if (activity == AppHolder.attachedActivity) {
                    AppHolder.destroy()
                }
            }
        })
    }

    private fun createLuckyView(activity: Activity) {
        Logger.debug("is reward video activity, create lucky view")
        runCatching {
            // The cast fails if the decor view is not a FrameLayout. runCatching swallows that and
            // any other error, and the drawable is then kept.
            val decorView = activity.window.decorView as FrameLayout
            val luckyView = ImageView(activity)
            luckyView.setImageDrawable(
                adLuckyDrawable
                    ?: ContextCompat.getDrawable(instance, R.drawable.ad_lucky_view)
            )
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.TOP or Gravity.START
            // Places the view 82 dp below the top edge.
            layoutParams.topMargin = ToastUtils.dpToPxInt(82)
            decorView.addView(luckyView, layoutParams)
            // The drawable is used once and is cleared only after the view was added.
            adLuckyDrawable = null
        }
    }

    private fun isRewardAdActivity(activityName: String): Boolean {
        // Matches exact class names only, so subclasses of these activities do not count.
        return arrayOf(
            "com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity",
            "com.kwad.sdk.api.proxy.app.KsRewardVideoActivity",
            "com.baidu.mobads.sdk.api.MobRewardVideoActivity",
            "com.qq.e.ads.RewardvideoPortraitADActivity",
            "com.qq.e.ads.RewardvideoLandscapeADActivity",
            "com.qq.e.ads.PortraitADActivity",
            "com.qq.e.ads.LandscapeADActivity",
            "com.sigmob.sdk.base.common.AdActivity",
        ).contains(activityName)
    }

    fun setAdLuckyDrawable(adLuckyDrawable: Drawable?) {
        this.adLuckyDrawable = adLuckyDrawable
    }

    companion object {
        lateinit var instance: GameApplication

        /**
         * Null and false both mean no overlay is pending.
         */
        var addAdLuckyView: Boolean? = null
    }
}
