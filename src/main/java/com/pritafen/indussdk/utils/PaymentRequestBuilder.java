package com.pritafen.indussdk.utils;

import android.content.Context;

import org.json.JSONObject;

/**
 * Each request joins its fields with '|', encrypts them with the request's key and posts them
 * together with the PSP id. The reply is decrypted with the same key; any failure gives "".
 */
public class PaymentRequestBuilder {
    //vpa
    public static String postPrimaryRequest(PaymentRequest paymentRequest, Context mContext) {
        // Stays "" unless both the send and the decrypt succeed.
        String response = "";
        CryptoHelper cryptoHelper = new CryptoHelper();

        // Fields are separated only by their position between '|' characters. A value that itself
        // contains '|' shifts every later field by one. A null getter result is joined as the four
        // characters "null" by Java string concatenation, not as an empty field. This request
        // carries 22 fields joined by 21 separators, with no trailing '|'.
        String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|" + paymentRequest.getUserId() + "|"
                + paymentRequest.getVirtualAddress() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam3() + "|"
                + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam5() + "|"
                + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|"
                + paymentRequest.getAddInfo10();

        // Encryption runs before the try block. An exception thrown here reaches the caller
        // instead of turning into "".
        String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());
        try {
        String query_url = AppUtils.checkVirtualAddressUrl;
        JSONObject jsonObject = new JSONObject();
        // Only this method and postStatusQuery trim the ciphertext before putting it into the
        // JSON.
        jsonObject.put("requestMsg", ejsonEncrypted.trim());
        jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            // The reply is trimmed before decryption. A null reply throws at trim(), which the
            // catch below turns into "".
            response = apiClient.sendRequest(query_url, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public static String postBalanceQuery(PaymentRequest paymentRequest, Context mContext) {

        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // Field order differs from postPrimaryRequest, for example DeviceParam4 comes right
            // after DeviceParam2 here. Four device values are read from AppUtils at send time,
            // after DeviceParam8 and before AddInfo1. This request has 26 fields and no trailing
            // '|'.
            String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|" + paymentRequest.getTxnId() + "|"
                    + paymentRequest.getStatusRef() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam4() + "|"
                    + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8()
                    + "|" + AppUtils.getSimIccId(mContext) + "|" + AppUtils.getAndroidId(mContext)
                    + "|" + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|" + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3()
                    + "|" + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9()+ "|" + paymentRequest.getAddInfo10();

            // Unlike in postPrimaryRequest, this call sits inside the try, so an encryption
            // failure also returns "".
            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(AppUtils.pspTransactionStatusUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public static String postTransactionQuery(PaymentRequest paymentRequest, Context mContext) {

        String response = "";
        try {


            CryptoHelper cryptoHelper = new CryptoHelper();
            // Layout: PspId, ClientId, PayerAddress, three DisputeParams, eight DeviceParams, then
            // AddInfo1 to AddInfo10. That makes 24 fields with no trailing '|'.
            String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|" + paymentRequest.getPayerAddress() + "|"
                    + paymentRequest.getDisputeParam1() + "|" + paymentRequest.getDisputeParam2() + "|" + paymentRequest.getDisputeParam3() + "|"
                    + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam1() + "|"
                    + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam3() + "|"
                    + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|" + paymentRequest.getAddInfo1()
                    + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|" + paymentRequest.getAddInfo4() + "|"
                    + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9()+ "|" + paymentRequest.getAddInfo10();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());


            JSONObject jsonObject = new JSONObject();
            // PSPId is put before requestMsg here, but JSONObject members are keyed by name, so
            // the order of the put calls does not fix their order on the wire.
            jsonObject.put("PSPId", paymentRequest.getPspId());
            jsonObject.put("requestMsg", ejsonEncrypted);
            ApiClient com = new ApiClient(mContext);
            // sendRequest's result is already a String, so the extra toString() changes nothing. A
            // null reply still throws and yields "".
            response = com.sendRequest(AppUtils.pspRaiseDisputesUrl, "POST", jsonObject.toString()).toString().trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;

    }
    //deregister
    public static String postStatusQuery(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        CryptoHelper cryptoHelper = new CryptoHelper();

        // The four AppUtils device values come before RegistrationRef and DeregisterReason here.
        // In postConfirmRequest they follow DeviceParam8 with no field between.
        String jEplain = paymentRequest.getPspId() + "|"
                + paymentRequest.getClientId() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam3() + "|"
                + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam5() + "|"
                + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|" + AppUtils.getAndroidId(mContext)  + "|" + AppUtils.getSimIccId(mContext) + "|"
                + paymentRequest.getRegistrationRef() + "|"
                + paymentRequest.getDeregisterReason() + "|" + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3()
                + "|" + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9()+ "|" + paymentRequest.getAddInfo10();

        // As in postPrimaryRequest, this runs outside the try, so an encryption exception
        // propagates to the caller.
        String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());
        try {
            String query_url = AppUtils.deregisterUserUrl;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted.trim());
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(query_url, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postPaymentRequest(PaymentRequest paymentRequest, Context mContext) {

        String response = "";
        try {
        CryptoHelper cryptoHelper = new CryptoHelper();

        // The 33 values end with a '|' after AddInfo10, which makes the last field empty. Whether
        // a body ends with '|' varies from method to method, so keep each method's ending as it
        // is. PayParam10 sits after DeviceParam8, not after PayParam9.
        String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|"
                    + paymentRequest.getPayParam1() + "|" + paymentRequest.getPayParam2() + "|"
                   + paymentRequest.getPayParam3() + "|" + paymentRequest.getPayParam4() + "|"
                    + paymentRequest.getPayParam5() + "|" + paymentRequest.getPayParam6() + "|" + paymentRequest.getPayParam7() + "|" + paymentRequest.getPayParam8()
                    + "|" + paymentRequest.getPayParam9()  + "|"
                    + paymentRequest.getTxnParam1() + "|" + paymentRequest.getTxnParam2() + "|" + paymentRequest.getDeviceParam2() + "|"
                    + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5()
                    + "|" + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7()
                    + "|" + paymentRequest.getDeviceParam8() + "|" + paymentRequest.getPayParam10() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9()+ "|" + paymentRequest.getAddInfo10()+"|";

            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain,paymentRequest.getEncryptionKey());

            // Despite its name, jEmpty is filled before it is sent.
            JSONObject jEmpty  = new JSONObject();
            jEmpty.put("requestMsg", ejsonEncrypted);
            jEmpty.put("PSPId", paymentRequest.getPspId());

            ApiClient com  = new ApiClient(mContext);
            response = com.sendRequest(AppUtils.transPayUrl, "POST", jEmpty.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());

        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postRefundRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

    // Unlike most requests, this one has no ClientId. PayerAddress follows PspId. The credential
    // fields go in the order CredParam2, CredParam3, CredParam1, CredParam4, CredParam5, between
    // DeviceParam2 and DeviceParam4.
    String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPayerAddress() + "|"
                    + paymentRequest.getMpinAccountRef() + "|" + paymentRequest.getDeviceParam2() + "|"
                    + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|" + paymentRequest.getCredParam1() + "|"
                    + paymentRequest.getCredParam4() + "|" + paymentRequest.getCredParam5() + "|" + paymentRequest.getDeviceParam4() + "|"
                    + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5() + "|"  + paymentRequest.getDeviceParam6() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                    + paymentRequest.getTxnId() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9()+ "|" + paymentRequest.getAddInfo10() + "|";
            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncryptionKey());


        // The JSON wrapper and the URL differ from postOrderRequest, whose body adds ReferenceId
        // after TxnId.
        JSONObject jEmpty  = new JSONObject();
        jEmpty.put("requestMsg", ejsonEncrypted);
        jEmpty.put("PSPId", paymentRequest.getPspId());
        ApiClient com  = new ApiClient(mContext);
            response = com.sendRequest(AppUtils.submitMpinUrl, "POST", jEmpty.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }
    //register
    public String postCardRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

             // The four AppUtils device values follow DeviceParam8, in the order MAC, Bluetooth,
             // Android id, SIM ICCID. postBalanceQuery sends the same four values in a different
             // order: ICCID, Android id, MAC, Bluetooth.
             String jEplain = paymentRequest.getPspId() + "|"
                     + paymentRequest.getClientId() + "|" + paymentRequest.getUserId() + "|" + paymentRequest.getBankId() + "|"
                    + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam1() + "|"
                    + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam3() + "|"
                    + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                     + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|" + AppUtils.getAndroidId(mContext)  + "|" + AppUtils.getSimIccId(mContext) + "|"
                     + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|" + paymentRequest.getAddInfo4() + "|"
                     + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|" + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|"
                     + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10()
                    ;

                String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(AppUtils.registerUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());

        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }

    public String postAuthRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // This is the only body that does not start with PspId. AccountRef comes first, and
            // PspId sits after DeviceParam8. The body ends with '|'.
            String jEplain = paymentRequest.getAccountRef() + "|"
                    + paymentRequest.getBankId() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam4() + "|"
                    + paymentRequest.getDeviceParam1() + "|"+ paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                    + paymentRequest.getPspId() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|" + paymentRequest.getAddInfo4() + "|"
                    + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|" + paymentRequest.getAddInfo7() + "|"
                    + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10() + "|";

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(AppUtils.addMoreAccountsUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }
    //bankList
    public String postSettlementRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";

        try {

            CryptoHelper cryptoHelper = new CryptoHelper();
            // This is the shortest body: PspId, ClientId and AddInfo1 to AddInfo10. That gives 12
            // fields and 11 separators, with no trailing '|'.
            String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(AppUtils.bankListUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }
    //transCollect
    public String postTicketQuery(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // CollectParam1 precedes the two TxnParams, and CollectParam2 comes right after
            // DeviceParam8.
            String jEplainMsg = paymentRequest.getPspId() + "|"
                    + paymentRequest.getClientId() + "|" + paymentRequest.getCollectParam1() + "|" + paymentRequest.getTxnParam1() + "|"
                    + paymentRequest.getTxnParam2() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam3() + "|"
                    + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam5() + "|"
                    + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                    + paymentRequest.getCollectParam2() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|" + paymentRequest.getAddInfo4() + "|"
                    + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|" + paymentRequest.getAddInfo7() + "|"
                    + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10();

            // Despite its name, jEplain holds the ciphertext here and jEplainMsg holds the plain
            // text.
            String jEplain = cryptoHelper.encrypt(jEplainMsg, paymentRequest.getEncryptionKey());

            JSONObject jEmpty = new JSONObject();
            // The inner try covers only the send and decrypt steps and resets the response to "".
            try {
                jEmpty.put("requestMsg", jEplain);
                jEmpty.put("PSPId", paymentRequest.getPspId());
                ApiClient com = new ApiClient(mContext);
                response = com.sendRequest(AppUtils.transCollectUrl, "POST", jEmpty.toString()).trim();
                response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());
            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    public String postOrderRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();


            // Same layout as postRefundRequest, plus ReferenceId after TxnId. The body ends with
            // '|'.
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPayerAddress() + "|"
                        + paymentRequest.getMpinAccountRef() + "|" + paymentRequest.getDeviceParam2() + "|"
                        + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|" + paymentRequest.getCredParam1() + "|"
                        + paymentRequest.getCredParam4() + "|" + paymentRequest.getCredParam5() + "|" + paymentRequest.getDeviceParam4() + "|"
                        + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                        + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                        + paymentRequest.getTxnId() + "|"
                        + paymentRequest.getReferenceId() + "|"
                        + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                        + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                        + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() +  "|" + paymentRequest.getAddInfo9()+ "|" + paymentRequest.getAddInfo10() + "|";

            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncryptionKey());

               JSONObject jEmpty = new JSONObject();
            jEmpty.put("requestMsg", ejsonEncrypted);
            jEmpty.put("PSPId", paymentRequest.getPspId());

            ApiClient com = new ApiClient(mContext);
            response = com.sendRequest(AppUtils.submitCollectMpinUrl, "POST", jEmpty.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());



        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }
    //mpinUpdate
    public String postCancelRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

            // ClientId comes before PspId here, the reverse of every other body. The current
            // credential fields come first in the order 2, 3, 1, 4, 5. The new credential fields
            // follow in the order 2, 1, 3, 4, 5. AccountRef comes last before the AddInfo fields.
            String jsonplain = paymentRequest.getClientId() + "|" + paymentRequest.getPspId() + "|"
                    + paymentRequest.getMpinAccountRef() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam4() + "|"
                    + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8()
                    + "|"  + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|" + paymentRequest.getCredParam1() + "|"
                    + paymentRequest.getCredParam4() + "|" + paymentRequest.getCredParam5()
                    + "|" + paymentRequest.getNewCredParam2() + "|" + paymentRequest.getNewCredParam1() + "|" + paymentRequest.getNewCredParam3() + "|"
                    + paymentRequest.getNewCredParam4() + "|" + paymentRequest.getNewCredParam5() + "|" + paymentRequest.getAccountRef() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10() + "|";

            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncryptionKey());

            JSONObject jEmpty  = new JSONObject();
            jEmpty.put("requestMsg", ejsonEncrypted);
            jEmpty.put("PSPId", paymentRequest.getPspId());
            ApiClient com  = new ApiClient(mContext);
            response = com.sendRequest(AppUtils.submitChangeMpinUrl, "POST", jEmpty.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }
    //mpinBalEnq
    public String postInquiryRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();


                    // Uses BalanceAccountRef, not MpinAccountRef. The credential fields follow
                    // DeviceParam8 in the order 2, 3, 1, 4, 5, and the body ends with '|'.
                    String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|"
                            + paymentRequest.getBalanceAccountRef() + "|" + paymentRequest.getDeviceParam2() + "|"
                            + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam1() + "|"
                            + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                            + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                            + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|"
                            + paymentRequest.getCredParam1() + "|" + paymentRequest.getCredParam4() + "|"
                            + paymentRequest.getCredParam5()
                            + "|" + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                            + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                            + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" +paymentRequest.getAddInfo10()+"|";

                    String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncryptionKey());
                    JSONObject jsonObject  = new JSONObject();
                    jsonObject.put("requestMsg", ejsonEncrypted);
                    jsonObject.put("PSPId", paymentRequest.getPspId());
                    ApiClient com  = new ApiClient(mContext);
                    response = com.sendRequest(AppUtils.submitBalEnqMpinUrl, "POST", jsonObject.toString()).trim();
                    response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;

    }
    //txnHistory
    public String postRegisterRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";


        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // HistoryFilter and ReferenceId follow UserId and come before the device fields. The
            // body has 23 fields and no trailing '|'.
            String jEplain = paymentRequest.getPspId() + "|"
                    + paymentRequest.getClientId() + "|" + paymentRequest.getUserId() + "|" + paymentRequest.getHistoryFilter() + "|"
                    + paymentRequest.getReferenceId() + "|" + paymentRequest.getDeviceParam2() + "|" + paymentRequest.getDeviceParam4() + "|"
                    + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10();


            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());
            JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient com  = new ApiClient(mContext);
            response = com.sendRequest(AppUtils.txnHistoryUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postConfirmRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";


        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

           // OtpParam4 follows the four AppUtils device values. OtpParam5 is the only field placed
           // after AddInfo10, and the body has no trailing '|'.
           String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|"
                    + paymentRequest.getOtpParam1() + "|" + paymentRequest.getUserId() + "|" + paymentRequest.getReferenceId() + "|"
                    + paymentRequest.getOtpParam2() + "|"
                    + paymentRequest.getOtpParam3() + "|" + paymentRequest.getRegistrationRef() + "|" + paymentRequest.getDeviceParam2() + "|"
                    + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                    + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|"
                    + AppUtils.getAndroidId(mContext) + "|" + AppUtils.getSimIccId(mContext) + "|" + paymentRequest.getOtpParam4() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10()+ "|" + paymentRequest.getOtpParam5();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncryptionKey());

            JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient com  = new ApiClient(mContext);
            response = com.sendRequest(AppUtils.setMpinOtpUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postDeliveryRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

            // DeliveryParam1, DeliveryParam2 and ReferenceId precede the device fields, which run
            // in the order 2, 3, 1, 4, 5, 6, 7, 8. The body ends with '|'.
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|" + paymentRequest.getDeliveryParam1() + "|"
                    + paymentRequest.getDeliveryParam2() + "|" + paymentRequest.getReferenceId() + "|" + paymentRequest.getDeviceParam2() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam1() + "|" + paymentRequest.getDeviceParam4() + "|"
                    + paymentRequest.getDeviceParam5() + "|" + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam7() + "|"
                    + paymentRequest.getDeviceParam8()
                    + "|" + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|" + paymentRequest.getAddInfo3() + "|"
                    + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|" + paymentRequest.getAddInfo6() + "|"
                    + paymentRequest.getAddInfo7() + "|" + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10()
                    + "|";


            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncryptionKey());


               JSONObject jEmpty  = new JSONObject();
            jEmpty.put("requestMsg", ejsonEncrypted);
            jEmpty.put("PSPId", paymentRequest.getPspId());

            ApiClient com  = new ApiClient(mContext);

            response = com.sendRequest(AppUtils.deliveryRequestUrl, "POST", jEmpty.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());




        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postProfileRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

