/*
 * Downloads a JSON config in the background and copies the interstitial interval and splash ecpm
 * values from it into AdSettings. getIntervalMillis reads the interstitial interval back from
 * AdSettings in milliseconds. The HTTP client is built once, the first time a fetch needs it, and
 * is then reused. Results arrive on an OkHttp worker thread after fetchRemoteConfig has already
 * returned.
 */
package app.adconfig

import ad.report.AdSettings
import logging.Logger
import okhttp3.logging.HttpLoggingInterceptor
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import org.json.JSONObject

object RemoteConfig {
    /**
     * The factory object is itself the initializer function, so the client is built on first
     * access and shared afterwards.
     */
    private val client by lazy(HttpClientFactory)

    fun fetchRemoteConfig() {
        val url = "https://cdn.example/config/game/game-config.json"
        // enqueue returns at once, so AdSettings changes only later, when ConfigCallback runs.
        client.newCall(Request.Builder().url(url).get().build()).enqueue(ConfigCallback())
    }

    /**
     * Only "interstitial" gives a nonzero value; for example, 30 seconds becomes 30000. Any other
     * action, including an empty one, gives 0.
     */
    fun getIntervalMillis(action: String): Long {
        return when (action) {
            "interstitial" -> AdSettings.interstitialIntervalSeconds() * 1000L
            else -> 0L
        }
    }

    private class ConfigCallback : Callback {
        /**
         * Network failures are dropped, so AdSettings keeps its earlier values.
         */
        override fun onFailure(call: Call, e: IOException) {}

        override fun onResponse(call: Call, response: Response) {
            runCatching {
                val text = response.body?.string() ?: return@runCatching
                Logger.log("remote config \n$text")
                val json = JSONObject(text)
                val interstitial = json.optJSONObject("interstitial")
                // The default of 30 applies only when the "interstitial" object is missing. If the
                // object is present but has no "interval", optInt returns 0 and 0 is stored.
                AdSettings.updateInterstitialInterval(interstitial?.optInt("interval") ?: 30)
                val splash = json.optJSONObject("splash")
                // The splash value follows the same rule: 50 if "splash" is absent, 0 if only
                // "ecpm" is absent.
                AdSettings.updateSplashEcpm(splash?.optInt("ecpm") ?: 50)
            }.onFailure {
                Logger.logError(it)
            }
        }
    }

    /**
     * Implementing the function type lets this object be passed directly to lazy.
     */
    private object HttpClientFactory : () -> OkHttpClient {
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
    }
}
