/*
 * Process-wide singleton that sets up file logging and crash capture, starts the ad, account and
 * event-reporting SDKs, and offers login, ad, reward and exchange operations that report back to
 * callers as JSON strings. init must run first because it sets appContext and gameConfig; start,
 * reached through acceptPrivacy, then brings up the SDKs. attachActivity stores the
 * FragmentActivity that ad display, dialogs and preloading depend on, and listens for the sticky
 * ad SDK init event. Each login, profile fetch, reward and exchange copies the account fields into
 * AdSettings, and logout clears them.
 */
package com.tools.app

import account.AccountConfig
import account.AccountSdk
import account.LoginHelper
import ad.report.AdEventReporter
import ad.report.AdManager
import ad.report.AdInteractionListener
import ad.report.AdSettings
import ad.report.PermissionTool
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import api.ApiCallback
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig
import com.tools.app.base.R
import device.DeviceHelper
import info.DeviceInfo
import dialog.GameDialog
import eventbus.AdSdkInitEvent
import eventbus.observeEvent
import eventbus.postEvent
import app.adconfig.LogConfig
import app.adconfig.RemoteConfig
import app.adconfig.ToastUtils.mainHandler
import app.adconfig.ToastUtils.buildLoginRequiredError
import app.adconfig.ToastUtils.runOnMainThread
import app.adconfig.ToastUtils.showToast
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.XLog
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.printer.file.naming.FileNameGenerator
import com.elvishew.xlog.printer.AndroidPrinter
import model.ExchangeResult
import model.RewardResult
import model.UserInfo
import network.ErrorInfo
import network.JsonRequest
import network.RequestCallback
import network.UrlBuilder
import org.json.JSONArray
import org.json.JSONObject
import app.report.ResultCallback
import app.report.ReportSdk
import app.report.SdkConfig
import token.TokenUtil
import tracking.DebugLog
import tracking.IdObserver
import tracking.TrackingConfig
import trackinglistener.ProfileListener
import info.AppInfo.getAppVersionCode
import info.AppInfo.isNetworkConnected
import util.JsonHelper
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

@SuppressLint("StaticFieldLeak") // Application level singleton
object AppHolder {
    /**
     * Never reset to false; start() has no guard, so calling it again runs every SDK
     * initialisation again.
     */
    private var initialized = false
    /**
     * Set only by init; any read before init throws UninitializedPropertyAccessException.
     */
    lateinit var gameConfig: LogConfig
    lateinit var appContext: Application
    /**
     * Only attachActivity sets this and only destroy clears it; ad display, preloading, dialogs
     * and the permission request all do nothing or take a shortcut while it is null.
     */
    var attachedActivity: FragmentActivity? = null
        private set
    /**
     * Receives the splash result from AdManager.loadSplash in either the attachActivity observer
     * or login's onBody, and is nulled after the first delivery so it fires at most once per
     * attach.
     */
    var pendingCallback: ((String) -> Unit)? = null
    /**
     * Three states: null means unknown since the last attach, and isSplashEcpmExceeded reads null
     * as false.
     */
    private var splashEcpmExceeded: Boolean? = null
    private var pendingMessage: String? = null
    private var newUserReward: Long = 0L
    /**
     * Cache for getChannel, where the empty string means the channel has not been resolved yet.
     */
    private var channel: String = ""

    fun isLoggedIn(): Boolean = AccountSdk.getInstance().isLogin()
    fun isAuthed(): Boolean = AdSettings.isUserAuthenticated

    fun isSplashEcpmExceeded(): Boolean = splashEcpmExceeded ?: false
    fun setSplashEcpmExceeded(exceeded: Boolean?) {
        splashEcpmExceeded = exceeded
    }

