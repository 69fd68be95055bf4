/*
 * Listens to reward and full-screen video ads and turns their interaction callbacks into reporting
 * and caller-visible state. onAdShow works out the ad type from the wrapped ad object, reads the
 * show eCPM from its mediation manager, hands both to AdEventReporter.onAdShown and only then
 * calls onShowCallback. For reward ads, onAdShow marks the reward unverified and onRewardArrived
 * settles it later. Callers read that state through isRewardVerified and getVerifyStatus, for
 * instance from onCloseCallback, which receives this listener. onVideoError sets an error status
 * and passes it to onErrorCallback.
 */
package ad.report

import android.os.Bundle
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager
import com.tools.app.AppHolder
import com.tools.app.base.R
import logging.Logger
import util.JsonHelper
import java.lang.reflect.ParameterizedType

/**
 * 自定义 AdInteractionListener
 * 统一处理激励视频广告和全屏视频广告的各种回调逻辑
 *
 * 功能包括：
 * - 广告展示与关闭事件回调
 * - 奖励验证状态处理
 * - eCPM 数据采集与广告行为上报
 *
 * @param onShowCallback  广告展示时回调
 * @param onCloseCallback 广告关闭时回调
 * @param onErrorCallback 广告展示错误时回调
 */
class AdInteractionListener(
    private val adObject: Any? = null,
    private val onShowCallback: ((AdInteractionListener) -> Unit)? = null,
    private val onCloseCallback: ((AdInteractionListener) -> Unit)? = null,
    private val onErrorCallback: ((String) -> Unit)? = null
) : TTRewardVideoAd.RewardAdInteractionListener,
    TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {

    /**
     * Stays empty until onAdShow runs, and remains empty when adObject is neither ad type.
     */
    private var adType: String = ""
    /**
     * Stays null for full-screen ads, since only the reward branch of onAdShow, onRewardArrived
     * and onVideoError assign it.
     */
    private var rewardVerified: Boolean? = null
    private var verifyStatus: String? = null
    private var showEcpm: MediationAdEcpmInfo? = null

    /**
     * 获取广告类型（行为标记）
     */
    fun getAdType(): String = adType

    /**
     * 获取奖励验证状态
     *
     * @return 奖励验证状态码，空字符串表示验证通过
     */
    fun getVerifyStatus(): String {
        return verifyStatus ?: ""
    }

    /**
     * 是否被奖励验证通过
     * 未设置验证结果时返回 true
     *
     * @return 是否验证通过
     */
    fun isRewardVerified(): Boolean {
        return rewardVerified ?: true
    }

    /**
     * 广告关闭回调
     * 用户关闭广告时触发
     */
    override fun onAdClose() {
        // Passes this listener so the caller can read the type and verification state at close
        // time.
        onCloseCallback?.invoke(this)
    }

    /**
     * 广告展示回调
     */
    override fun onAdShow() {
        // Each branch sets adType before the report below, so the matching per-type counter is
        // incremented.
        val adMediationManager: MediationBaseManager? = when (adObject) {
            is TTRewardVideoAd -> {
                this.adType = "reward"
                rewardVerified = false
                verifyStatus = "NOT_VERIFY"
                adObject.mediationManager
            }

            is TTFullScreenVideoAd -> {
                // The full-screen type is chosen from the pid in the gromoreExtra JSON: if it
                // equals the interstitial_pid string resource the ad counts as interstitial,
                // otherwise as full-screen. A missing entry parses as "{}", and any parse failure
                // or non-string pid falls back to "", so a type is always set in this branch.
                kotlin.runCatching {
                    val gromoreExtra = adObject.mediationManager?.showEcpm?.customData?.get("gromoreExtra")
                        ?: "{}"
                    val extraMap = try {
                        val type = ((object : JsonHelper.TypeReference<Map<String, Any>>() {}).javaClass
                            .genericSuperclass as ParameterizedType).actualTypeArguments.first()
                        JsonHelper.getMoshi()
                            .adapter<Map<String, Any>>(type)
                            .fromJson(gromoreExtra)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    extraMap?.get("pid") as? String? ?: ""
                }.getOrElse { "" }.apply {
                    if (this == AppHolder.appContext.getString(R.string.interstitial_pid)) {
                        this@AdInteractionListener.adType = "interstitial"
                    } else {
                        this@AdInteractionListener.adType = "fullscreen"
                    }
                }

                adObject.mediationManager
            }

            else -> null
        }

        showEcpm = adMediationManager?.showEcpm
        showEcpm?.apply {
            Logger.debug("onShow ecpm=${showEcpm?.ecpm}分, slotId=${showEcpm?.slotId} customData=${showEcpm?.customData}")
        }
        // The eCPM string is parsed as a decimal and truncated, so "1234.56" gives 1234; a null or
        // unparsable value gives 0.
        val ecpm = showEcpm?.ecpm?.toBigDecimalOrNull()?.toInt() ?: 0

        // The report runs before onShowCallback, so the counters in AdCounterStore are already
        // updated when the caller is notified.
        AdEventReporter.onAdShown(adType, ecpm, showEcpm)

        onShowCallback?.invoke(this)
    }

    /**
     * 视频广告栏点击回调
     */
    override fun onAdVideoBarClick() {}

    /**
     * 奖励发放回调
     */
    override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
        Logger.e("onRewardArrived isRewardValid=$isRewardValid rewardType=$rewardType $extraInfo")

        // A missing extras bundle or a missing key counts as false; the reward is verified if
        // either flag is true.
        val isGroMoreServerSideVerify = extraInfo?.getBoolean("isGroMoreServerSideVerify") ?: false

        rewardVerified = isRewardValid || isGroMoreServerSideVerify

        // A valid reward clears the NOT_VERIFY status that onAdShow set.
        verifyStatus = if (rewardVerified!!) "" else "NOT_VERIFY"
    }

    /**
     * 奖励验证回调
     */
    override fun onRewardVerify(
        rewardVerify: Boolean,
        rewardAmount: Int,
        rewardName: String?,
        errorCode: Int,
        errorMsg: String?
    ) {}

    /**
     * 激励视频跳过回调
     */
    override fun onSkippedVideo() {}

    /**
     * 激励视频播放完成回调
     */
    override fun onVideoComplete() {}

    /**
     * 广告播放出错回调
     */
    override fun onVideoError() {
        Logger.e("onVideoError $adObject")
        // This overrides any earlier verification, so after an error isRewardVerified returns
        // false and getVerifyStatus returns "SHOW_ERROR".
        rewardVerified = false
        verifyStatus = "SHOW_ERROR"
        onErrorCallback?.invoke(verifyStatus!!)
    }

}
