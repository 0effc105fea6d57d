package in.lantalor.weltelio.views.navigation;

/**
 * Implemented by the home screen: the home menu, the header and the account switcher route the
 * user's taps through it.
 */
public interface LinkRouter {

    /** A pending account must be finished before the home header can show it. */
    void onCancel();

    /** Opens an in-app flow by its flow code (102 send money, 107 beneficiaries). */
    void routeUrl(String code, boolean fromLink);

    /** Opens a flow that starts outside the app's own screens (801 scan and pay). */
    void routeExternalUrl(String code, boolean fromLink);

    /** The collect (request money) item. */
    void setProgressVisible(boolean fromLink);

    /** The recharge and bill payment item. */
    void showMessage(boolean fromLink, String message);
}
