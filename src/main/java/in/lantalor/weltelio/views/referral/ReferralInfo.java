package in.lantalor.weltelio.views.referral;

/**
 * The user's referral code, the link to share and the invitation message.
 */
public class ReferralInfo {
    private final String code;
    private final String url;
    private final String message;

    public ReferralInfo(String code, String url, String message) {
        this.code = code;
        this.url = url;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }
}