    fun getPrivacyUrl(): String = appContext.getString(R.string.privacy_url)
    fun getTosUrl(): String = appContext.getString(R.string.tos_url)
    /**
     * Resolves the channel once from the manifest meta-data key. A missing value caches "unknown".
     * If the package lookup throws, channel stays empty and the next call tries again.
     */
    fun getChannel(): String {
        if (TextUtils.isEmpty(channel)) {
            try {
                val packageName = appContext.packageName
                val ai = appContext.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val value = ai.metaData?.getString("app.build.channel")
                channel = value ?: "unknown"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return channel
    }

    fun setPendingMessage(msg: String?) {
        pendingMessage = msg
    }

    fun setLuckyDrawable(drawable: Drawable?) {
        GameApplication.instance.setAdLuckyDrawable(drawable)
    }

    /**
     * Must run before any other member that touches appContext or gameConfig.
     */
    fun init(application: Application, config: LogConfig) {
        appContext = application
        gameConfig = config
        // In debug builds the level Int.MIN_VALUE lets every log through, and otherwise
        // Int.MAX_VALUE blocks them all. Output goes to logcat and to a "log" folder in the app's
        // external files directory.
        XLog.init(
            LogConfiguration.Builder()
                .logLevel(if (config.isDebug) Int.MIN_VALUE else Int.MAX_VALUE)
                .tag("Game-JsonRequest")
                .build(),
            AndroidPrinter(true),
            FilePrinter.Builder(File(application.getExternalFilesDir(null), "log").path)
                .fileNameGenerator(object : FileNameGenerator {
                    // Names each file by the day of the log entry plus ".txt", so each day gets
                    // its own file.
                    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                    // Returning true makes FilePrinter ask generateFileName again for each entry,
                    // which is how a new file starts when the day changes.
                    override fun isFileNameChangeable(): Boolean = true

                    override fun generateFileName(logLevel: Int, timestamp: Long): String =
                        dateFormat.format(Date(timestamp)) + ".txt"
                })
                .build()
        )
        // The previous handler is captured before it is replaced so reportCrash can pass the crash
        // on to it. Without this, whatever handling was installed before would be lost.
        val uncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            reportCrash(application, uncaughtExceptionHandler, thread, e)
        }
    }

    /**
     * Writes the throwable to crash.txt in the same log folder. It then sends it as a "crash"
     * event to DebugLog if that is started, and to ReportSdk once start() has finished. Last, it
     * hands the crash to the earlier handler.
     */
    private fun reportCrash(application: Application, handler: Thread.UncaughtExceptionHandler?, t: Thread, e: Throwable) {
        // Builds a separate logger with its own printer and ERROR level instead of using the
        // global XLog setup, so crash entries are written to crash.txt instead of the daily file.
        XLog.printers(
            FilePrinter.Builder(File(application.getExternalFilesDir(null), "log").path)
                .fileNameGenerator(object : FileNameGenerator {
                    override fun isFileNameChangeable(): Boolean = true

                    override fun generateFileName(logLevel: Int, timestamp: Long): String = "crash.txt"
                })
                .build()
        ).logLevel(Log.ERROR).e("crash", e)
        if (DebugLog.isStarted()) {
            val eventInfo = JSONObject()
            eventInfo.put("detail", Log.getStackTraceString(e))
            DebugLog.logEvent("crash", eventInfo)
        }
        if (initialized) {
            ReportSdk.getInstance().trackEventImmediate("crash", mapOf("detail" to Log.getStackTraceString(e)))
        }
        handler?.uncaughtException(t, e)
    }

    /**
     * Order matters here. initTrackingSdk() initialises ReportSdk before initCoreSdk() checks
     * isActive(). initialized is set last, so trackEvent, trackRevenue and crash reports stay
     * silent until every SDK has been started.
     */
    fun start() {
        initTrackingSdk()
        initAdSdk()
        initAccountSdk()
        initCoreSdk()
        RemoteConfig.fetchRemoteConfig()
        AdEventReporter.init(appContext)
        initialized = true
    }

    /**
     * Also called from ResultCallback.onComplete, so DeviceHelper is set up whether ReportSdk becomes
     * ready before or after start() reaches this point.
     */
    private fun initCoreSdk() {
        // If ReportSdk is already active both when start() gets here and when onComplete fires,
        // DeviceHelper.init runs twice.
        if (ReportSdk.getInstance().isActive()) {
            DeviceHelper.getInstance().init(appContext, DeviceInfo.collect(appContext))
        }
    }

    /**
     * Each preloadAd call returns without effect when no activity is attached.
     */
    private fun preloadAllAds() {
        preloadAd("reward")
        preloadAd("fullscreen")
        preloadAd("interstitial")
    }

    /**
     * Fails at once with code 0 when offline. Otherwise it logs in through LoginHelper: errors go
     * back through buildResponse, and success copies the profile into AdSettings and then either
     * claims the new-user reward or returns the profile JSON.
     */
    fun login(showDialog: Boolean, autoReward: Boolean, callback: (String) -> Unit) {
        if (!isNetworkConnected(appContext)) {
            // Code 0 here matches the code that onError maps to the network_error text.
            callback(buildResponse(ErrorInfo(0, "network not connect"), appContext.getString(R.string.network_error)))
            return
        }
        LoginHelper.login(object : ApiCallback<UserInfo> {
            override fun onError(message: ErrorInfo) {
                // The server's message wins. If it is empty, a forbidden account gets
                // account_forbidden, code 0 gets network_error and any other code gets
                // login_failed. For example, code 0 with an empty message shows the network_error
                // text.
                var tips = message.message
                if (TextUtils.isEmpty(tips)) {
                    tips = if (message.isForbidden()) {
                        appContext.getString(R.string.account_forbidden)
                    } else {
                        appContext.getString(if (message.code == 0) R.string.network_error else R.string.login_failed)
                    }
                }
                if (showDialog) {
                    showErrorDialog(tips)
                }
                callback(buildResponse(message, tips))
            }

            // While the ad SDK is ready and an activity is attached, a login response also
            // triggers the splash, and its result goes to pendingCallback.
            override fun onBody(body: String) {
                if (TTAdSdk.isSdkReady()) {
                    val activity = attachedActivity
                    if (activity != null) {
                        AdManager.loadSplash(activity) { result ->
                            pendingCallback?.invoke(result)
                            pendingCallback = null
                        }
                    }
                }
            }

            override fun onSuccess(data: UserInfo) {
                AdSettings.openId = data.openId
                AdSettings.nickName = data.nickName
                AdSettings.avatar = data.avatar
                AdSettings.money = data.money
                AdSettings.number = data.number
                newUserReward = data.newUserReward
                // The reward claim happens only when both autoReward is true and the amount is
                // positive. For example, autoReward true with newUserReward 0 returns the profile
                // straight away.
                if (autoReward && data.newUserReward > 0L) {
                    requestNewUserReward(data, callback)
                } else {
                    callback(
                        toJson(
                            mapOf(
                                "isSuccess" to true,
                                "money" to data.money,
                                "number" to data.number,
                                "id" to data.openId,
                                "name" to data.nickName,
                                "avatar" to data.avatar
                            )
                        )
                    )
                }
            }
        })
    }

    fun logout() {
        clearUserInfo()
        AccountSdk.getInstance().logout()
    }

    fun recordActionTime(action: String) {
        AdSettings.setActionTime(action, System.currentTimeMillis())
    }

    /**
     * True while less than the remote interval has passed since recordActionTime. For example,
     * last 10000 ms, now 12000 ms and interval 5000 ms give 2000 < 5000, so the cooldown is
     * active. abs makes a clock that moved backwards count by distance too.
     */
    fun isCooldownActive(action: String): Boolean {
        val lastTime = AdSettings.getActionTime(action)
        return abs(System.currentTimeMillis() - lastTime) < RemoteConfig.getIntervalMillis(action)
    }

    /**
     * Any adType other than the three listed is ignored, and nothing is preloaded without an
     * attached activity.
     */
    fun preloadAd(adType: String) {
        val activity = attachedActivity ?: return
        when (adType) {
            "interstitial" -> AdManager.preloadInterstitial(activity)
            "fullscreen" -> AdManager.preloadFullScreenVideo(activity)
            "reward" -> AdManager.preloadRewardVideo(activity)
        }
    }

    // Requests the phone and storage permissions and gives up waiting after 15 seconds.
    fun requestPermissionsWithTimeout(action: (() -> Unit)?) {
        // With no activity there is nothing to show a request on, so the action runs straight
        // away.
        val activity = attachedActivity
        if (activity == null) {
            action?.invoke()
            return
        }
        // The timeout is posted to mainHandler before the request starts, and the permission
        // result lambda removes it.
        val timeoutRunnable = Runnable { dismissAndRun(activity, action) }
        mainHandler.postDelayed(timeoutRunnable, 15000L)
        runOnMainThread {
            PermissionTool.requestPermissions(
                activity,
                arrayOf(
                    "android.permission.READ_PHONE_STATE" to appContext.getString(R.string.phone_permission_desc),
                    "android.permission.WRITE_EXTERNAL_STORAGE" to appContext.getString(R.string.storage_permission_desc)
                )
            ) {
                mainHandler.removeCallbacks(timeoutRunnable)
                action?.invoke()
            }
        }
    }

    /**
     * Closes any rationale dialog PermissionTool still shows before running the action.
     */
    private fun dismissAndRun(activity: FragmentActivity, action: (() -> Unit)?) {
        PermissionTool.dismissRationale(activity)
        action?.invoke()
    }

    fun attachActivity(activity: FragmentActivity, callback: ((String) -> Unit)?) {
        attachedActivity = activity
        // A new attach replaces any callback not yet delivered and resets splashEcpmExceeded to unset.
        pendingCallback = callback
        splashEcpmExceeded = null

        // Tracking starts only after the privacy flag is set; acceptPrivacy does the same for an
        // activity already attached at that moment.
        if (AdSettings.isUserAuthenticated) {
            initAppLog(activity)
        }

        // Because the event is sticky, an activity attached after the ad SDK finished still gets
        // it. The Boolean result is ignored, so preloading runs after a failed init as well.
        activity.observeEvent(AdSdkInitEvent, sticky = true) { _ ->
            preloadAllAds()
            if (isLoggedIn()) {
                AdManager.loadSplash(activity) { result ->
                    pendingCallback?.invoke(result)
                    pendingCallback = null
                }
            }
        }
    }

    /**
     * Dropped until start() has finished. When DebugLog is running, the same event is also logged
     * there, with null properties passed as a null JSONObject.
     */
    fun trackEvent(event: String, properties: Map<String, Any>?) {
        if (!initialized) {
            return
        }
        ReportSdk.getInstance().trackEventWithParams(event, properties)
        if (DebugLog.isStarted()) {
            val eventInfo = properties?.let { JSONObject(it) }
            DebugLog.logEvent(event, eventInfo)
        }
    }

    fun trackRevenue(event: String, properties: Map<String, Any>?) {
        if (!initialized) {
            return
        }
        // The amount is always 0.0 in CNY, so any value travels only inside properties.
        ReportSdk.getInstance().trackPayment(event, 0.0, ReportSdk.Currency.CNY, properties)
        if (DebugLog.isStarted()) {
            val eventInfo = properties?.let { JSONObject(it) }
            DebugLog.logEvent(event, eventInfo)
        }
    }

    /**
     * Answers {"isLogin":false} without a network call when logged out. On a server error it still
     * reports isSuccess true, using the values cached in AdSettings.
     */
    fun fetchUserInfo(callback: (String) -> Unit) {
        if (!isLoggedIn()) {
            callback(toJson(mapOf("isLogin" to false)))
            return
        }
        AccountSdk.getInstance().getUserInfo(object : ApiCallback<UserInfo> {
            override fun onError(message: ErrorInfo) {
                callback(
                    toJson(
                        mapOf(
                            "isLogin" to isLoggedIn(),
                            "isSuccess" to true,
                            "money" to AdSettings.money,
                            "number" to AdSettings.number,
                            "id" to AdSettings.openId,
                            "name" to AdSettings.nickName,
                            "avatar" to AdSettings.avatar
                        )
                    )
                )
            }

            override fun onBody(body: String) {
            }

            // Refreshes the AdSettings copy so later onError fallbacks and other readers see
            // current balances.
            override fun onSuccess(data: UserInfo) {
                AdSettings.openId = data.openId
                AdSettings.nickName = data.nickName
                AdSettings.avatar = data.avatar
                AdSettings.money = data.money
                AdSettings.number = data.number

                newUserReward = data.newUserReward

                callback(
                    toJson(
                        mapOf(
                            "isLogin" to true,
                            "isSuccess" to true,
                            "money" to data.money,
                            "number" to data.number,
                            "id" to data.openId,
                            "name" to data.nickName,
                            "avatar" to data.avatar
                        )
                    )
                )
            }
        })
    }

    /**
     * Shows whichever preloaded ad AdManager.showHighestEcpmAd picks. The first lambda toasts only
     * when a reward ad was shown, the second reports reward verification, the third reports a
     * failure reason, and onClose is passed through unchanged.
     */
    fun playRewardAd(autoClose: Boolean, onClose: (() -> Unit)?, callback: ((String) -> Unit)?) {
        val activity = attachedActivity ?: return
        runOnMainThread {
            AdManager.showHighestEcpmAd(
                activity,
                autoClose,
                { result: AdInteractionListener ->
                    if (result.getAdType() == "reward") {
                        // pendingMessage is used once and cleared, so later ads fall back to the
                        // default watch_ad_get_reward text.
                        mainHandler.postDelayed({
                            showToast(pendingMessage ?: appContext.getString(R.string.watch_ad_get_reward))
                            pendingMessage = null
                        }, 500L)
                    }
                },
                { result: AdInteractionListener ->
                    callback?.invoke(toJson(mapOf("isSuccess" to result.isRewardVerified(), "reason" to result.getVerifyStatus())))
                },
                { reason: String ->
                    callback?.invoke(toJson(mapOf("isSuccess" to false, "reason" to reason)))
                },
                onClose
            )
        }
    }

    /**
     * The callback always reports isSuccess true whatever the splash result, and is never called
     * when no activity is attached.
     */
    fun showSplashAd(callback: ((String) -> Unit)?) {
        val activity = attachedActivity
        if (activity != null) {
            AdManager.loadSplash(activity) { _ ->
                callback?.invoke(toJson(mapOf("isSuccess" to true)))
            }
        }
    }

    /**
     * Same flow as playRewardAd but always a reward video, so the toast is shown after every show
     * callback.
     */
    fun showRewardVideo(callback: ((String) -> Unit)?) {
        val activity = attachedActivity ?: return
        runOnMainThread {
            AdManager.showRewardVideo(
                activity,
                { _: AdInteractionListener ->
                    mainHandler.postDelayed({
                        showToast(pendingMessage ?: appContext.getString(R.string.watch_ad_get_reward))
                        pendingMessage = null
                    }, 500L)
                },
                { result: AdInteractionListener ->
                    callback?.invoke(toJson(mapOf("isSuccess" to result.isRewardVerified(), "reason" to result.getVerifyStatus())))
                },
                { reason: String ->
                    callback?.invoke(toJson(mapOf("isSuccess" to false, "reason" to reason)))
                }
            )
        }
    }

    /**
     * On failure it still reports isSuccess true with the balances from the login response. On
     * success it stores and returns the updated balances from the claim.
     */
    private fun requestNewUserReward(user: UserInfo, callback: (String) -> Unit) {
        AccountSdk.getInstance().claimReward(user.openId, "NEW_USER", user.newUserReward, null, object : ApiCallback<RewardResult> {
            override fun onError(message: ErrorInfo?) {
                callback(
                    toJson(
                        mapOf(
                            "isSuccess" to true,
                            "money" to user.money,
                            "number" to user.number,
                            "id" to user.openId,
                            "name" to user.nickName,
                            "avatar" to user.avatar
                        )
                    )
                )
            }

            override fun onBody(body: String?) {
            }

            override fun onSuccess(data: RewardResult) {
                AdSettings.money = data.money
                AdSettings.number = data.number
                newUserReward = data.newUserReward
                callback(
                    toJson(
                        mapOf(
                            "isSuccess" to true,
                            "money" to data.money,
                            "number" to data.number,
                            "id" to user.openId,
                            "name" to user.nickName,
                            "avatar" to user.avatar
                        )
                    )
                )
            }
        })
    }

    /**
     * A logged-out caller gets the login-required error at once. Otherwise the withdraw result
     * either updates the AdSettings balances or is mapped to a message.
     */
    fun exchangeCoins(exchangeMoney: Long?, callback: (String) -> Unit) {
        if (!isLoggedIn()) {
            callback(buildResponse(buildLoginRequiredError()))
            return
        }
        AccountSdk.getInstance().withdraw(exchangeMoney, 0, null, object : ApiCallback<ExchangeResult> {
            override fun onError(message: ErrorInfo) {
                // Refreshes the AdSettings profile in the background and discards its JSON.
                fetchUserInfo { }
                // Maps server codes to texts: for example "H4028" gives exchange_error_4028, and
                // any code not listed gives exchange_failed. Unlike login, the server's own
                // message is only used by buildResponse when it is not empty.
                val tips = appContext.getString(
                    when (message.messageInfo) {
                        "H4026", "H4027", "H4032" -> R.string.exchange_unavailable
                        "H4028" -> R.string.exchange_error_4028
                        "H4031" -> R.string.exchange_error_4031
                        else -> R.string.exchange_failed
                    }
                )
                callback(buildResponse(message, tips))
            }

            override fun onBody(body: String) {
            }

            override fun onSuccess(data: ExchangeResult) {
                AdSettings.money = data.money
                AdSettings.number = data.number
                callback(toJson(mapOf("isSuccess" to true, "money" to data.money, "number" to data.number)))
            }
        })
    }

    /**
     * pageSize goes straight into the query string.
     */
    fun fetchBroadcast(pageSize: Int, callback: (String) -> Unit) {
        val url = UrlBuilder.build(appContext, "https://api.example/api/v2/broadcast?pageSize=$pageSize")
        JsonRequest(url, JSONObject(), object : RequestCallback {
            override fun onFailure(cause: ErrorInfo?) {
                callback(toJson(mapOf("isSuccess" to false)))
            }

            override fun onSuccess(param: Any) {
                // Only a JSONArray response produces a callback; any other success payload leaves
                // the caller without an answer.
                if (param is JSONArray) {
                    val list = mutableListOf<Map<String, String>>()
                    for (i in 0 until param.length()) {
                        // Skips entries that are not objects or have a blank userName or avatar,
                        // and renames the kept fields to name and icon. For example, 3 entries
                        // where one has a blank avatar give a data list of 2.
                        val obj = param.optJSONObject(i) ?: continue
                        val name = obj.optString("userName")
                        val icon = obj.optString("avatar")
                        if (name.isBlank() || icon.isBlank()) {
                            continue
                        }
                        list.add(mapOf("icon" to icon, "name" to name))
                    }
                    callback(toJson(mapOf("isSuccess" to true, "data" to list)))
                }
            }
        }).execute()
    }

    /**
     * Puts every AdSettings profile field back to empty or zero.
     */
    private fun clearUserInfo() {
        AdSettings.nickName = ""
        AdSettings.avatar = ""
        AdSettings.openId = ""
        AdSettings.money = 0L
        AdSettings.number = 0L
    }

    private fun showErrorDialog(errorMsg: String) {
        val activity = attachedActivity ?: return
        GameDialog(activity).setMessage(errorMsg).setPositiveButton(appContext.getString(R.string.ok)).show()
    }

    /**
     * Runs on the main thread, so the flag, SDK start and tracking setup happen in that order on
     * one thread. Each call runs start() again.
     */
    fun acceptPrivacy() {
        runOnMainThread {
            AdSettings.isUserAuthenticated = true
            start()
            val activity = attachedActivity
            if (activity != null) {
                initAppLog(activity)
            }
        }
    }

    /**
     * pendingCallback and splashEcpmExceeded are left as they are; only the ads and the activity
     * reference are released.
     */
    fun destroy() {
        AdManager.releaseAllAds()
        attachedActivity = null
    }

    /**
     * Installed as the account SDK's errorHandler. Because && binds tighter than ||, it returns
     * unless the user is logged in and the error is an auth failure or a forbidden account. The
     * dialog is only shown when an activity is attached, but logout happens either way.
     */
    private fun onGlobalError(message: ErrorInfo) {
        if (!isLoggedIn() || !message.isAuthFail() && !message.isForbidden()) {
            return
        }
        var errorMsg = message.message
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = if (message.isForbidden()) {
                appContext.getString(R.string.account_forbidden)
            } else {
                appContext.getString(R.string.auth_failed)
            }
        }
        if (attachedActivity != null) {
            XLog.d("GameSdk onGlobalErrorMessage attachedActivity not null, show forbidden dialog")
            GameDialog(attachedActivity!!).setMessage(errorMsg)
                .setPositiveButton(appContext.getString(R.string.ok)) { view -> onForbiddenDialogOk(view) }.show()
        } else {
            XLog.d("GameSdk onGlobalErrorMessage attachedActivity is null, not show forbidden dialog")
        }
        XLog.d("GameSdk onGlobalErrorMessage (isAuthFail or isForbidden), clear auth")
        logout()
    }

