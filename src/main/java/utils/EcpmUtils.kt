package utils

import com.bytedance.sdk.openadsdk.TTClientBidding
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

object EcpmUtils {
    /**
     * The ad's best eCPM (in fen) and its slot id. An ad whose eCPM can't be read gives -1.0 and an
     * empty slot id.
     */
    fun parse(ad: TTClientBidding): Pair<Double, String> {
        val manager = when (ad) {
            is TTRewardVideoAd -> ad.mediationManager
            is TTFullScreenVideoAd -> ad.mediationManager
            else -> null
        }
        val info = manager?.bestEcpm ?: return -1.0 to ""
        return (info.ecpm?.toDoubleOrNull() ?: -1.0) to info.slotId.orEmpty()
    }
}
