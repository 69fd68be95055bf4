/*
 * Reports each ad impression in two ways: as an HTTP POST of impression and device details to a
 * report endpoint, and as a set of named events sent through ReportSdk. The singleton holds the
 * OAID and network operator that init captures; shows that happen before these arrive send them
 * empty. On each show, onAdShown queues the HTTP report, then bumps the show count and eCPM sum
 * kept in AdCounterStore, and uses the new totals to decide which threshold events fire. The
 * OkHttp client is built lazily on the first report.
 */
package ad.report

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import app.report.ReportSdk
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.tools.app.AppHolder
import logging.Logger
import okhttp3.logging.HttpLoggingInterceptor
import tracking.DebugLog
import util.JsonHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.TlsVersion
import org.json.JSONObject
import token.TokenUtil
import info.AppInfo
import info.DeviceInfo
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * 广告事件上报工具类
 *
 * 功能包括：
 * - 统计广告展示次数和累计 eCPM
 * - 发送 HTTP 上报事件与内部事件上报
 * - 支持多种阈值条件下的 eCPM 及 ARPU 上报
 */
object AdEventReporter {

    /**
     * Both stay empty until init fills them; postShowReport sends whatever is held at call time.
     */
    private var oaid: String = ""
    private var networkOperator: String = ""

    /**
     * OkHttpClientFactory.instance is itself the initializer function, so the client is built
     * once, on first use of client.
     */
    private val clientLazy = lazy(OkHttpClientFactory.instance)

    private val client: OkHttpClient
        get() = clientLazy.value

    /**
     * 设置 OAID（匿名设备标识符）
     *
     * @param id 获取到的 OAID 值
     */
    private fun setOaid(id: String?) {
        oaid = id.orEmpty()
    }

    /**
     * 初始化数据采集
     *
     * @param context 应用上下文对象
     */
    fun init(context: Context) {
        // The OAID arrives through a callback, so it is stored only when DeviceInfo delivers it;
        // reports sent before that carry an empty oaid.
        DeviceInfo.fetchOaid(context) { setOaid(it) }
        // Any failure reading the telephony service, including a missing service, leaves
        // networkOperator empty instead of failing init.
        runCatching {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            networkOperator = telephonyManager?.networkOperator.orEmpty()
        }
    }

    /**
     * 广告展示后的主入口，分发浏览事件并累積统计
     *
     * @param adType  广告类型
     * @param ecpm    该次广告的 eCPM 值（单位：分）
     * @param data    展示广告的 eCPM 信息
     */
    fun onAdShown(adType: String, ecpm: Int, data: MediationAdEcpmInfo?) {
        // The HTTP report is queued before the counters change, and its payload holds only this
        // show's eCPM, not the totals.
        postShowReport(ecpm, data)

        // allCount and ecpmSum already include this show, so every threshold below is compared
        // against post-increment totals; the first show ever yields allCount 1.
        val (allCount, ecpmSum) = updateAdStats(ecpm)

        Logger.debug(
            "reportAdShow reportEvent adType=" + adType + ", ecpm=" + (ecpm / 100f) + ", " +
                    "allCount=" + allCount + ", ecpmSum=" + (ecpmSum / 100f)
        )

        val rewardCount = AdCounterStore.getRewardCount()
        val nativeCount = AdCounterStore.getNativeCount()
        val fullscreenCount = AdCounterStore.getFullscreenCount()
        val interstitialCount = AdCounterStore.getInterstitialCount()
        val splashCount = AdCounterStore.getSplashCount()

        // An adType that matches none of these branches updates no per-type counter, although the
        // overall count was already incremented. Reward shows also emit rv_N with the new reward
        // count, such as rv_3 on the third.
        when (adType) {
            "native" -> AdCounterStore.setNativeCount(nativeCount + 1)
            "reward" -> {
                val newRewardCount = rewardCount + 1
                AdCounterStore.setRewardCount(newRewardCount)
                logEvent("rv_$newRewardCount")
            }

            "splash" -> AdCounterStore.setSplashCount(splashCount + 1)
            "fullscreen" -> AdCounterStore.setFullscreenCount(fullscreenCount + 1)
            "interstitial" -> AdCounterStore.setInterstitialCount(interstitialCount + 1)
        }

        // The 10 by 10 grid gives 100 checks per show. Each check fires ad_{count}_cpm{cpm} when
        // allCount reaches the count and this show's ecpm is at least cpm times 100. With allCount
        // 3 and ecpm 6500, counts 1, 2 and 3 combine with cpm 30 and 60 to fire six events. The
        // events fire on every qualifying show, not only the first.
        val countNodes = intArrayOf(1, 2, 3, 4, 5, 8, 10, 15, 20, 25)
        val cpmNodes = intArrayOf(30, 60, 90, 120, 180, 240, 300, 360, 420, 500)

        for (nodeCount in countNodes) {
            for (cpm in cpmNodes) {
                reportCpmEvent("ad", nodeCount, cpm, allCount, ecpm)
            }
        }

        // Integer division of the Long sum drops fractions, so ecpmSum 25050 gives arpu 250.
        val arpu = ecpmSum / 100

        val arpuThresholds = floatArrayOf(
            0.1f,
            0.2f,
            0.3f,
            0.4f,
            0.5f,
            0.6f,
            0.7f,
            0.8f,
            0.9f,
            1.0f,
            1.1f,
            1.2f,
            1.3f,
            1.4f,
            1.5f,
            1.6f,
            1.7f,
            1.8f,
            1.9f,
            2.0f,
            2.1f,
            2.2f,
            2.3f,
            2.4f,
            2.5f,
            2.6f,
            2.7f,
            2.8f,
            2.9f,
            3.0f,
            3.1f,
            3.2f,
            3.3f,
            3.4f,
            3.5f,
            4.0f,
            4.5f,
            5.0f,
            5.5f,
            6.0f,
            7.0f,
            8.0f
        )

        // Thresholds are scaled by 1000 and rounded so that float error cannot shift the event
        // name or the comparison; 0.3f becomes 300. With arpu 250, arpu100 and arpu200 fire. Every
        // threshold at or below the total fires again on each show.
        for (threshold in arpuThresholds) {
            val arpuScaled = (threshold * 1000).roundToInt()
            if (arpu >=arpuScaled) {
                logEvent("arpu$arpuScaled")
            }
        }

        val arpuCountNodes = intArrayOf(1, 2, 3, 5, 10) // 广告展示次数节点
        val arpuCpmNodes = intArrayOf(20, 30, 60, 90, 120, 180, 300) // eCPM 节点
        val arpuRates = floatArrayOf(0.5f, 0.8f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f) // ARPU 节点

        // 5 counts by 7 cpm values by 7 rates gives 245 checks. An event fires only when the
        // count, this show's ecpm and the cumulative arpu all pass. With allCount 2, ecpm 3000 and
        // arpu 800, events such as ad_1_cpm20_arpu500, ad_2_cpm30_arpu800 and ad_1_cpm30_arpu500
        // fire.
        for (nodeCount in arpuCountNodes) {
            for (cpm in arpuCpmNodes) {
                for (arpuRate in arpuRates) {
                    val arpuScaled = (arpuRate * 1000).roundToInt()
                    reportArpuEvent("ad",nodeCount,cpm,arpuScaled,allCount,ecpm,arpu)
                }
            }
        }
    }

