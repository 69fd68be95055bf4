package com.tools.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.tools.app.base.BaseActivity

import app.adconfig.ToastUtils

import ad.report.AdEventReporter
import ad.report.AdSettings

import logging.Logger

class SplashActivity : BaseActivity() {

    private val splashContainer: FrameLayout by lazy {
        FrameLayout(this)
    }
    private var timeoutRunnable: Runnable? = null
    private var finishOnResume = false

    private var adClicked = false

    override fun onBackPressed() {
        // 屏蔽返回键
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.getInsetsController(window, window.decorView)
            ?.hide(WindowInsetsCompat.Type.systemBars())

        setContentView(splashContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Without a pending ad the splash closes at once, which still runs the close callback.
        val splashAd = pendingSplashAd
        if (splashAd == null) {
            closeSplash()
            return
        }

        // Closes after 2.5 s unless onSplashAdShow removes this runnable first.
        timeoutRunnable = Runnable {
            Logger.debug("splash activity finish after 2.5s")
            closeSplash()
        }
        ToastUtils.mainHandler.postDelayed(timeoutRunnable!!, 2500)
        showSplashAd(splashAd)
    }

    override fun onPause() {
        super.onPause()
        // A click opens another screen and pauses this one. The flag makes the splash close when
        // the user returns.
        if (adClicked) {
            finishOnResume = true
            adClicked = false
        }
    }

    override fun onResume() {
        super.onResume()
        if (finishOnResume) {
            closeSplash()
            finishOnResume = false
        }
    }

    /**
     * The callback fires once with "CLOSE" and is then cleared, so repeated closes do not call it
     * again.
     */
    private fun closeSplash() {
        finish()
        overridePendingTransition(0, 0)

        pendingSplashAd?.mediationManager?.destroy()
        pendingSplashAd = null

        closeListener?.invoke("CLOSE")
        closeListener = null
    }

    private fun showSplashAd(ad: CSJSplashAd) {
        ad.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) {
                Logger.debug("splash close")
                // After a click, closing is left to onResume.
                if (!finishOnResume) {
                    closeSplash()
                }
            }

            override fun onSplashAdClick(ad: CSJSplashAd?) {
                adClicked = true
            }

            override fun onSplashAdShow(ad: CSJSplashAd?) {
                val ecpm = ad
                    ?.mediationManager?.showEcpm?.ecpm
                    ?.toBigDecimalOrNull()?.toInt() ?: 0
                Logger.debug("splash show ecpmFen=$ecpm, config min ecpm=${AdSettings.minEcpm()}")
                // The configured minimum is multiplied by 100 before the comparison. For example,
                // a minEcpm of 5 needs an ecpm of at least 500.
                AppHolder.setSplashEcpmExceeded(ecpm >= AdSettings.minEcpm() * 100)
                AdEventReporter.onAdShown(
                    "splash",
                    ecpm,
                    ad?.mediationManager?.showEcpm
                )
                timeoutRunnable?.let {
                    Logger.debug("splash show success, clear timeout")
                    ToastUtils.mainHandler.removeCallbacks(it)
                }
            }
        })
        ad.showSplashView(splashContainer)
    }

    companion object {
        /**
         * These static fields carry the ad and the callback from start() into onCreate.
         */
        private var pendingSplashAd: CSJSplashAd? = null
        private var closeListener: ((String) -> Unit)? = null

        fun setSplashAd(ad: CSJSplashAd?) {
            pendingSplashAd = ad
        }

        fun setCloseCallback(listener: ((String) -> Unit)?) {
            closeListener = listener
        }

        fun start(context: Context, splashAd: CSJSplashAd, listener: ((String) -> Unit)?) {
            setSplashAd(splashAd)
            setCloseCallback(listener)
            val intent = Intent(context, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
