// Stand-in for the sign-in/account service: one account kept in memory, answered from it.
package account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import api.ApiCallback;
import model.ExchangeResult;
import model.RewardResult;
import model.UserInfo;
import network.ErrorInfo;

/**
 * One in-memory account. money = coins, number = total exchanged. Login names the user from the
 * config token (openId "open_" + token, nickname "Player", a fixed avatar URL) and sets logged-in.
 * claimReward adds the unclaimed newUserReward (100 for a new account, 0 after reset) to money
 * and zeroes it; the amount passed is not used. withdraw moves amount from money to number; null or <= 0 fails with
 * ErrorInfo(400, .., "H4026"), more than money with ErrorInfo(400, .., "H4028"). Without init every
 * call fails with code -1, and without login with code 401. Answers are posted to the main
 * looper: onBody(raw JSON {"code":0,"msg":"ok","data":{..account..}}) then onSuccess, or onError.
 * Test-only: setNewUserReward, setBalance, failNext, reset.
 */
public final class AccountSdk {
    private static final AccountSdk INSTANCE = new AccountSdk();

    private interface Op<T> {
        Object run(); // the answer T, or an ErrorInfo
    }

    private AccountConfig config;
    private boolean loggedIn;
    private String openId;
    private long money, number, newUserReward = 100;
    private ErrorInfo failNext;

    public static AccountSdk getInstance() { return INSTANCE; }

    public synchronized void init(Context context, AccountConfig config) { this.config = config; }

    public synchronized boolean isLogin() { return loggedIn; }

    public synchronized void logout() { loggedIn = false; }

    void login(ApiCallback<UserInfo> cb) {
        request(cb, false, () -> {
            openId = "open_" + config.token;
            loggedIn = true;
            return user();
        });
    }

    public void getUserInfo(ApiCallback<UserInfo> cb) {
        request(cb, true, this::user);
    }

    public void claimReward(String openId, String type, long amount, String extra, ApiCallback<RewardResult> cb) {
        request(cb, true, () -> {
            money += newUserReward;
            newUserReward = 0;
            return new RewardResult(money, number, newUserReward);
        });
    }

    public void withdraw(Long amount, int type, String extra, ApiCallback<ExchangeResult> cb) {
        request(cb, true, () -> {
            if (amount == null || amount <= 0) return new ErrorInfo(400, "invalid amount", "H4026");
            if (amount > money) return new ErrorInfo(400, "insufficient balance", "H4028");
            money -= amount;
            number += amount;
            return new ExchangeResult(money, number);
        });
    }

    /** Test-only: the unclaimed new-user reward. */
    public synchronized void setNewUserReward(long reward) { newUserReward = reward; }

    /** Test-only: the balances. */
    public synchronized void setBalance(long money, long number) { this.money = money; this.number = number; }

    /** Test-only: the next request fails with error; 401/403 also go to the config's errorHandler first. */
    public synchronized void failNext(ErrorInfo error) { failNext = error; }

    /** Test-only: forgets config, user, balances and any pending failure. */
    public synchronized void reset() {
        config = null;
        loggedIn = false;
        openId = null;
        money = number = newUserReward = 0;
        failNext = null;
    }

    private UserInfo user() {
        return new UserInfo(openId, "Player", "https://cdn.example/avatar/default.png", money, number, newUserReward);
    }

    private String body() {
        return "{\"code\":0,\"msg\":\"ok\",\"data\":{\"openId\":\"" + openId + "\",\"nickName\":\"Player\",\"money\":" + money
                + ",\"number\":" + number + ",\"newUserReward\":" + newUserReward + "}}";
    }

    private synchronized <T> void request(ApiCallback<T> cb, boolean needLogin, Op<T> op) {
        ErrorInfo forced = failNext;
        failNext = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            Object answer;
            String body = null;
            AccountConfig.ErrorHandler handler;
            synchronized (this) {
                handler = config == null ? null : config.errorHandler;
                if (forced != null) answer = forced;
                else if (config == null) answer = new ErrorInfo(-1, "account service not initialised", null);
                else if (needLogin && !loggedIn) answer = new ErrorInfo(401, "not logged in", null);
                else answer = op.run();
                if (!(answer instanceof ErrorInfo)) body = body();
            }
            if (answer instanceof ErrorInfo) {
                ErrorInfo error = (ErrorInfo) answer;
                if (forced != null && handler != null && (error.isAuthFail() || error.isForbidden())) {
                    handler.onError(error);
                }
                cb.onError(error);
            } else {
                cb.onBody(body);
                @SuppressWarnings("unchecked") T data = (T) answer;
                cb.onSuccess(data);
            }
        });
    }
}