    /**
     * Pressing OK closes the attached activity.
     */
    private fun onForbiddenDialogOk(view: View) {
        attachedActivity?.finish()
    }

    private fun initAppLog(activity: Activity) {
        // Set up once; a later attach finds the tracking SDK started.
        if (DebugLog.isStarted()) return
        // Region 0 and the channel from getChannel are passed to the tracking SDK as they are.
        val config = TrackingConfig(appContext.getString(R.string.tracking_app_id), getChannel())
        config.setServerRegion(0)
        config.setDebugLogEnabled(gameConfig.isDebug)
        DebugLog.setEncryptEnabled(true)
        // Only the id observer does anything; it logs the current did when ids change.
        DebugLog.setProfileListener(object : ProfileListener {
            override fun onSet(map: Map<String, String>?, e: Exception?) {
            }

            override fun onUpdate(map: Map<String, String>?, e: Exception?) {
            }

            override fun onError(e: Exception?) {
            }
        })
        DebugLog.addIdObserver(object : IdObserver {
            override fun onIdChanged(
                changed: Boolean,
                oldDid: String?,
                newDid: String,
                oldIid: String,
                newIid: String,
                oldSsid: String,
                newSsid: String
            ) {
                val did = DebugLog.getDid()
                XLog.d("AppLog onRemoteIdGet did=$did")
            }

            override fun onConfigReceived(changed: Boolean, config: JSONObject?) {
            }

            override fun onIdLoaded(p0: String, p1: String, p2: String) {
            }

            override fun onVidsChanged(p0: String, p1: String) {
            }

            override fun onAbConfigReceived(changed: Boolean, p1: JSONObject) {
            }
        })
        config.setAutoTrackEnabled(true)
        config.setWebBridgeEnabled(false)
        config.enableDefaults()
        // Starts the tracking SDK with the current activity; the user property is set only after
        // init.
        DebugLog.init(appContext, config, activity)
        DebugLog.setUserProperty("csj_attribution", 1)
    }

