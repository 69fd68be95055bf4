/*
 * Loads, caches and shows ads from TTAdSdk: one splash ad guarded by its own timeout, plus reward,
 * full-screen and interstitial video ads kept in per-kind lists inside this singleton. Every load
 * builds an AdSlot whose mediation extra is the JSON string from buildGromoreExtra. Preload
 * methods either hand an ad to a callback or, with no callback, append the cached ad to its list.
 * Show methods take a ready ad through pollReadyAd, remove it from its list, attach an
 * AdInteractionListener and schedule a refill. Splash state is shared by loadSplash, closeSplash
 * and the onSplashPaused then onSplashResumed pair, which must run in that order for a started
 * splash to close.
 */
package ad.report

import android.app.Activity
import android.util.DisplayMetrics
import android.view.View
import app.adconfig.ToastUtils
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTClientBidding
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.tools.app.AppHolder
import com.tools.app.GameApplication
import com.tools.app.SplashActivity
import com.tools.app.base.R
import config.AppConfig
import info.AppInfo
import info.DeviceInfo
import logging.Logger
import token.TokenUtil
import utils.EcpmUtils
import util.JsonHelper
import utils.SignatureUtils
import java.lang.reflect.ParameterizedType
import java.util.LinkedHashMap
import java.util.UUID

object AdManager {

    private var splashAd: CSJSplashAd? = null
    /**
     * Receives "SDK_NOT_READY" or "CLOSE" from this object and is handed to SplashActivity on
     * render success; closeSplash nulls it so later closes reach no one.
     */
    private var splashCallback: ((String) -> Unit)? = null
    /**
     * Kept so a render success or the next loadSplash can remove the pending 8 s task from
     * mainHandler.
     */
    private var splashTimeoutTask: Runnable? = null
    /**
     * Only a value of true is ever checked, so null and false behave alike; loadSplash sets it
     * when the splash screen is started, and onSplashPaused moves it into splashResumed.
     */
    private var splashPending: Boolean? = null
    private var splashResumed: Boolean? = null
    
    /**
     * Each list keeps insertion order, and pollReadyAd looks only at the head, so the oldest
     * cached ad is offered first.
     */
    private val rewardVideoAds = ArrayList<TTRewardVideoAd>()
    private val fullScreenVideoAds = ArrayList<TTFullScreenVideoAd>()
    private val interstitialAds = ArrayList<TTFullScreenVideoAd>()
    /**
     * Keyed by string; in this object the map is only emptied, by releaseAllAds.
     */
    private val feedAds = mutableMapOf<String, MutableList<TTFeedAd>>()

    // Returns the first cached ad if its mediation manager is ready; an ad that is not ready is dropped.
    private fun <T : Any> MutableList<T>.pollReadyAd(): T? {
        // An empty list gives null and stays unchanged.
        val firstAd = this.firstOrNull() ?: return null
        // Elements of any other type return null without being removed.
        when (firstAd) {
            is TTRewardVideoAd -> {
                val mgr = firstAd.mediationManager
                if (mgr != null && mgr.isReady) {
                    return firstAd
                }
                // Only the head is dropped, so one call discards at most one stale ad and a later
                // call looks at the next one. A ready ad is left in the list, and callers remove
                // it themselves.
                this.remove(firstAd)
            }
            is TTFullScreenVideoAd -> {
                val mgr = firstAd.mediationManager
                if (mgr != null && mgr.isReady) {
                    return firstAd
                }
                this.remove(firstAd)
            }
            else -> {}
        }
        return null
    }

