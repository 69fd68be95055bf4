package ad.report

import com.tencent.mmkv.MMKV

/**
 * The user's and the ad settings that outlive a launch, kept in MMKV.
 */
object AdSettings {
    private val kv: MMKV
        get() = MMKV.defaultMMKV()

    var openId: String by string()
    var nickName: String by string()
    var avatar: String by string()
    var money: Long by long()
    var number: Long by long()
    var isUserAuthenticated: Boolean by PreferenceDelegate(null, { kv.decodeBool(it, false) }, { k, v -> kv.encode(k, v) })

    /** The remote config's values, in memory until restore() or an update. */
    private var interstitialInterval = 30
    private var splashEcpm = 50

    /** The ad SDKs start only once the user accepted the privacy terms. */
    fun isAdEnabled(): Boolean = isUserAuthenticated

    fun setActionTime(action: String, time: Long) {
        kv.encode("action_time_$action", time)
    }

    fun getActionTime(action: String): Long = kv.decodeLong("action_time_$action", 0L)

    fun interstitialIntervalSeconds(): Int = interstitialInterval

    fun updateInterstitialInterval(seconds: Int) {
        interstitialInterval = seconds
        kv.encode("interstitial_interval", seconds)
    }

    /** The splash eCPM threshold in yuan. */
    fun minEcpm(): Int = splashEcpm

    fun updateSplashEcpm(ecpm: Int) {
        splashEcpm = ecpm
        kv.encode("splash_ecpm", ecpm)
    }

    /** Brings back the remote config an earlier launch fetched, until this launch fetches its own. */
    fun restore() {
        interstitialInterval = kv.decodeInt("interstitial_interval", interstitialInterval)
        splashEcpm = kv.decodeInt("splash_ecpm", splashEcpm)
    }

    private fun string() = PreferenceDelegate(null, { kv.decodeString(it, "") ?: "" }, { k, v: String -> kv.encode(k, v) })

    private fun long() = PreferenceDelegate(null, { kv.decodeLong(it, 0L) }, { k, v: Long -> kv.encode(k, v) })
}
