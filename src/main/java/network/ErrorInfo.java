package network;

/**
 * An error from the game's backend or the account service. code is the HTTP-like status (0 means
 * no network, 401 an auth failure, 403 a forbidden account); messageInfo is the backend's "H40xx"
 * code and message its text.
 */
public class ErrorInfo {
    private int code;
    private String message;
    private String messageInfo;

    public ErrorInfo() {
    }

    public ErrorInfo(int code, String message) {
        this(code, message, null);
    }

    public ErrorInfo(int code, String message, String messageInfo) {
        this.code = code;
        this.message = message;
        this.messageInfo = messageInfo;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public boolean isAuthFail() {
        return code == 401;
    }

    public boolean isForbidden() {
        return code == 403;
    }

    @Override
    public String toString() {
        return "ErrorInfo(code=" + code + ", messageInfo=" + messageInfo + ", message=" + message + ")";
    }
}