    /**
     * Builds the JSON string passed as "gromoreExtra"; LinkedHashMap keeps the keys in insertion
     * order in the output, pid first and sdkV last.
     */
    private fun buildGromoreExtra(slotId: String): String {
        val ts = System.currentTimeMillis().toString()
        // tid hashes a random UUID together with the timestamp, slot id and app key, so two calls
        // for the same slot in the same millisecond still get different values.
        val tid = DeviceInfo.md5(UUID.randomUUID().toString() + ts + slotId + AppConfig.appKey())
        val context = AppHolder.appContext
        val accountId = TokenUtil.token(context)
        val signature = SignatureUtils.signatureMd5(context)
        val pkg = context.packageName
        val versionCode = AppInfo.getAppVersionCode(context)
        val sdkVersion = TTAdSdk.getAdManager()?.sdkVersion ?: ""

        val extraMap = LinkedHashMap<String, Any>().apply {
            put("pid", slotId)
            put("userId", accountId)
            put("app_sign", signature)
            put("ts", ts)
            put("tid", tid)
            put("pkg", pkg)
            put("appV", versionCode)
            put("sdkV", sdkVersion)
        }

        var extra = ""
        try {
            // The anonymous TypeReference subclass keeps Map<String, Any> in its generic
            // superclass, and reflection reads that type back, since a plain class literal would
            // lose the type arguments.
            val type = (object : JsonHelper.TypeReference<Map<String, Any>>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments
                .first()
            val jsonAdapter = JsonHelper.getMoshi().adapter<Map<String, Any>>(type)
            extra = jsonAdapter.toJson(extraMap)
        } catch (e: Exception) {
            // On failure extra keeps its initial value, and that value is returned.
            e.printStackTrace()
        }

        return extra
    }

    /**
     * Runs only from the Runnable posted by loadSplash.
     */
    private fun onSplashTimeout(activity: Activity) {
        Logger.log("splash load timeout after 8s")
        closeSplash(activity)
    }

    /**
     * The view removal goes through runOnMainThread, while the destroy and callback below run on
     * the calling thread.
     */
    fun closeSplash(activity: Activity) {
        ToastUtils.runOnMainThread {
            val lottieV = activity.findViewById<View>(R.id.g)
            // If the activity has no view with this id, nothing is removed and the rest still
            // runs.
            if (lottieV != null) {
                ToastUtils.run { lottieV.removeFromParent() }
            }
        }
        splashAd?.mediationManager?.destroy()
        splashAd = null
        // The callback is invoked and then cleared, so a second closeSplash for the same load
        // sends nothing to the caller.
        splashCallback?.invoke("CLOSE")
        splashCallback = null
    }

    fun loadSplash(activity: Activity, callback: (String) -> Unit) {
        // On this early return no timeout is scheduled and splashCallback keeps its previous
        // value.
        if (!TTAdSdk.isSdkReady()) {
            callback("SDK_NOT_READY")
            return
        }

        val startTime = System.currentTimeMillis()
        Logger.log("splash start load")
        // Stored before loading so that closeSplash and onSplashRenderSuccess can both reach it.
        splashCallback = callback

        // Setup timeout; a previous load's timeout is cancelled so it can't close this one.
        splashTimeoutTask?.let { ToastUtils.mainHandler.removeCallbacks(it) }
        splashTimeoutTask = Runnable { onSplashTimeout(activity) }
        // The SDK gets its own 5000 ms load timeout, passed last to loadSplashAd. This 8 s task is
        // cancelled on render success with a live activity, or by the next load. After a load or
        // render failure it still fires, but closeSplash has already cleared splashCallback, so
        // "CLOSE" reaches the caller at most once per load.
        ToastUtils.mainHandler.postDelayed(splashTimeoutTask!!, 8000L)

        val adNative = TTAdSdk.getAdManager().createAdNative(activity)
        
        val dm = DisplayMetrics()
        // getRealMetrics gives the full display size, including system bars. The image size gets
        // raw pixels, while the express size goes through pxToDp.
        activity.windowManager.defaultDisplay.getRealMetrics(dm)
        val width = dm.widthPixels
        // For example, a 1080 x 2400 display gives an image size of 1080 x 2400 and an express
        // size of pxToDp(1080) x pxToDp(2400).
        val height = dm.heightPixels

        val splashCodeId = activity.getString(R.string.splash_sid)
        val adSlot = AdSlot.Builder()
            .setCodeId(splashCodeId)
            .setExpressViewAcceptedSize(ToastUtils.pxToDp(width), ToastUtils.pxToDp(height))
            .setImageAcceptedSize(width, height)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("gromoreExtra", buildGromoreExtra(splashCodeId))
                    .build()
            )
            .build()

        adNative.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {
            // Loading alone triggers nothing; the splash is acted on only when rendering ends.
            override fun onSplashLoadSuccess(ad: CSJSplashAd?) {
                // default do nothing
            }

            override fun onSplashLoadFail(error: CSJAdError?) {
                // Elapsed milliseconds divided by 1000f, so 2350 ms logs as 2.35s.
                Logger.log("splash load fail ${(System.currentTimeMillis() - startTime) / 1000f}s")
                closeSplash(activity)
            }

            override fun onSplashRenderSuccess(ad: CSJSplashAd?) {
                Logger.log("splash loaded after ${(System.currentTimeMillis() - startTime) / 1000f}s")
                // If the activity is gone or ad is null, nothing happens here and the 8 s timeout
                // later closes the splash.
                if (ToastUtils.run { activity.isActivityAlive() } && ad != null) {
                    splashTimeoutTask?.let { ToastUtils.mainHandler.removeCallbacks(it) }
                    splashTimeoutTask = null
                    // Lets onSplashPaused arm the close once the splash screen has been started.
                    splashPending = true
                    SplashActivity.start(activity, ad, splashCallback)
                }
            }

            override fun onSplashRenderFail(ad: CSJSplashAd?, error: CSJAdError?) {
                Logger.log("splash render fail $error")
                closeSplash(activity)
            }
        }, 5000)
    }

    /**
     * With a non-empty cache the head goes to the callback without a readiness check or removal,
     * and no load starts. With a callback, a newly loaded ad goes to it and is not cached; without
     * one, the ad joins fullScreenVideoAds.
     */
    fun preloadFullScreenVideo(activity: Activity, callback: ((TTFullScreenVideoAd?) -> Unit)? = null) {
        if (!TTAdSdk.isSdkReady()) {
            callback?.invoke(null)
            return
        }
        
        // When callback is null, the safe call skips the argument too, so this branch only
        // returns.
        if (fullScreenVideoAds.isNotEmpty()) {
            callback?.invoke(fullScreenVideoAds.firstOrNull())
            return
        }

        val codeId = activity.getString(R.string.fullscreen_sid)
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setOrientation(1)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("gromoreExtra", buildGromoreExtra(codeId))
                    .build()
            )
            .build()

        val adNative = TTAdSdk.getAdManager().createAdNative(activity)
        adNative.loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, msg: String?) {
                Logger.log("loadFullScreen onError $code $msg")
                // No retry is made, and with no callback the error is only logged.
                callback?.invoke(null)
            }

            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                // default do nothing
            }

            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                // Only this cached overload acts, so ads reach the list after the SDK reports them
                // cached and not at load time.
                if (callback != null) {
                    callback.invoke(ad)
                } else {
                    fullScreenVideoAds.add(ad)
                }
            }

            override fun onFullScreenVideoCached() {
                // default do nothing
            }
        })
    }

    /**
     * Works like preloadFullScreenVideo and uses the same SDK loader, but with its own slot id and
     * the interstitialAds list.
     */
    fun preloadInterstitial(activity: Activity, callback: ((TTFullScreenVideoAd?) -> Unit)? = null) {
        if (!TTAdSdk.isSdkReady()) {
            callback?.invoke(null)
            return
        }
        
        if (interstitialAds.isNotEmpty()) {
            callback?.invoke(interstitialAds.firstOrNull())
            return
        }

        val codeId = activity.getString(R.string.interstitial_sid)
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setOrientation(1)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("gromoreExtra", buildGromoreExtra(codeId))
                    .build()
            )
            .build()

        val adNative = TTAdSdk.getAdManager().createAdNative(activity)
        adNative.loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {
            override fun onError(code: Int, msg: String?) {
                Logger.log("loadInterstitial onError $code $msg")
                callback?.invoke(null)
            }

            override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                // default do nothing
            }

            override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                if (callback != null) {
                    callback.invoke(ad)
                } else {
                    interstitialAds.add(ad)
                }
            }

            override fun onFullScreenVideoCached() {
                // default do nothing
            }
        })
    }

    fun preloadRewardVideo(activity: Activity, callback: ((TTRewardVideoAd?) -> Unit)? = null) {
        if (!TTAdSdk.isSdkReady()) {
            callback?.invoke(null)
            return
        }
        
        // With a callback, the cached head is taken out and handed over if ready; a stale head is
        // dropped and null handed over.
        if (rewardVideoAds.isNotEmpty()) {
            // A null callback skips evaluating the argument, so the cache is left untouched and no
            // load starts.
            callback?.invoke(rewardVideoAds.pollReadyAd()?.also { rewardVideoAds.remove(it) })
            return
        }

        val codeId = activity.getString(R.string.reward_sid)
        val adSlot = AdSlot.Builder()
            .setCodeId(codeId)
            .setOrientation(1)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject("gromoreExtra", buildGromoreExtra(codeId))
                    .build()
            )
            .build()

        val adNative = TTAdSdk.getAdManager().createAdNative(activity)
        adNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, msg: String?) {
                Logger.log("loadRewardVideo onError $code $msg")
                callback?.invoke(null)
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                // default do nothing
            }

            override fun onRewardVideoCached() {
                // default do nothing
            }

            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                if (callback != null) {
                    callback.invoke(ad)
                } else {
                    rewardVideoAds.add(ad)
                }
            }
        })
    }

    /**
     * Clears the pending flag, so a second pause without a new splash start does nothing.
     */
    fun onSplashPaused(activity: Activity) {
        if (splashPending == true) {
            splashResumed = true
            splashPending = null
        }
    }

    fun onSplashResumed(activity: Activity) {
        // This closes the splash once, and only after onSplashPaused found the pending flag
        // set.
        if (splashResumed == true) {
            closeSplash(activity)
            splashResumed = null
        }
    }

    /**
     * Video ads are freed through their mediation managers and feed ads through destroy; every
     * list is then emptied, and splash state is left as it is.
     */
    fun releaseAllAds() {
        rewardVideoAds.forEach { it.mediationManager?.destroy() }
        rewardVideoAds.clear()
        
        interstitialAds.forEach { it.mediationManager?.destroy() }
        interstitialAds.clear()

        fullScreenVideoAds.forEach { it.mediationManager?.destroy() }
        fullScreenVideoAds.clear()

        feedAds.values.forEach { list ->
            list.forEach { it.destroy() }
        }
        feedAds.clear()
    }

    fun showHighestEcpmAd(
        activity: Activity,
        isRewardedType: Boolean,
        onShow: ((AdInteractionListener) -> Unit)?,
        onClose: ((AdInteractionListener) -> Unit)?,
        onError: ((String) -> Unit)?,
        onNoReady: (() -> Unit)?
    ) {
        // Both lists are polled before branching, so a stale head in either is dropped whichever
        // type is asked for.
        val fullScreenAd = fullScreenVideoAds.pollReadyAd()
        val interstitialAd = interstitialAds.pollReadyAd()
        
        val candidates: List<TTClientBidding> = if (isRewardedType) {
            // Candidate order matters for ties: reward first, then full-screen, then interstitial.
            listOfNotNull(rewardVideoAds.pollReadyAd(), fullScreenAd, interstitialAd)
        } else {
            listOfNotNull(fullScreenAd, interstitialAd)
        }

        if (candidates.isEmpty()) {
            Logger.log("showHighestAd not ready")
            onNoReady?.invoke()
            return
        }

        // Because the comparison below is strict, a later candidate with an equal ecpm never
        // replaces an earlier one. For example, reward 12.0 and full-screen 15.5 pick the
        // full-screen ad, while 12.0 and 12.0 keep the reward ad.
        var bestEcpm = -1.0
        var bestAd: TTClientBidding? = null
        var bestSid = ""

        Logger.log("showHighestAd start compare ecpm")
        for (ttBidding in candidates) {
            Logger.log("getEcpm $ttBidding")
            val result = EcpmUtils.parse(ttBidding)
            if (result.first > bestEcpm) {
                bestEcpm = result.first
                bestSid = result.second
                bestAd = ttBidding
            }
        }

        // Reached when no candidate's parsed ecpm is above -1.0.
        if (bestAd == null) {
            Logger.log("showHighestAd get ecpm fail")
            onNoReady?.invoke()
            return
        }

        Logger.log("showHighestAd bestEcpm=$bestEcpm type=${ToastUtils.mapSidToType(bestSid)} bestAd=$bestAd")

        // Removing from every list avoids tracking where the ad came from, and remove on a list
        // that lacks it changes nothing.
        rewardVideoAds.remove(bestAd)
        fullScreenVideoAds.remove(bestAd)
        interstitialAds.remove(bestAd)

        if (bestAd is TTRewardVideoAd) {
            bestAd.setRewardAdInteractionListener(AdInteractionListener(bestAd, { i ->
                onShow?.invoke(i)
                // The refill starts 10000 ms after the show, and because it passes no callback,
                // the new ad is cached.
                ToastUtils.mainHandler.postDelayed({ preloadRewardVideo(activity) }, 10000)
            }, onClose, onError))
            GameApplication.addAdLuckyView = true
            bestAd.showRewardVideoAd(activity)
        } else {
            val fsAd = bestAd as TTFullScreenVideoAd
            fsAd.setFullScreenVideoAdInteractionListener(AdInteractionListener(fsAd, onShow, { i ->
                onClose?.invoke(i)
                // Both refills run on close, but each preload returns early when its list still
                // holds an ad, so only the empty lists load.
                preloadFullScreenVideo(activity)
                preloadInterstitial(activity)
            }, onError))
            fsAd.showFullScreenVideoAd(activity)
        }
    }

    /**
     * Takes its ad only from interstitialAds. When none is ready it just starts a preload, and
     * onClose is not called for this request.
     */
    fun showFullScreenVideo(activity: Activity, onClose: ((AdInteractionListener) -> Unit)?) {
        val ad = interstitialAds.pollReadyAd()
        if (ad != null) {
            interstitialAds.remove(ad)
            ad.setFullScreenVideoAdInteractionListener(AdInteractionListener(
                adObject = ad,
                onCloseCallback = { i ->
                    onClose?.invoke(i)
                    preloadInterstitial(activity)
                }
            ))
            ad.showFullScreenVideoAd(activity)
        } else {
            preloadInterstitial(activity)
        }
    }

    fun showRewardVideo(
        activity: Activity,
        onShow: ((AdInteractionListener) -> Unit)?,
        onClose: (AdInteractionListener) -> Unit,
        onError: (String) -> Unit
    ) {
        val ad = rewardVideoAds.pollReadyAd()
        if (ad != null) {
            rewardVideoAds.remove(ad)
            ad.setRewardAdInteractionListener(AdInteractionListener(
                adObject = ad,
                onShowCallback = { i ->
                    onShow?.invoke(i)
                    ToastUtils.mainHandler.postDelayed({ preloadRewardVideo(activity) }, 10000)
                },
                onCloseCallback = onClose,
                onErrorCallback = onError
            ))
            GameApplication.addAdLuckyView = true
            ad.showRewardVideoAd(activity)
        } else {
            // After a stale head was dropped, the next cached ad is shown if it is ready (else
            // LOAD_ERROR). With an empty cache a fresh ad is loaded and shown directly instead of
            // being cached.
            preloadRewardVideo(activity) { loadedAd ->
                if (loadedAd != null && ToastUtils.run { activity.isActivityAlive() }) {
                    loadedAd.setRewardAdInteractionListener(AdInteractionListener(
                        adObject = loadedAd,
                        onShowCallback = { i ->
                            onShow?.invoke(i)
                            ToastUtils.mainHandler.postDelayed({ preloadRewardVideo(activity) }, 10000)
                        },
                        onCloseCallback = onClose,
                        onErrorCallback = onError
                    ))
                    GameApplication.addAdLuckyView = true
                    loadedAd.showRewardVideoAd(activity)
                } else {
                    // Also reached when the activity died during the load, even if an ad did
                    // arrive.
                    onError("LOAD_ERROR")
                }
            }
        }
    }
}
