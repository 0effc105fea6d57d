/*
 * Drives a call-based phone authentication step of registration. Attaching stores the context and
 * styles the activity; creating the view prepares the auth client, reads the re-verification flag,
 * starts the ripple and, 300 ms later, requests an auth transaction id in the background. A
 * successful reply stores the cpid and transaction id and asks for phone-state and location
 * permissions. Once all are granted, both ids go to the auth client, whose status callback either
 * passes the result to the host's store or marks a failure. Detaching clears the stored context,
 * which the later callbacks check before acting.
 */
package in.lantalor.weltelio.views.registration.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.authsdk.client.RequestSender;
import com.app.device.AppContext;
import com.f.callmonitor.StatusListener;

import in.weltelio.R;
import in.lantalor.weltelio.ErrorMessages;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.SecureApiClient;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.widgets.CircularWeltelioTextView;
import in.lantalor.weltelio.views.widgets.RippleAnimationLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AuthCallFragment extends BaseRegistrationFragment {
    /**
     * cpId and authTxnId start empty and are filled only from a successful transaction-id reply;
     * the permission callback starts verification only when both are non-empty.
     */
    private String authMode = "2", cpId = "", authTxnId = "";
    private CircularWeltelioTextView timerView;
    private RequestSender authClient;
    private Context context;
    private RippleAnimationLayout rippleLayout;
    /**
     * Read from the is_reverified argument and passed along with every auth outcome, success or
     * failure alike.
     */
    private boolean reverified = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_auth_call, container, false);

        // Uses the context stored by onAttach, which the fragment lifecycle runs before
        // onCreateView.
        initAuthClient();

        Bundle bundle = getArguments();
        if (bundle != null) {
            reverified = bundle.getBoolean("is_reverified", false);
        }

        configureScreen();

        timerView = (CircularWeltelioTextView) root.findViewById(R.id.verify_timer);
        rippleLayout = (RippleAnimationLayout) root.findViewById(R.id.ripple_layout);
        setRippleAnimating(true);

        scheduleAuthentication();

        return root;
    }

    private void scheduleAuthentication() {
        /* Generate Auth Txn Id */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When the delay ends the user may have moved on or the fragment may be detached
                // (context null), so authentication starts only if this fragment is still the
                // activity's current one and still added.
                if (context != null && context instanceof RegistrationActivity
                        && ((RegistrationActivity) context).getCurrentFragment() instanceof AuthCallFragment
                        && isAdded()) {
                    startAuthentication();
                }
            }
        }, 300);
    }

    private void initAuthClient() {
        AppContext appContext = AppContext.getInstance();
        appContext.setContext(context);
        authClient = new RequestSender();
    }

    private String[] requiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        String[] toRequest = permissions.toArray(new String[permissions.size()]);
        return toRequest;
    }

    /**
     * Skipped silently when detached, since requesting permissions needs an attached fragment.
     */
    public void askPermissions(String[] permissions, int requestCode) {
        if (context != null && this.isAdded()) {
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive after the user has left this screen fall through to the default
        // handling and do not start verification.
        if (context != null && context instanceof RegistrationActivity
                && ((RegistrationActivity) context).getCurrentFragment() instanceof AuthCallFragment) {
            switch (requestCode) {
                // 899 is the request code for both the first permission request and the repeat
                // request after status J308, so either path resumes verification here.
                case 899:
                    if (allGranted(grantResults)) {
                        if (!TextUtils.isEmpty(cpId) && !TextUtils.isEmpty(authTxnId)) {
                            startVerification(cpId, authTxnId);
                        }
                    } else {
                        CoreUtils.showErrorDialog(context, getString(R.string.unable_to_initiate_authentication));
                    }
                    return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns true unless some entry is denied, so an empty array counts as granted.
     */
    private boolean allGranted(int[] grantResults) {
        boolean result = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                result = false;
            }
        }

        return result;
    }

    private void startVerification(String cp_id, String txn_id) {
        if (authClient != null) {
            authClient.send(cp_id, txn_id, new StatusListener() {
                @Override
                public void onStatus(final String status, String detail) {
                    // J308 re-asks only for phone state, and only on API 22 and above; on older
                    // releases nothing further happens for this status.
                    if (status.equalsIgnoreCase("J308")) {

                        if (Build.VERSION.SDK_INT >= 22) {
                            askPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 899);
                        }

                    } else if (!status.isEmpty() && !status.equalsIgnoreCase("J105") &&
                            !status.equalsIgnoreCase("J108") && !status.equalsIgnoreCase("") &&
                            !status.contains("J301") && !status.equalsIgnoreCase("J302") &&
                            !status.equalsIgnoreCase("J303") && !status.equalsIgnoreCase("J307") &&
                            !status.equalsIgnoreCase("J205")) {
                        // Any non-empty status outside the listed codes goes to the host's store;
                        // because of contains(), a status with J301 anywhere in it is excluded as
                        // well. The listed codes and an empty status take the failure path below.
                        host.getStore().handleAuthResponse(status, detail, reverified);
                    } else {
                        Log.d("WELTELIO", "Auth Exception, ERROR CODE =>" + status);
                        host.setMessageFlag("failure", reverified);
                    }
                }
            });
        }
    }

    public void setRippleAnimating(boolean shouldAnimate) {
        if (rippleLayout != null) {
            if (shouldAnimate) {
                rippleLayout.startRipple();
            } else {
                rippleLayout.stopRipple();
            }
        }
    }

    @Override
    public void onAttach(Context ctx) {
        // The support library's onAttach(Context) reaches the base class's onAttach(Activity),
        // which sets host, so this super call is what gives the auth callback its host.
        super.onAttach(ctx);
        this.context = ctx;

        applyStatusBarColor();
        styleActivity(context);

        setBackButtonEnabled();
    }

    @Override
    public void onDetach() {
        // With the context cleared, the delayed start, the permission callback and the background
        // result handler all stop early after detachment.
        this.context = null;
        super.onDetach();
    }


    private void setBackButtonEnabled() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).setBackEnabled(true);
        }
    }

    private void configureScreen() {
        if (context instanceof RegistrationActivity) {
            ((RegistrationActivity) context).setHeaderHidden(true);
            ((RegistrationActivity) context).setIndicatorHidden(true);
        }
    }

    private void applyStatusBarColor() {
        Activity activity = getActivity();
        if (activity != null) {
            // setStatusBarColor exists only from Lollipop, and the bar-background flag must be set
            // and the translucent flag cleared for the colour to show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(activity.getResources().getColor(R.color.reg_screen_statusbar_one));
            }
        }
    }

    private void styleActivity(Context context) {
        if (context instanceof RegistrationActivity && isAdded()) {
            ((RegistrationActivity) context).configureActionBar(false, false, false, false);
            ((RegistrationActivity) context).setToolbarColor(R.color.reg_screen_one_bg);
            ((RegistrationActivity) context).applyBackground();
        }
    }

    public void startAuthentication() {
        // The network call runs in doInBackground, and the exception field carries any
        // ApiException to onPostExecute on the main thread.
        new AsyncTask() {
            ApiException exception;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadAuthTxnId((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object object) {
                handleResult((String) object);
            }

            @Override
            protected void onPreExecute() {
                // Only warns; the background call still runs afterwards.
                if (!SecureApiClient.isNetworkAvailable(context)) {
                    CoreUtils.showErrorDialog(context, context.getResources().getString(R.string.no_internet_message));
                }
            }

            protected String loadAuthTxnId(Void... objects) {
                String response = null;
                try {
                    response = UserApi.generateAuthTxnId(context);
                } catch (ApiException e) {
                    this.exception = e;
                }
                return response;
            }

            protected void handleResult(String result) {
                // The fragment may have been detached while the request was in flight.
                if (context == null) {
                    return;
                }
                if (exception == null) {
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing status counts as failure, so the server's message, or a
                            // generic server error when none is given, is shown.
                            String status = jsonObject.optString("status", "failure");

                            if ("failure".equals(status)) {

                                String errorMsg = jsonObject.optString("message", ErrorMessages.serverErrorMessage);
                                CoreUtils.showErrorDialog(context, errorMsg);
                            } else {
                                cpId = jsonObject.optString("cpid", "");
                                authTxnId = jsonObject.optString("auth_txn_id", "");

                                // Both ids are stored before asking, so onRequestPermissionsResult
                                // has them when the grant arrives.
                                askPermissions(requiredPermissions(), 899);
                            }

                        } catch (JSONException e) {
                            // A malformed reply is only logged and shows no dialog; a null result
                            // with no exception likewise shows nothing.
                            e.printStackTrace();
                        }
                    }
                } else {

                    switch (exception.getErrorCode()) {
                        case 1: // no network
                            CoreUtils.showErrorDialog(context, context.getResources().getString(R.string.no_internet_message));
                            break;
                        case 2: // request timed out
                            CoreUtils.showErrorDialog(context, ErrorMessages.serverTimedOutMessage);
                            break;
                        // Any other error code shows the exception's own message.
                        default:
                            CoreUtils.showErrorDialog(context, exception.getErrorMessage());
                            break;
                    }
                }
            }

        }.execute(new Void[0]);
    }
}