    /**
     * Restores the cached AdSettings only when a cached token exists. It then configures ReportSdk
     * with the token and version code, and its onComplete calls initCoreSdk.
     */
    private fun initTrackingSdk() {
        val hasToken = TokenUtil.getCachedToken(appContext) != null
        if (hasToken) {
            AdSettings.restore()
        }
        val tk = TokenUtil.getToken(appContext)
        XLog.i("tk: $tk")
        val builder = SdkConfig.Builder(appContext).setToken(tk)
        val version = getAppVersionCode(appContext)
        val config = builder.setAppVersionCode(version.toInt()).setAutoTrackEnabled(true)
            .setCallback(object : ResultCallback {
                override fun onResult(json: String) {
                }

                override fun onComplete() {
                    initCoreSdk()
                }
            })
            .setDebugEnabled(gameConfig.isDebug).build()
        ReportSdk.getInstance().init(appContext, config)
    }

    /**
     * Routes every global account error to onGlobalError, which can log the user out.
     */
    private fun initAccountSdk() {
        val initConfig = AccountConfig.Builder()
            .channel(getChannel())
            .token(TokenUtil.getToken(appContext))
            .wxAppId(appContext.getString(R.string.wx_app_id))
            .debug(gameConfig.isDebug)
            .errorHandler { message -> onGlobalError(message) }
            .build()
        AccountSdk.getInstance().init(appContext, initConfig)
    }

