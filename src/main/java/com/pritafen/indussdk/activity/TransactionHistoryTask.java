/*
 * Fetches transaction history for a TransactionHistory screen on a worker thread and delivers the
 * decrypted reply as that screen's activity result. onPreExecute adds a centered spinner and
 * stores it and the layout in the activity's own fields. sendHistoryRequest builds a 21-field pipe
 * string, encrypts it with the request's key, posts it as JSON to AppUtils.txnHistoryUrl and
 * decrypts the answer. handleHistoryResult removes the spinner, maps the reply to extras and
 * finishes the activity. Every path ends in setResult with RESULT_OK, so callers read the outcome
 * from the "status" extra.
 */
package com.pritafen.indussdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pritafen.indussdk.R;
import com.pritafen.indussdk.utils.ApiClient;
import com.pritafen.indussdk.utils.AppUtils;
import com.pritafen.indussdk.utils.CryptoHelper;
import com.pritafen.indussdk.utils.PaymentRequest;

import org.json.JSONObject;

public class TransactionHistoryTask extends AsyncTask {
    final TransactionHistory historyActivity;

    public TransactionHistoryTask(TransactionHistory activityLocal) {
        this.historyActivity = activityLocal;
    }

    /**
     * Returns "" if building the JSON, posting or decrypting throws; handleHistoryResult then
     * reports status "F", since "" is not "MC06" and splits into a single part.
     */
    protected String sendHistoryRequest(PaymentRequest... args) {
        String encryptedResponse = "";
        CryptoHelper cryptoHelper = new CryptoHelper();

        StringBuilder builder = new StringBuilder();
        PaymentRequest request = args[0];
        // The field order here is its own: status description sits between address1 and address2,
        // and the ten add values close the string after 20 pipes in total.
        builder.append(request.getPspId()).append("|");
        builder.append(request.getTrnRefNo()).append("|");
        builder.append(request.getTargetDate()).append("|");
        builder.append(request.getStatus()).append("|");
        builder.append(request.getRegDate()).append("|");
        builder.append(request.getRegRefId()).append("|");
        builder.append(request.getMobileNo()).append("|");
        builder.append(request.getAddress1()).append("|");
        builder.append(request.getStatusDesc()).append("|");
        builder.append(request.getAddress2()).append("|");
        builder.append(request.getAddress3()).append("|");
        builder.append(request.getAdd1()).append("|");
        builder.append(request.getAdd2()).append("|");
        builder.append(request.getAdd3()).append("|");
        builder.append(request.getAdd4()).append("|");
        builder.append(request.getAdd5()).append("|");
        builder.append(request.getAdd6()).append("|");
        builder.append(request.getAdd7()).append("|");
        builder.append(request.getAdd8()).append("|");
        builder.append(request.getAdd9()).append("|");
        builder.append(request.getAdd10());
        String encryptedData = cryptoHelper.encrypt(builder.toString(), request.getEncKey());

        try {
            // The body carries the encrypted text under requestMsg and the PSP id unencrypted
            // under PSPId.
            JSONObject obj = new JSONObject();
            obj.put("requestMsg", encryptedData);
            obj.put("PSPId", request.getPspId());
            ApiClient client = new ApiClient(historyActivity);
            // Trimmed before decrypting so a trailing newline in the HTTP body does not become
            // part of the ciphertext.
            String finalData = client.sendRequest(AppUtils.txnHistoryUrl, "POST", obj.toString()).trim();
            encryptedResponse = cryptoHelper.decrypt(finalData, request.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedResponse;
    }

    /**
     * Removal comes first, so the spinner disappears even when parsing fails.
     */
    protected void handleHistoryResult(String response) {
        super.onPostExecute(response);
        historyActivity.layout.removeView(historyActivity.progressBar);

        try {
                // A case-insensitive "MC06" reply is mapped to a timeout result with no other
                // extras; a null response throws here and falls into the catch.
                if (response.equalsIgnoreCase("MC06")) {
                    Intent returnIntent = new Intent();
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("status", "MC06");
                    returnBundle.putString("statusDesc", "TIMEOUT ERROR");
                    returnIntent.putExtras(returnBundle);
                    historyActivity.setResult(Activity.RESULT_OK, returnIntent);
                    historyActivity.finish();

                } else {

                    // Needs at least 14 parts, or an index read throws into the catch. The -1
                    // limit keeps empty trailing add values, so a reply whose ten add fields are
                    // all empty still has 14 parts.
                    String[] parts = response.split("\\|", -1);
                    Intent returnIntent = new Intent();
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("regRefId", parts[0]);

                    returnBundle.putString("status", parts[1]);
                    returnBundle.putString("statusDesc", parts[2]);

                    // The history list arrives as one field and is passed on unparsed as the
                    // string extra txnHistArray; a "|" inside it would shift every later add value
                    // by one position.
                    returnBundle.putString("txnHistArray", parts[3]);
                    returnBundle.putString("add1", parts[4]);
                    returnBundle.putString("add2", parts[5]);
                    returnBundle.putString("add3", parts[6]);
                    returnBundle.putString("add4", parts[7]);
                    returnBundle.putString("add5", parts[8]);
                    returnBundle.putString("add6", parts[9]);
                    returnBundle.putString("add7", parts[10]);
                    returnBundle.putString("add8", parts[11]);
                    returnBundle.putString("add9", parts[12]);
                    returnBundle.putString("add10", parts[13]);

                    returnIntent.putExtras(returnBundle);

                    // RESULT_OK here matches the timeout and catch paths; only the "status" extra
                    // differs.
                    historyActivity.setResult(Activity.RESULT_OK, returnIntent);
                    historyActivity.finish();

                }
        } catch (Exception e) {
            e.printStackTrace();
            Intent returnIntent = new Intent();
            Bundle returnBundle = new Bundle();

            returnBundle.putString("status", "F");
            returnBundle.putString("statusDesc", "Something went wrong");

            returnIntent.putExtras(returnBundle);
            historyActivity.setResult(Activity.RESULT_OK, returnIntent);

            historyActivity.finish();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendHistoryRequest((PaymentRequest) params[0]);

    }

    @Override
    protected void onPostExecute(Object o) {
        handleHistoryResult((String) o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        historyActivity.layout = historyActivity.findViewById(R.id.relative);
        // Stored on the activity rather than on this task, so handleHistoryResult finds the same
        // instance through historyActivity.
        historyActivity.progressBar = new ProgressBar(historyActivity.getApplicationContext(), null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        historyActivity.progressBar.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) historyActivity.progressBar.getLayoutParams();
        historyActivity.progressBar.setLayoutParams(params1);
        historyActivity.progressBar.getIndeterminateDrawable().setColorFilter(
                historyActivity.getResources().getColor(R.color.color_progressbar),
                PorterDuff.Mode.SRC_IN);
        historyActivity.layout.addView(historyActivity.progressBar);
    }
}
