/*
 * Singleton entry point that sets up reporting and records custom and payment events. init()
 * passes the Application and SdkConfig to ReportManager only when SystemUtils.isCurrentProcess
 * accepts the config's channel. Each tracking method repeats that check through
 * ReportManager.sdkSettings before delegating to ReportManager.track.
 */
package app.report;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ReportSdk {
    public enum Currency {
        /*** 人民币*/
        CNY,
        /*** 美元*/
        USD
    }

    public String getVersion(){
        return "3.3.9";
    }

    /**
     * The instance is created eagerly at class load, so getInstance needs no locking.
     */
    private static final ReportSdk instance = new ReportSdk();

    private ReportSdk() {
    }

    public static ReportSdk getInstance() {
        return instance;
    }

    /**
     * 初始化SDK开始，必须优先于所有接口调用
     * 建议将此方法放在 Application 的 {@link Application#onCreate()} 函数
     */
    public void init(@NonNull Application application, @NonNull SdkConfig config) {
        if (!SystemUtils.isCurrentProcess(application, config.getChannel())) {
            return;
        }
        ReportManager.init(application, config);
    }

    /**
     * Returns true only when a stored IbuConfig exists and its result is exactly 1.
     */
    public boolean isActive() {
        IbuConfig info = ConfigStore.getIbuConfig();
        return info != null && info.result == 1;
    }

    /**
     * 自定义事件(不带事件参数)
     *
     * @param eventName 事件名称
     */
    public void trackEvent(@NonNull String eventName) {
        // This line dereferences ReportManager.sdkSettings, so a call made while it is still null
        // throws NullPointerException.
        if (!SystemUtils.isCurrentProcess(ReportManager.sdkSettings.getContext(), ReportManager.sdkSettings.getChannel())) {
            return;
        }
        ReportManager.track(eventName, null, false);
    }

    /**
     * 自定义事件(带事件参数)
     *
     * @param eventName  事件名称
     * @param attributes 附加属性参数
     */
    public void trackEventWithParams(@NonNull String eventName, @Nullable Map<String, Object> attributes) {
        if (!SystemUtils.isCurrentProcess(ReportManager.sdkSettings.getContext(), ReportManager.sdkSettings.getChannel())) {
            return;
        }
        ReportManager.track(eventName, attributes, false);
    }

    /**
     * 自定义事件(带事件参数,立即上报)
     *
     * @param eventName  事件名称
     * @param attributes 附加属性参数
     */
    public void trackEventImmediate(@NonNull String eventName, @Nullable Map<String, Object> attributes) {
        if (!SystemUtils.isCurrentProcess(ReportManager.sdkSettings.getContext(), ReportManager.sdkSettings.getChannel())) {
            return;
        }
        // Passing true here is the only difference from trackEventWithParams.
        ReportManager.track(eventName, attributes, true);
    }

    /**
     * 自定义支付事件
     *
     * @param eventName  事件名称
     * @param amount     支付的金额
     * @param currency   支付币种
     * @param attributes 支付属性
     */
    public void trackPayment(@NonNull String eventName, double amount, @NonNull Currency currency, @Nullable Map<String, Object> attributes) {
        if (!SystemUtils.isCurrentProcess(ReportManager.sdkSettings.getContext(), ReportManager.sdkSettings.getChannel())) {
            return;
        }
        // A null map is replaced so that both payment keys can be added. A map passed by the
        // caller is changed in place and keeps those keys afterwards.
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put("paymentAmount", amount);
        // For example, amount 6.0 in USD with null attributes yields paymentAmount=6.0 and
        // paymentCurrency=USD.
        switch (currency) {
            case CNY:
                attributes.put("paymentCurrency", "CNY");
                break;
            case USD:
                attributes.put("paymentCurrency", "USD");
                break;
        }
        // The payment itself is queued under the caller's event name with the current time. A
        // separate "xh_paid" event without attributes then goes through track.
        ReportQueue.enqueueEvent(eventName, System.currentTimeMillis(), attributes);
        ReportManager.track("xh_paid", null, false);
    }

}