            // SetMpinParam1 and SetMpinParam2 bracket MpinAccountRef. The current credential
            // fields are ordered 2, 3, 1, 4, 5, and the SetMpinCred fields use the same 2, 3, 1,
            // 4, 5 order. The body ends with '|'.
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getClientId() + "|" + paymentRequest.getSetMpinParam1() + "|"
                    + paymentRequest.getMpinAccountRef() + "|" + paymentRequest.getSetMpinParam2() + "|"
                    + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|"
                    + paymentRequest.getCredParam1() + "|" + paymentRequest.getCredParam4() + "|"
                    + paymentRequest.getCredParam5() + "|" + paymentRequest.getSetMpinCred2() + "|"
                    + paymentRequest.getSetMpinCred3() + "|" + paymentRequest.getSetMpinCred1() + "|"
                    + paymentRequest.getSetMpinCred4() + "|" + paymentRequest.getSetMpinCred5() + "|" + paymentRequest.getDeviceParam2() + "|"
                    + paymentRequest.getDeviceParam3() + "|" + paymentRequest.getDeviceParam1() + "|"
                    + paymentRequest.getDeviceParam4() + "|" + paymentRequest.getDeviceParam5() + "|"
                    + paymentRequest.getDeviceParam6() + "|" + paymentRequest.getDeviceParam7() + "|" + paymentRequest.getDeviceParam8() + "|"
                    + paymentRequest.getAddInfo1() + "|" + paymentRequest.getAddInfo2() + "|"
                    + paymentRequest.getAddInfo3() + "|" + paymentRequest.getAddInfo4() + "|" + paymentRequest.getAddInfo5() + "|"
                    + paymentRequest.getAddInfo6() + "|" + paymentRequest.getAddInfo7() + "|"
                    + paymentRequest.getAddInfo8() + "|" + paymentRequest.getAddInfo9() + "|" + paymentRequest.getAddInfo10() + "|";


            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncryptionKey());

               JSONObject jEmpty  = new JSONObject();
            jEmpty.put("requestMsg", ejsonEncrypted);
            jEmpty.put("PSPId", paymentRequest.getPspId());


            ApiClient com  = new ApiClient(mContext);

            // The reply is decrypted with the same key that encrypted the request. A changed key
            // makes the decrypt step fail or return unusable text.
            response = com.sendRequest(AppUtils.submitSetMpinUrl, "POST", jEmpty.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncryptionKey());


            } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }


}
