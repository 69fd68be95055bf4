package ad.report

import com.tencent.mmkv.MMKV

/**
 * The ad-show counters AdEventReporter keeps across launches, in MMKV.
 */
object AdCounterStore {
    private val kv: MMKV
        get() = MMKV.defaultMMKV()

    private var rewardShows by int("ad_reward_count")
    private var nativeShows by int("ad_native_count")
    private var fullscreenShows by int("ad_fullscreen_count")
    private var interstitialShows by int("ad_interstitial_count")
    private var splashShows by int("ad_splash_count")
    private var allShows by int("ad_show_count")
    private var ecpmTotal by PreferenceDelegate("ad_ecpm_sum", { kv.decodeLong(it, 0L) }, { k, v: Long -> kv.encode(k, v) })

    fun getRewardCount(): Int = rewardShows
    fun setRewardCount(count: Int) { rewardShows = count }
    fun getNativeCount(): Int = nativeShows
    fun setNativeCount(count: Int) { nativeShows = count }
    fun getFullscreenCount(): Int = fullscreenShows
    fun setFullscreenCount(count: Int) { fullscreenShows = count }
    fun getInterstitialCount(): Int = interstitialShows
    fun setInterstitialCount(count: Int) { interstitialShows = count }
    fun getSplashCount(): Int = splashShows
    fun setSplashCount(count: Int) { splashShows = count }
    fun getShowCount(): Int = allShows
    fun setShowCount(count: Int) { allShows = count }

    /** The sum of shown eCPMs, in fen. */
    fun getEcpmSum(): Long = ecpmTotal
    fun setEcpmSum(sum: Long) { ecpmTotal = sum }

    private fun int(key: String) = PreferenceDelegate(key, { kv.decodeInt(it, 0) }, { k, v: Int -> kv.encode(k, v) })
}
