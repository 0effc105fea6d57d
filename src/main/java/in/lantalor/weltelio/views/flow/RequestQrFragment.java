/*
 * Shows a payment request as a QR code inside RequestActivity, with a five-minute expiry
 * countdown. The host must call setRequest before the view is created, because bindViews reads the
 * request at once and then asks the activity to look up the QR data for it. The success callback
 * copies fields from the server's data object into the same TransactionRecord, draws either a UPI
 * pay link or the server's own code, and starts the timer. On its ticks, the timer also asks the
 * activity to check the transaction status about every ten seconds. The context field, set on
 * attach and cleared on detach, lets callbacks skip view updates once the fragment has left its
 * activity.
 */
package in.lantalor.weltelio.views.flow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pnikosis.materialishprogress.ProgressWheel;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestQrFragment extends Fragment {
    ImageView qrImage;
    RelativeLayout sendRequestLayout;
    LinearLayout timeoutLayout;
    ImageButton closeButton;
    TextView estText;
    TextView checkStatusText;
    TextView requestTipText;
    TextView regenerateText;
    TextView orText;
    TextView alphaCodeText;
    ProgressWheel progressWheel;
    private TransactionRecord request;
    /**
     * Assigned each time a code is shown. cancelTimer stops the latest one.
     */
    CountDownTimer expiryTimer;
    /**
     * Cached in onAttach and cleared in onDetach. Callbacks read it to tell whether the fragment
     * is still attached.
     */
    private Context context;

    public RequestQrFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_request_qr_generate, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Casts the host to RequestActivity to hide its toolbar, so this fragment must be hosted by
     * that activity.
     */
    @SuppressLint("StringFormatMatches")
    private void bindViews(View rootView) {
        ((RequestActivity) getActivity()).toolbar.setVisibility(View.GONE);

        qrImage = (ImageView) rootView.findViewById(R.id.qr_code);
        sendRequestLayout = (RelativeLayout) rootView.findViewById(R.id.send_request_layout);
        timeoutLayout = (LinearLayout) rootView.findViewById(R.id.timeout_placeholder_layout);
        regenerateText = (TextView) rootView.findViewById(R.id.qr_regenerate);
        closeButton = (ImageButton) rootView.findViewById(R.id.close);
        alphaCodeText = (TextView) rootView.findViewById(R.id.alpha_code);
        estText = (TextView) rootView.findViewById(R.id.text_est);
        checkStatusText = (TextView)rootView.findViewById(R.id.check_status);
        requestTipText = (TextView)rootView.findViewById(R.id.request_tip_message);
        orText = (TextView)rootView.findViewById(R.id.or_text);
        progressWheel = (ProgressWheel)rootView.findViewById(R.id.qr_fetch_progress);
        // request must already be set through setRequest, or this line throws.
        requestTipText.setText(getString(R.string.request_contact_tip_message,
                request.getRecordId()));
        requestQrFromServer();
        updateContactVisibility();
        setupClickListeners();
    }

    /**
     * A session flag, read by key, decides whether the send-to-contacts area and the "or"
     * separator are shown.
     */
    private void updateContactVisibility() {
        /*Hide the contact area when the session flag is set,
        * else show it*/
        if (SessionManager.getInstance(context).getBoolean("pkcwcnonve")){
            sendRequestLayout.setVisibility(View.GONE);
            orText.setVisibility(View.GONE);
        }else {
            sendRequestLayout.setVisibility(View.VISIBLE);
            orText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on first display and again from the regenerate link. Each success overwrites the
     * request fields and starts a new expiry timer.
     */
    private void requestQrFromServer() {
        ((RequestActivity) getActivity()).lookupVirtualAddress(request, new RequestActivity.QueryListener() {
            @Override
            public void onStart() {
                // The double negative reads as context != null && isAdded(), so the spinner only
                // appears while attached.
                if (!(context == null || !isAdded())) {
                    progressWheel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(String status) {
                if (isAdded()) {
                    progressWheel.setVisibility(View.GONE);
                    // Hides the expired placeholder when a regenerated code arrives.
                    if (timeoutLayout.getVisibility() == View.VISIBLE){
                        timeoutLayout.setVisibility(View.GONE);
                    }
                }
                        // A parse error is printed and leaves the previous QR image, code text and
                        // timer as they were.
                        try {
                            JSONObject qrJson = new JSONObject(status).getJSONObject("data");
                            // Server fields go into the request setters exactly as written here,
                            // e.g. amount into setRecordId and qr_code into setPayerName. Later
                            // lines read them back through the matching getters: getPayerName for
                            // the fallback code and getPayerAccount for the text code.
                            request.setRecordId(qrJson.optInt("amount"));
                            request.setPayerName(qrJson.optString("qr_code"));
                            request.setPayerAccount(qrJson.optString("code"));
                            request.setRecipientName(request.getRecipientName());
                            request.setDate(qrJson.optString("transaction_id"));
                            request.setPayeeAccount(qrJson.optString("expiry_time"));
                            request.setPayeeDisplayName(qrJson.optString("id"));
                            String qrCode = request.getPayerName();
                            alphaCodeText.setText(request.getPayerAccount());

                            BankAccount account = BankUtils.getDefaultAccount(context);
                            if (account != null && account.isVpaAvailable()){

                                String qrGenerateString = "";
                                String description = "Paylane";
                                // optString yields an empty string for a missing key and the text
                                // null for a JSON null, so both cases keep the Paylane default.
                                if (!(TextUtils.isEmpty(qrJson.optString("description")) ||
                                        TextUtils.equals("null",qrJson.optString("description"))))
                                {
                                    description = qrJson.optString("description");
                                }

                                // pa and pn come from the default account, ti and tr from the
                                // server's transaction_id and id, and tn is the note. am is read
                                // with optInt, so it is always a whole number.
                                qrGenerateString = "upi://pay?pa="+account.getVirtualAddress()+"&pn="+
                                        account.getBankRegName()+"&mc=12345"+"&ti="+qrJson.optString("transaction_id")+
                                        "&tr="+qrJson.optString("id")+"&tn="+description+"&am="+qrJson.optInt("amount")+
                                        "&cu=INR"+"&appid="+"YOUR_APP_ID"+"&appname="+"Paylane";

                                renderQr(qrGenerateString);
                            }else {
                                renderQr(qrCode);
                            }

                            startExpiryTimer();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

            @Override
            public void onFailure(String status) {
                // Errors are shown only while attached, because the dialog needs the activity.
                if (!(context == null || !isAdded())) {
                    progressWheel.setVisibility(View.GONE);
                    CoreUtils.showErrorDialog(getActivity(), status);
                }
            }

        });
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    private void setupClickListeners(){
        checkStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing true marks this tapped check, unlike the timer's periodic checks, which
                // pass false.
                EventLogger.getInstance(getActivity()).logEvent("request_tap_check_status");
                ((RequestActivity) getActivity()).checkTransactionStatus(request, true);
            }
        });

        regenerateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches a fresh code for the same request. The success path then starts another
                // expiry timer.
                requestQrFromServer();
            }
        });

        sendRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.getInstance(getActivity()).logEvent("request_tap_send_friends");
                ((RequestActivity) getActivity()).showContactDetails(request);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through the activity's back handling rather than removing this
                // fragment directly.
                getActivity().onBackPressed();
            }
        });
    }

    private void startExpiryTimer() {
         // Runs for 300000 ms (five minutes) and ticks every 1000 ms.
         expiryTimer = new CountDownTimer(300000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into whole minutes and leftover seconds, e.g. 125000
                // ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "Expires in 2: 5 sec".
                estText.setText("" + String.format("Expires in %d: %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                // Polls when the leftover seconds are a multiple of ten, e.g. at 2:10, 2:00 and
                // 1:50, so status is checked roughly every ten seconds. The context test skips the
                // poll once detached.
                if ((TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))) % 10 == 0 ){
                    if (context != null && context instanceof RequestActivity){
                        ((RequestActivity) getActivity()).checkTransactionStatus(request, false);
                    }
                }
            }

            public void onFinish() {
                // Reveals the placeholder holding the regenerate link and replaces the countdown
                // text.
                timeoutLayout.setVisibility(View.VISIBLE);
                estText.setText("Expired!");
            }
        }.start();
    }

    /**
     * Does nothing if no code has been shown yet, since no timer exists then.
     */
    public void cancelTimer(){
        if (expiryTimer != null)
            expiryTimer.cancel();
    }

    public void setRequest(TransactionRecord request) {
        this.request = request;
    }

    /**
     * Encodes the string as a 300 by 300 QR matrix and copies it row by row into an ARGB pixel
     * array. Column x of row y lands at index y * width + x, e.g. x 5, y 2 in a 300-wide matrix is
     * index 605. Width and height are read back from the BitMatrix rather than assumed. A
     * WriterException is printed and the previous image stays.
     */
    public void renderQr(String qrString) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(qrString, BarcodeFormat.QR_CODE, 300, 300);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
            qrImage.setImageBitmap(bmp);
            if (context != null)
                EventLogger.getInstance(context).logEvent("request_show_QR");
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