    /**
     * Initialises and starts the ad SDK with mediation. Both success and failure post
     * AdSdkInitEvent (true or false), which attachActivity observes.
     */
    private fun initAdSdk() {
        val adSdkConfig = TTAdConfig.Builder().appId(appContext.getString(R.string.tt_app_id)).useMediation(true).debug(gameConfig.isDebug).useTextureView(true).supportMultiProcess(false).setMediationConfig(MediationConfig.Builder().setWxAppId(appContext.getString(R.string.wx_app_id)).setPublisherDid(TokenUtil.getToken(appContext)).setOpenAdnTest(false).build()).build()
        TTAdSdk.init(appContext, adSdkConfig)
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                postEvent(AdSdkInitEvent, true)
            }

            override fun fail(i: Int, msg: String?) {
                XLog.e("TTAdSdk init fail $i $msg")
                postEvent(AdSdkInitEvent, false)
            }
        })
    }

    /**
     * Always includes isLogin, isSuccess false, code and messageInfo. The message key uses the
     * ErrorInfo message, then errorMessage, and is left out when both are empty. For example, an
     * empty server message with errorMessage "x" gives message "x".
     */
    private fun buildResponse(message: ErrorInfo, errorMessage: String? = null): String {
        val map = mutableMapOf<String, Any?>(
            "isLogin" to isLoggedIn(),
            "isSuccess" to false,
            "code" to message.code,
            "messageInfo" to message.messageInfo
        )

        val msg = message.message ?: ""
        val apiMsg = if (msg.isEmpty()) {
            errorMessage.orEmpty()
        } else {
            msg
        }
        if (apiMsg.isNotEmpty()) {
            map["message"] = apiMsg
        }

        return toJson(map)
    }

    /**
     * The reified T lets an anonymous TypeRef subclass record the full generic type, such as
     * Map<String, Any>, for Moshi's adapter. Any exception during encoding yields an empty string.
     */
    private inline fun <reified T> toJson(value: T): String {
        return try {
            val type = object : TypeRef<T>() {}.type
            JsonHelper.getMoshi().adapter<T>(type).toJson(value)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Reads the first type argument of the anonymous subclass's generic superclass, so it only
     * works when created as a subclass with a concrete type, as toJson does.
     */
    private abstract class TypeRef<T> {
        val type: Type
            get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
    }
}
