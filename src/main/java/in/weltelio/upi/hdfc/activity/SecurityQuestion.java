/*
 * Asks the server for a security-question list and hands the parsed reply back to the calling
 * activity as its result. onCreate copies the launch extras into a RequestParams and, if the
 * device is online, starts SecurityQuestionTask. The task shows a spinner in onPreExecute, builds,
 * encrypts and posts the request off the UI thread in buildRequest, and in onPostExecute removes
 * the spinner and turns the decrypted pipe-separated reply into result extras before finishing.
 * The progressBar and container fields are set in onPreExecute and read in onPostExecute, so those
 * two callbacks must run in that order.
 */
package in.weltelio.upi.hdfc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import in.weltelio.upi.hdfc.R;
import in.weltelio.upi.hdfc.utils.AesHexCipher;
import in.weltelio.upi.hdfc.utils.HttpClient2;
import in.weltelio.upi.hdfc.utils.RequestParams;
import in.weltelio.upi.hdfc.utils.UpiUtils;

import org.json.JSONObject;

public class SecurityQuestion extends Activity {

    /**
     * Created and added to container in onPreExecute, then removed in onPostExecute; both fields
     * are null until the task starts.
     */
    ProgressBar progressBar;
    RelativeLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_sdk_transparent);

        RequestParams params = new RequestParams();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Most extras go through nullToEmpty so the request never holds null fields; add9 and
        // add10 use orNa instead, so a missing value there is filled by a different helper.
        params.pspRefNo = UpiUtils.nullToEmpty(bundle.getString("pspRefNo"));
        params.encKey = UpiUtils.nullToEmpty(bundle.getString("enckey"));
        params.pspId = UpiUtils.nullToEmpty(bundle.getString("pspId"));
        // deviceId and simId are not read straight from the extras: the activity and the extra are
        // both passed to UpiUtils helpers, which pick the value to use.
        params.deviceId = UpiUtils.getDeviceIdOrFallback(this, bundle.getString("deviceId"));
        params.simId = UpiUtils.getSimSerialOrFallback(this, bundle.getString("simId"));
        params.add1 = UpiUtils.nullToEmpty(bundle.getString("add1"));
        params.add2 = UpiUtils.nullToEmpty(bundle.getString("add2"));
        params.add3 = UpiUtils.nullToEmpty(bundle.getString("add3"));
        params.add4 = UpiUtils.nullToEmpty(bundle.getString("add4"));
        params.add5 = UpiUtils.nullToEmpty(bundle.getString("add5"));
        params.add6 = UpiUtils.nullToEmpty(bundle.getString("add6"));
        params.add7 = UpiUtils.nullToEmpty(bundle.getString("add7"));
        params.add8 = UpiUtils.nullToEmpty(bundle.getString("add8"));
        params.add9 = UpiUtils.orNa(bundle.getString("add9"));
        params.add10 = UpiUtils.orNa(bundle.getString("add10"));

        // Only an online device starts the task; offline, a dialog is shown and no result is set
        // here.
        if (UpiUtils.isNetworkConnected(this)) {
            new SecurityQuestionTask().execute(params);
        } else {
            UpiUtils.showNoNetworkDialog(this, "Error");
        }
    }

    /**
     * Runs one request per launch: RequestParams in, decrypted reply string out, with no progress
     * updates.
     */
    public final class SecurityQuestionTask extends AsyncTask<RequestParams, Void, String> {

        @Override
        protected final String doInBackground(RequestParams... requestParams) {
            // Runs off the UI thread; the string it returns, empty on any failure, is what
            // onPostExecute parses.
            return buildRequest(requestParams);
        }

        @Override
        protected final void onPostExecute(String response) {
            super.onPostExecute(response);
            // The spinner is removed first, so it disappears on every path below, including the
            // exception path.
            container.removeView(progressBar);

            try {
                // A decrypted reply of MC06, in any letter case, is reported as status T with
                // RESULT_OK, not as a cancellation.
                if (response.equalsIgnoreCase("MC06")) {
                    Intent returnIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("status","T");
                    bundle.putString("statusDesc","TIMEOUT ERROR");
                    returnIntent.putExtras(bundle);
                    setResult(RESULT_OK, returnIntent);
                    finish();

                } else{

                /* *
                 * Contains Response Code [ 

            0-PspReqId|
            1-seqQuesList
            2-status|
            3-statusDesc|
            4-add1|
            5-add2|
            6-add3|
            7-add4|
            8-add5|
            9-add6|
            10-add7|
            11-add8|
            12-add9|
            13-add10

           */

                String[] responseArray = response.split("\\|", -1);
                Intent returnIntent = new Intent();
                Bundle b = new Bundle();
                // The split above uses limit -1 so trailing empty fields are kept; a reply of 13
                // pipes still gives 14 entries. A reply with fewer fields, such as the empty
                // string buildRequest returns on failure, which splits to one entry, throws at the
                // first missing index and lands in the catch.
                b.putString("refNo",responseArray[0]);
                b.putString("seqQuesList",responseArray[1]);
                b.putString("status",responseArray[2]);
                b.putString("statusDesc",responseArray[3]);
                b.putString("add1",responseArray[4]);
                b.putString("add2",responseArray[5]);
                b.putString("add3",responseArray[6]);
                b.putString("add4",responseArray[7]);
                b.putString("add5",responseArray[8]);
                b.putString("add6",responseArray[9]);
                b.putString("add7",responseArray[10]);
                b.putString("add8",responseArray[11]);
                b.putString("add9",responseArray[12]);
                b.putString("add10",responseArray[13]);
                returnIntent.putExtras(b);
                // Both data replies and timeouts return RESULT_OK; the caller must read status to
                // tell them apart.
                setResult(RESULT_OK,returnIntent);
                finish();

                }

                } catch(Exception e){
                // Catches short or unparsable replies as well as any other failure while building
                // the result.
                e.printStackTrace();
                UpiUtils.showDialogAndMaybeFinish(SecurityQuestion.this, "Please Try after sometime", "", true);
                finish();
            }

        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Looks up the layout's container with id relative and centres a 100 by 100 pixel
            // indeterminate spinner in it.
            container = (RelativeLayout) findViewById(R.id.relative);
            progressBar = new ProgressBar(getApplicationContext(), null,
                    android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    100, 100);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressBar.setLayoutParams(params);
            progressBar.setLayoutParams(
                    (RelativeLayout.LayoutParams) progressBar
                            .getLayoutParams());
            // Tints the spinner's animation with colorPrimary using SRC_IN, so only its opaque
            // pixels take the colour.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.colorPrimary),
                    PorterDuff.Mode.SRC_IN);
            container.addView(progressBar);
        }

        /**
         * Builds the plaintext, encrypts it, posts it as JSON and decrypts the reply; only
         * params[0] is used.
         */
        private String buildRequest(RequestParams... params) {

            String responseString;

            new AesHexCipher();

            StringBuilder encryptionRequest = new StringBuilder();
            // Plaintext is 12 fields joined by 11 pipes: pspId, pspRefNo, then add1 to add10 in
            // order.
            encryptionRequest = encryptionRequest.append(params[0].pspId).append("|").append(params[0].pspRefNo).append("|").
                    append(params[0].add1).append("|").append(params[0].add2).append("|").
                    append(params[0].add3).append("|").append(params[0].add4).append("|").
                    append(params[0].add5).append("|").append(params[0].add6).append("|").
                    append(params[0].add7).append("|").append(params[0].add8).append("|").
                    append(params[0].add9).append("|").append(params[0].add10);

            // The same encKey encrypts the request and decrypts the reply.
            String encryptedString = AesHexCipher.encryptToHex(encryptionRequest.toString(), params[0].encKey);

            try {
                // The body has two keys: requestMsg with the hex ciphertext, and pspId in clear.
                JSONObject obj = new JSONObject();
                obj.put("requestMsg", encryptedString);
                obj.put("pspId", params[0].pspId);
                String requestData = obj.toString();

                String url = UpiUtils.secretQuestionListUrl;
                HttpClient2 client = new HttpClient2();
                // The URL is fixed in UpiUtils.secretQuestionListUrl, and the method is passed as
                // the string POST.
                String responseqq = client.post(url, "POST", requestData);

                // Trimmed so that leading or trailing whitespace in the body is not handed to
                // decryptFromHex.
                responseString = responseqq.trim();
                String dec = AesHexCipher.decryptFromHex(responseString, params[0].encKey);
                responseString = dec;


            } catch (Exception e) {
                // Any failure in the JSON, network or decrypt step yields an empty string, which
                // onPostExecute cannot split into 14 fields and so reports through its catch
                // dialog.
                e.printStackTrace();
                responseString = "";
            }

            return responseString;
        }
    }
}