    /**
     * 上报广告展示事件至服务器（含设备信息和广告信息）
     *
     * @param ecpm     当前广告的 eCPM（单位：分）
     * @param ecpmInfo 广告 SDK 返回的 eCPM 对应数据信息
     */
    private fun postShowReport(ecpm: Int, ecpmInfo: MediationAdEcpmInfo?) {
        val params = mutableMapOf<String, Any>()
        val content = mutableMapOf<String, Any>()

        content["st"] = "sh_succeed"
        // ecpm is divided by 100 and then by 1000, and the result is exact because both divisions
        // terminate: 6500 becomes "0.065". toPlainString keeps the string out of exponent
        // notation.
        val rvn = BigDecimal.valueOf(ecpm.toLong()).divide(BigDecimal("100"))
            .divide(BigDecimal("1000")).toPlainString()
        content["rvn"] = rvn
        content["rvnm"] = AppInfo.getMD5(rvn)
        content["bid"] = true
        content["dup"] = 0
        // When there is no eCPM info, the slot id falls back to the fixed "100000".
        content["aid"] = ecpmInfo?.slotId ?: "100000"
        // tid is read from the JSON string in the gromoreExtra entry of customData; a missing
        // entry, invalid JSON or an absent key all give "".
        val tid = runCatching {
            ecpmInfo?.customData?.get("gromoreExtra")?.let { JSONObject(it).optString("tid") }
        }.getOrElse { "" }.orEmpty()
        content["tid"] = tid

        params["content"] = content
        params["key"] = "ad"

        val app = AppHolder.appContext
        val metrics = app.resources.displayMetrics

        val userId = TokenUtil.getToken(app)
        params["tk"] = userId
        params["userid"] = userId

        params["oaid"] = oaid
        params["w"] = metrics.widthPixels
        params["h"] = metrics.heightPixels
        params["dpi"] = metrics.densityDpi
        params["model"] = Build.MODEL
        params["manu"] = Build.MANUFACTURER
        params["brand"] = Build.BRAND
        params["sysv"] = Build.VERSION.SDK_INT
        params["app"] = app.packageName
        params["appv"] = AppInfo.getAppVersionCode(app)
        params["appvn"] = AppInfo.getAppVersionName(app)
        params["lang"] = Locale.getDefault().language
        params["locale"] = Locale.getDefault().country
        params["plat"] = "a"
        params["opcode"] = networkOperator
        params["anid"] = DeviceInfo.getAndroidId(app)
        params["occur_t"] = System.currentTimeMillis()

        // The type token is taken from an anonymous TypeReference subclass so that Moshi receives
        // the full List<Map<String, Any>> type. The payload is a one-element list holding params.
        // If serialization throws, the request is still sent, with an empty body.
        val json = try {
            val type = ((object : JsonHelper.TypeReference<List<Map<String, Any>>>() {}).javaClass
                .genericSuperclass as ParameterizedType).actualTypeArguments.first()
            JsonHelper.getMoshi().adapter<List<Map<String, Any>>>(type).toJson(listOf(params))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // Both encoding headers are set to identity, so the body is sent uncompressed and an
        // uncompressed response is requested.
        val request = Request.Builder()
            .url("https://report.example/evt/")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Content-Encoding", "identity")
            .header("Accept-Encoding", "identity")
            .build()

        // enqueue runs the request on OkHttp's dispatcher threads, so onAdShown returns without
        // waiting, and the outcome reaches only ReportCallback.
        client.newCall(request).enqueue(ReportCallback())
    }

    /**
     * 更新广告展示次数与总 eCPM 统计值
     *
     * @param ecpm 当前广告 eCPM
     * @return Pair 包含最新展示次数和累计 eCPM 总和
     */
    private fun updateAdStats(ecpm: Int): Pair<Int, Long> {
        // The sum and count live in AdCounterStore rather than in this object. Each call adds this
        // eCPM, increments the count and emits ad_N with the new count, such as ad_1 on the first
        // show.
        val ecpmSum = ecpm + AdCounterStore.getEcpmSum()
        AdCounterStore.setEcpmSum(ecpmSum)
        val allCount = AdCounterStore.getShowCount() + 1
        AdCounterStore.setShowCount(allCount)
        logEvent("ad_$allCount")
        return allCount to ecpmSum
    }

    /**
     * 判断是否满足 ARPU + 频次 + cpm 三者条件并触发事件上报
     */
    private fun reportArpuEvent(event: String, nodeCount: Int, ecpmThreshold: Int, arpuThreshold: Int, count: Int, ecpm: Int, arpu: Long) {
        // ecpmThreshold is in units of 100 ecpm, while arpuThreshold is compared with arpu
        // directly, since the caller has already scaled it by 1000.
        if (count >= nodeCount && ecpm >= ecpmThreshold * 100 && arpu >= arpuThreshold) {
            logEvent("${event}_${nodeCount}_cpm${ecpmThreshold}_arpu$arpuThreshold")
        }
    }

    /**
     * 判断是否满足频次与 cpm 条件并触发事件上报
     */
    private fun reportCpmEvent(
        event: String,
        nodeCount: Int,
        ecpmThreshold: Int,
        count: Int,
        ecpm: Int,
    ) {
        // This is the same count and eCPM test as reportArpuEvent without the arpu condition; a
        // show with ecpm 2999 fails cpm30 because 30 times 100 is 3000.
        if (count >= nodeCount && ecpm >= ecpmThreshold * 100) {
            val key = "${event}_${nodeCount}_cpm${ecpmThreshold}"
            logEvent(key)
        }
    }

    /**
     * 上报事件，调试模式下同时输出
     *
     * @param eventName 事件名称
     */
    private fun logEvent(eventName: String) {
        ReportSdk.getInstance().trackEvent(eventName)
        // The DebugLog copy is written only while DebugLog is started, whereas ReportSdk receives
        // every event.
        if (DebugLog.isStarted()) {
            DebugLog.logEvent(eventName, null)
        }
    }

    /**
     * OkHttp 客户端工厂单例（内部类）
     */
    private class OkHttpClientFactory private constructor() : () -> OkHttpClient {
        /**
         * The client allows TLS 1.0 through 1.2 with all enabled cipher suites, plus cleartext
         * connections. It uses 30 second connect, read and write timeouts and retries on
         * connection failure.
         */
        override fun invoke(): OkHttpClient {
            val compatibleTlsSpec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                .allEnabledCipherSuites()
                .build()
            val cleartextSpec = ConnectionSpec.Builder(ConnectionSpec.CLEARTEXT).build()

            return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(HttpLoggingInterceptor())
                .connectionSpecs(listOf(compatibleTlsSpec, cleartextSpec))
                .build()
        }

        /**
         * This is the single shared instance, and the private constructor makes clientLazy use
         * only this one.
         */
        companion object {
            val instance = OkHttpClientFactory()
        }
    }

    /**
     * 异步 HTTP 请求回调实现（内部类）
     */
    private class ReportCallback : Callback {
        /**
         * Failures are dropped with no retry beyond OkHttp's connection retry. On any response,
         * including error statuses, the body is read and logged.
         */
        override fun onFailure(call: Call, e: IOException) {}
        override fun onResponse(call: Call, response: Response) =
            Logger.debug("reportAdShow onResponse ${response.body?.string()}")
    }
}
