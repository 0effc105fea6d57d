/*
 * Lets the user choose which SIM sends a registration SMS, then sends it from the chosen SIM. The
 * gateway number, message text and encryption key come from the arguments. loadSimInfo reads up to
 * two active subscriptions to label the SIM rows and record their subscription ids. Continue picks
 * the checked SIM and takes one of two paths. If dual-SIM use is possible, sendSmsOnSim sends
 * through that subscription; otherwise sendSms uses the default SMS manager. Both build a
 * pipe-joined string of device and SIM identifiers, encrypt it with AES under the supplied key,
 * Base64- and URL-encode it, and append it to the message after a space. The chosen slot index is
 * then stored in SessionManager.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.DeviceIdentity;
import in.lantalor.weltelio.views.upi.DeviceInfo;

import java.net.URLEncoder;
import java.util.List;

public class UpiSimSelectionFragment extends UpiBaseFragment implements View.OnClickListener {
    private Context context;
    private TextView operatorOneText;
    private TextView operatorTwoText;
    private CheckBox simOneCheckBox;
    private CheckBox simTwoCheckBox;
    /**
     * True only when DeviceInfo reports every SIM ready and the API level is 22 or higher, which
     * sendSmsOnSim needs.
     */
    private boolean dualSimAvailable;
    private DeviceInfo simHelper;
    String carrierOneName, carrierTwoName;
    String[] carrierOneParts, carrierTwoParts;
    /**
     * These fall back to 1 and 2 when a subscription cannot be read, so the send path always has a
     * value.
     */
    private int subscriptionIdOne;
    private int subscriptionIdTwo;

    /**
     * The deviceChange flag decides where the screen goes after a successful send on the per-SIM
     * path.
     */
    public static UpiSimSelectionFragment newInstance(String smsGateWayNo, String smsContent, String smsEncKey, boolean deviceChange) {
        final Bundle params = new Bundle();
        params.putSerializable("smsGateWayNo", smsGateWayNo);
        params.putSerializable("smsContent", smsContent);
        params.putSerializable("smsEncKey", smsEncKey);
        params.putSerializable("deviceChange", deviceChange);
        UpiSimSelectionFragment fragment = new UpiSimSelectionFragment();
        fragment.setArguments(params);
        return fragment;
    }

    @Override public void onAttach(Context context) {
        this.context = context;
        super.onAttach(this.context);
    }

    @Override public void onDetach() {
        context = null;
        super.onDetach();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upi_dua_sim, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView continueBtn = (TextView) view.findViewById(R.id.continue_btn);
        operatorOneText = (TextView) view.findViewById(R.id.operator_sim_one);
        operatorTwoText = (TextView) view.findViewById(R.id.operator_sim_two);
        simOneCheckBox = (CheckBox) view.findViewById(R.id.checkbox_sim_one);
        simTwoCheckBox = (CheckBox) view.findViewById(R.id.checkbox_sim_two);
        LinearLayout simOneLayout = (LinearLayout) view.findViewById(R.id.sim_one_layout);
        LinearLayout simTwoLayout = (LinearLayout) view.findViewById(R.id.sim_two_layout);

        simOneLayout.setOnClickListener(this);
        simTwoLayout.setOnClickListener(this);
        simOneCheckBox.setOnClickListener(this);
        simTwoCheckBox.setOnClickListener(this);

        final Bundle arguments= getArguments();
        loadSimInfo();

        // The host's progress area shows the SIM prompt text while this screen is up.
        getUpiHost().setProgressVisible(true, getString(R.string.select_a_sim));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 0 for the first SIM (or none chosen), 1 for the second
                int selectedSlot = 1;
                String smsGateWayNo = (String) arguments.getSerializable("smsGateWayNo");
                String smsContent = (String) arguments.getSerializable("smsContent");
                String smsEncKey = (String) arguments.getSerializable("smsEncKey");
                boolean deviceChange = (boolean) arguments.getSerializable("deviceChange");
                int subscriptionId;
                // The two boxes are kept mutually exclusive by onClick. With neither checked, SIM
                // one is used and slot 0 is stored.
                if (simOneCheckBox.isChecked()) {
                    subscriptionId = subscriptionIdOne;
                    selectedSlot = 0;
                } else if (simTwoCheckBox.isChecked()) {
                    subscriptionId = subscriptionIdTwo;
                } else {
                    subscriptionId = subscriptionIdOne;
                    selectedSlot = 0;
                }
                // On the single-SIM path the chosen subscription id is ignored, and the default
                // SMS manager sends the message.
                if (dualSimAvailable) {
                    sendSmsOnSim(smsGateWayNo, smsContent, smsEncKey, subscriptionId, deviceChange);
                } else {
                    sendSms(smsGateWayNo, smsContent, smsEncKey);
                }
                // The slot is stored after the send call returns. Both send methods catch their
                // own exceptions, so it is stored even when sending fails.
                SessionManager.getInstance(context).putInt("RJKG(&^qt3q3", selectedSlot);
            }
        });
    }

    /**
     * Subscription lookups run only on API 22 and above. Below that, both operator labels keep
     * their layout text and both ids stay 0.
     */
    private void loadSimInfo() {
        simHelper = DeviceInfo.getInstance(context);
        dualSimAvailable = simHelper.isAllSimReady() && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
        if(Build.VERSION.SDK_INT >= 22) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            List<SubscriptionInfo> activeSubscriptionInfoList = sm.getActiveSubscriptionInfoList();

            try {
                // Any failure, such as a null list or a missing index 0, drops to the catch and
                // uses placeholder values.
                carrierOneName = (String) activeSubscriptionInfoList.get(0).getCarrierName();
                carrierOneParts = carrierOneName.split("—");
                subscriptionIdOne = activeSubscriptionInfoList.get(0).getSubscriptionId();
            } catch (Exception e) {
                // The placeholder has the same dash-separated shape as a real carrier name, so the
                // split and label code below works unchanged. "No SIM—SIM1" shows as "No SIM".
                carrierOneName = "No SIM—SIM1";
                carrierOneParts = carrierOneName.split("—");
                subscriptionIdOne = 1;
            }

            try {
                carrierTwoName = (String) activeSubscriptionInfoList.get(1).getCarrierName();
                carrierTwoParts = carrierTwoName.split("—");
                subscriptionIdTwo = activeSubscriptionInfoList.get(1).getSubscriptionId();
            } catch (Exception e) {
                carrierTwoName = "No SIM—SIM2";
                carrierTwoParts = carrierTwoName.split("—");
                subscriptionIdTwo = 2;
            }

            // Only the text before the first dash is shown; a name with no dash is shown whole.
            operatorOneText.setText(carrierOneParts[0]);
            operatorTwoText.setText(carrierTwoParts[0]);
        }
    }

    /**
     * Sends through the default SIM, using identifiers from DeviceIdentity. clearForm runs only
     * after sendTextMessage returns; any exception is printed and the form is left as it was.
     */
    public void sendSms(String smsAddress,String message,String encKey) {
        try {
            SmsManager smsManager = SmsManager.getDefault();

            DeviceIdentity deviceIdentity = new DeviceIdentity().load(context);
            String deviceId = deviceIdentity.getDeviceId();
            String iccId = deviceIdentity.getIccId();

            // Field order is device id, ICC id, Android id, Wi-Fi MAC and Bluetooth address,
            // separated by "|". The per-SIM path builds the same layout.
            StringBuilder deviceDetails = new StringBuilder().append(deviceId).append("|").append(iccId).append("|").append(GeneralUtils.getAndroidId(context)).append("|").append(GeneralUtils.getWifiMacAddress(context)).append("|").append(GeneralUtils.getBluetoothAddress(context));
            // The key is the raw bytes of the string from the arguments, in the platform default
            // charset.
            byte[] encDeviceParams = GeneralUtils.encryptAes(deviceDetails.toString().getBytes(), encKey.getBytes());

            String base64DeviceParams = Base64.encodeToString(encDeviceParams, Base64.NO_WRAP);
            // NO_WRAP keeps the Base64 on one line, and URL-encoding then escapes any "+", "/" and
            // "=" it contains.
            String deviceParams = URLEncoder.encode(base64DeviceParams, "utf-8");
            StringBuilder finalSmsMessage = new StringBuilder().append(message).append(" ").append(deviceParams);

            smsManager.sendTextMessage(smsAddress, null, finalSmsMessage.toString(), null, null);
            getUpiHost().clearForm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the SMS manager bound to the given subscription, so the message goes out on that SIM.
     * The ICC id and slot come from that subscription's info.
     */
    @TargetApi(22) public void sendSmsOnSim(String smsAddress,String message,String encKey, int subscriptionId, boolean deviceChange) {
        try {
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            SubscriptionManager sm = SubscriptionManager.from(context);
            SubscriptionInfo subscriptionInfo = sm.getActiveSubscriptionInfo(subscriptionId);
            String iccId = subscriptionInfo.getIccId();
            int slotIndex = subscriptionInfo.getSimSlotIndex();

            String tempDeviceId = GeneralUtils.getDeviceIdentifier(context);
            // Slot 0 and slot 1 take their device ids from DeviceInfo. Any other slot keeps the
            // generic identifier fetched just above.
            if (slotIndex == 0) {
                tempDeviceId = simHelper.getDeviceId();
            } else if (slotIndex == 1) {
                tempDeviceId = simHelper.getDeviceId2();
            }

            // An empty ICC id from the subscription is replaced by
            // GeneralUtils.getSimSerialNumber2 before it goes into the payload.
            StringBuilder deviceDetails = new StringBuilder().append(tempDeviceId).append("|").append(TextUtils.isEmpty(iccId) ? GeneralUtils.getSimSerialNumber2(context) : iccId).append("|").append(GeneralUtils.getAndroidId(context)).append("|").append(GeneralUtils.getWifiMacAddress(context)).append("|").append(GeneralUtils.getBluetoothAddress(context));
            byte[] encDeviceParams = GeneralUtils.encryptAes(deviceDetails.toString().getBytes(), encKey.getBytes());

            String base64DeviceParams = Base64.encodeToString(encDeviceParams, Base64.NO_WRAP);
            String deviceParams = URLEncoder.encode(base64DeviceParams, "utf-8");
            StringBuilder finalSmsMessage = new StringBuilder().append(message).append(" ").append(deviceParams);

            smsManager.sendTextMessage(smsAddress, null, finalSmsMessage.toString(), null, null);
            // With deviceChange set, the screen goes back through the activity instead of clearing
            // the host form.
            if (deviceChange) {
                getActivity().onBackPressed();
            } else {
                getUpiHost().clearForm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the two SIM rows behave as a single choice. Clicking a row or its checkbox selects
     * that SIM and clears the other.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sim_one_layout:
            case R.id.checkbox_sim_one:
                // A CheckBox toggles itself before its click listener runs, so setting true here
                // keeps an already-checked box from being unchecked by a second tap.
                simOneCheckBox.setChecked(true);
                simTwoCheckBox.setChecked(false);
                break;
            case R.id.sim_two_layout:
            case R.id.checkbox_sim_two:
                simOneCheckBox.setChecked(false);
                simTwoCheckBox.setChecked(true);
                break;
        }
    }
}
