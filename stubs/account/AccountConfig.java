// Stand-in for the sign-in/account service: its init settings.
package account;

import network.ErrorInfo;

/** Settings for AccountSdk.init; errorHandler gets 401/403 errors. */
public class AccountConfig {
    /** Told about auth failures (401) and forbidden accounts (403). */
    public interface ErrorHandler {
        void onError(ErrorInfo message);
    }

    final String channel, token, wxAppId;
    final boolean debug;
    final ErrorHandler errorHandler;

    private AccountConfig(Builder b) {
        channel = b.channel;
        token = b.token;
        wxAppId = b.wxAppId;
        debug = b.debug;
        errorHandler = b.errorHandler;
    }

    public static class Builder {
        private String channel, token, wxAppId;
        private boolean debug;
        private ErrorHandler errorHandler;

        public Builder channel(String v) { channel = v; return this; }
        public Builder token(String v) { token = v; return this; }
        public Builder wxAppId(String v) { wxAppId = v; return this; }
        public Builder debug(boolean v) { debug = v; return this; }
        public Builder errorHandler(ErrorHandler v) { errorHandler = v; return this; }
        public AccountConfig build() { return new AccountConfig(this); }
    }
}
