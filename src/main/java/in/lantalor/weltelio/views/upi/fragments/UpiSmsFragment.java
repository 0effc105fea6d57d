/*
 * Device verification screen that either sends an SMS itself or asks the host to confirm first,
 * depending on a flag computed before the view is inflated. newInstance stores the gateway number,
 * message text and key in the arguments, and the click handler reads them back. The SMS body is
 * the given text, a space, then the URL-encoded Base64 of the AES-encrypted, pipe-joined device
 * identifiers. After a send, the host's clearForm is called. It relies on the context from
 * onAttach and on a host captured by UpiBaseFragment.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.DeviceIdentity;
import in.lantalor.weltelio.views.upi.DeviceInfo;

import java.net.URLEncoder;

public class UpiSmsFragment extends UpiBaseFragment {

    /**
     * Set by checkSmsSupport during onCreateView; the verify click reads it to choose between
     * sending now and asking the host.
     */
    private boolean smsSupported;

    private Context context;

    public static UpiSmsFragment newInstance(String gatewayNo, String smsTxt, String key) {
        Bundle args = new Bundle();
        args.putSerializable("smsGateWayNo", gatewayNo);
        args.putSerializable("smsContent", smsTxt);
        args.putSerializable("smsEncKey", key);
        UpiSmsFragment fragment = new UpiSmsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public UpiSmsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }


    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //set loading as false and check if sms is supported or not
        getUpiHost().setProgressVisible(false, "");
        // Runs before inflation, so the flag is ready before any click can read it.
        checkSmsSupport();
        return inflater.inflate(R.layout.fragment_upi_sms, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Held as final so the click listener can read the three strings when the button is
        // tapped, not when the view is built.
        final Bundle args = getArguments();
        TextView verifyDevice = (TextView) view.findViewById(R.id.verify_device);
        verifyDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String smsGateWayNo = (String) args.getSerializable("smsGateWayNo");
                String smsContent = (String) args.getSerializable("smsContent");
                String smsEncKey = (String) args.getSerializable("smsEncKey");
                // When the flag is false, a 0 is stored under a fixed session key and the SMS goes
                // out at once. Otherwise the host's showConfirmDialog gets the same three values
                // and false.
                if (!smsSupported) {
                    SessionManager.getInstance(context).putInt("RJKG(&^qt3q3", 0);
                    sendVerificationSms(smsGateWayNo, smsContent, smsEncKey);
                } else {
                    getUpiHost().showConfirmDialog(smsGateWayNo, smsContent, smsEncKey, false);
                }
            }
        });

    }

    private void checkSmsSupport() {
        // Both conditions must hold: every SIM reports ready and the API level is at least 22. For
        // example, API 21 with ready SIMs gives false.
        smsSupported = DeviceInfo.getInstance(context).isAllSimReady() && Build.VERSION.SDK_INT > 21;
    }

    public void sendVerificationSms(String gatewayNo, String smsPayload, String encKey) {
        try {
            DeviceIdentity device = new DeviceIdentity().load(context);
            //for DeviceId etc.
            StringBuilder builder = new StringBuilder();
            // Five values in the fixed order deviceId|iccId|androidId|wifiMac|bluetooth, joined by
            // four "|" separators.
            builder.append(device.getDeviceId());
            builder.append("|");
            builder.append(device.getIccId());
            builder.append("|");
            builder.append(GeneralUtils.getAndroidId(context));
            builder.append("|");
            builder.append(GeneralUtils.getWifiMacAddress(context));
            builder.append("|");
            builder.append(GeneralUtils.getBluetoothAddress(context));

            // The key is the raw bytes of the key string, so a different key string gives a
            // different ciphertext for the same identifiers.
            byte[] cipher = GeneralUtils.encryptAes(builder.toString().getBytes(), encKey.getBytes());
            // NO_WRAP keeps the Base64 text on one line, so no line breaks end up in the SMS body.
            String base64 = Base64.encodeToString(cipher, Base64.NO_WRAP);
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append(smsPayload);
            msgBuilder.append(" ");
            // URL-encoding turns the Base64 characters "+", "/" and "=" into percent escapes, for
            // example "=" becomes "%3D".
            String str = URLEncoder.encode(base64, "utf-8");
            msgBuilder.append(str);
            SmsManager man = SmsManager.getDefault();
            // The sent and delivery intents are null, so no send or delivery status comes back to
            // this screen.
            man.sendTextMessage(gatewayNo, null, msgBuilder.toString(), null, null);
            // Reached only if every step above succeeded; any exception skips clearing the form.
            getUpiHost().clearForm();
        } catch (Exception e) {
        }
    }

}
