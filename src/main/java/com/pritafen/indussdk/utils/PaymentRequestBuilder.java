/*
 * Builds, encrypts and posts eighteen kinds of request, one per method. Each method takes a
 * PaymentRequest, which supplies the field values and the encryption key, and an Android Context,
 * which goes to ApiClient and, in some methods, to AppUtils to read device identifiers. Every
 * method follows the same path: concatenate getter results in a fixed order, encrypt the string
 * with a new CryptoHelper, put it in a JSON object beside the PSP id, POST it to a URL held in a
 * static AppUtils field, trim the reply and decrypt it. The class has no fields, so one call
 * shares nothing with another. Four methods are static and the rest need an instance.
 */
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
        // Sends 22 fields to checkVirtualAddressUrl: PspId, PspRefNo, MobileNo, VirtualAddress,
        // eight device fields from Os to Capability, then Add1 to Add10. The device fields run Os,
        // Location, DeviceId, GeoCode, which is also the order in postStatusQuery,
        // postTicketQuery, postDeliveryRequest and postProfileRequest. Most other bodies put
        // GeoCode straight after Os, so a layout should not be copied from one method to another.
        String response = "";
        CryptoHelper cryptoHelper = new CryptoHelper();

        // Java string concatenation turns a null getter result into the text "null" and escapes
        // nothing. A value that itself contains '|' adds a separator and shifts every later field
        // one position to the right.
        String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|" + paymentRequest.getMobileNo() + "|"
                + paymentRequest.getVirtualAddress() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getLocation() + "|"
                + paymentRequest.getDeviceId() + "|" + paymentRequest.getGeoCode() + "|" + paymentRequest.getIp() + "|"
                + paymentRequest.getDeviceType() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|"
                + paymentRequest.getAdd10();

        // The encrypt call runs before the try block, so an exception it throws goes to the caller
        // instead of becoming "". postStatusQuery has the same shape, while the other methods
        // encrypt inside their try.
        String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());
        try {
        String query_url = AppUtils.checkVirtualAddressUrl;
        JSONObject jsonObject = new JSONObject();
        // Only this method and postStatusQuery trim the ciphertext before sending it. If encrypt
        // returned null, the trim throws NullPointerException inside the try, and the method
        // returns "".
        jsonObject.put("requestMsg", ejsonEncrypted.trim());
        jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            // The reply is trimmed so surrounding whitespace or a trailing newline does not reach
            // decrypt. If sendRequest returns null, the trim throws NullPointerException, and the
            // catch turns that into "".
            response = apiClient.sendRequest(query_url, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            // Resetting is needed because response may already hold the raw encrypted reply when
            // decrypt is the step that failed. Without it the caller would receive ciphertext
            // instead of the empty failure value.
            response = "";
        }
        return response;
    }

    /**
     * Sends 26 fields to pspTransactionStatusUrl. It reads PspTrnRefNo and CustRefNo, which are
     * different getters from the CustRefId and TrnRefNo used by postTransactionQuery, so the
     * caller must fill whichever pair this method reads. Creating the CryptoHelper, building the
     * body and encrypting all sit inside the try, so any exception, including one from an AppUtils
     * device lookup, ends in an empty result.
     */
    public static String postBalanceQuery(PaymentRequest paymentRequest, Context mContext) {

        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // Field order differs from postPrimaryRequest, for example GeoCode comes right
            // after Os here. Four device values are read from AppUtils at send time,
            // after Capability and before Add1. This request has 26 fields and no trailing
            // '|'.
            String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|" + paymentRequest.getPspTrnRefNo() + "|"
                    + paymentRequest.getCustRefNo() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getGeoCode() + "|"
                    + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability()
                    + "|" + AppUtils.getSimIccId(mContext) + "|" + AppUtils.getAndroidId(mContext)
                    + "|" + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|" + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3()
                    + "|" + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9()+ "|" + paymentRequest.getAdd10();

            // The four AppUtils values are read on every call while the string is built. Two calls
            // with the same PaymentRequest therefore produce the same body only if those lookups
            // return the same values both times.
            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());

            JSONObject jsonObject = new JSONObject();
            // Unlike postPrimaryRequest, this method puts the ciphertext into requestMsg without
            // trimming it.
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(AppUtils.pspTransactionStatusUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            // As in every method here, response is cleared so that a failure after the network
            // call never leaks the raw reply.
            response = "";
        }
        return response;
    }

    /**
     * Sends 24 fields to pspRaiseDisputesUrl, built from the request references, DisputeType and
     * DisputeRemark, the eight device fields and the ten Add values. No AppUtils lookups are made,
     * so the body depends only on the PaymentRequest.
     */
    public static String postTransactionQuery(PaymentRequest paymentRequest, Context mContext) {

        String response = "";
        try {


            CryptoHelper cryptoHelper = new CryptoHelper();
            // Layout: PspId, PspRefNo, CustRefId, TrnRefNo, DisputeType, DisputeRemark, eight device
            // values, then Add1 to Add10. That makes 24 fields with no trailing '|'.
            String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|" + paymentRequest.getCustRefId() + "|"
                    + paymentRequest.getTrnRefNo() + "|" + paymentRequest.getDisputeType() + "|" + paymentRequest.getDisputeRemark() + "|"
                    + paymentRequest.getOs() + "|" + paymentRequest.getGeoCode() + "|" + paymentRequest.getDeviceId() + "|"
                    + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|" + paymentRequest.getLocation() + "|"
                    + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|" + paymentRequest.getAdd1()
                    + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|" + paymentRequest.getAdd4() + "|"
                    + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9()+ "|" + paymentRequest.getAdd10();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());


            JSONObject jsonObject = new JSONObject();
            // PSPId is put before requestMsg here, the reverse of every other method. Both keys
            // get the same values either way.
            jsonObject.put("PSPId", paymentRequest.getPspId());
            jsonObject.put("requestMsg", ejsonEncrypted);
            ApiClient com = new ApiClient(mContext);
            // The extra toString returns the same String, and on a null reply it throws
            // NullPointerException just as trim would. The catch then yields "".
            response = com.sendRequest(AppUtils.pspRaiseDisputesUrl, "POST", jsonObject.toString()).toString().trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared for the same reason as in the other methods: decrypt may have failed after
            // response took the encrypted reply.
            response = "";
        }

        return response;

    }
    //deregister
    public static String postStatusQuery(PaymentRequest paymentRequest, Context mContext) {
        // Sends 26 fields to deregisterUserUrl, with RegistrationRef and DeregisterReason after
        // the four device identifiers. The AppUtils lookups run while jEplain is built, before the
        // try, so an exception from any of them propagates to the caller instead of producing "".
        String response = "";
        CryptoHelper cryptoHelper = new CryptoHelper();

        // The four AppUtils device values come before RegistrationRef and DeregisterReason here.
        // In postConfirmRequest they follow Capability with no field between.
        String jEplain = paymentRequest.getPspId() + "|"
                + paymentRequest.getPspRefNo() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getLocation() + "|"
                + paymentRequest.getDeviceId() + "|" + paymentRequest.getGeoCode() + "|" + paymentRequest.getIp() + "|"
                + paymentRequest.getDeviceType() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|" + AppUtils.getAndroidId(mContext)  + "|" + AppUtils.getSimIccId(mContext) + "|"
                + paymentRequest.getRegistrationRef() + "|"
                + paymentRequest.getDeregisterReason() + "|" + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3()
                + "|" + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9()+ "|" + paymentRequest.getAdd10();

        // Encryption happens outside the try here, as in postPrimaryRequest, so only the JSON,
        // network and decrypt steps are covered by the empty-string fallback.
        String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());
        try {
            String query_url = AppUtils.deregisterUserUrl;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted.trim());
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            response = apiClient.sendRequest(query_url, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    /**
     * This is an instance method, so callers need a PaymentRequestBuilder object even though the
     * method reads no state of its own. It sends the payment body to transPayUrl. It is the only
     * method that reads AccountNumber, Ifsc, Mmid, Iin and Aadhar, alongside PayeeVa, Amount,
     * Remarks and PayeeVpaType.
     */
    public String postPaymentRequest(PaymentRequest paymentRequest, Context mContext) {

        String response = "";
        try {
        CryptoHelper cryptoHelper = new CryptoHelper();

        // The 33 values end with a '|' after Add10, which makes the last field empty. Whether
        // a body ends with '|' varies from method to method, so keep each method's ending as it
        // is. PayeeName sits after Capability, not beside PayeeVa.
        String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|"
                    + paymentRequest.getPayeeVa() + "|" + paymentRequest.getAmount() + "|"
                   + paymentRequest.getRemarks() + "|" + paymentRequest.getPayeeVpaType() + "|"
                    + paymentRequest.getAccId() + "|" + paymentRequest.getAccountNumber() + "|" + paymentRequest.getIfsc() + "|" + paymentRequest.getMmid()
                    + "|" + paymentRequest.getIin()  + "|"
                    + paymentRequest.getAadhar() + "|" + paymentRequest.getMobileNo() + "|" + paymentRequest.getOs() + "|"
                    + paymentRequest.getGeoCode() + "|" + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp()
                    + "|" + paymentRequest.getDeviceType() + "|" + paymentRequest.getLocation() + "|" + paymentRequest.getApp()
                    + "|" + paymentRequest.getCapability() + "|" + paymentRequest.getPayeeName() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9()+ "|" + paymentRequest.getAdd10()+"|";

            // The key comes from the PaymentRequest, so the same builder can serve requests with
            // different keys. The reply must be decrypted with that same key.
            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain,paymentRequest.getEncKey());

            JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient com  = new ApiClient(mContext);
            // The reply from transPayUrl is trimmed, then decrypted with the key that encrypted
            // the request.
            response = com.sendRequest(AppUtils.transPayUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());

        } catch (Exception e) {
            e.printStackTrace();
            // The result is cleared so the caller sees either the decrypted text or "", never an
            // intermediate value.
            response = "";
        }
        return response;
    }

    /**
     * Sends 27 values, each followed by '|', to submitMpinUrl. postOrderRequest builds the same
     * layout with ReferenceId added after TxnId and posts it to submitCollectMpinUrl. A change to
     * one layout does not carry over to the other.
     */
    public String postRefundRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

    // Unlike most requests, this one has no PspRefNo. VirtualAddress follows PspId. The credential
    // fields go in the order CredParam2, CredParam3, CredParam1, CredParam4, CredParam5, between
    // Os and GeoCode.
    String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getVirtualAddress() + "|"
                    + paymentRequest.getAccId() + "|" + paymentRequest.getOs() + "|"
                    + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|" + paymentRequest.getCredParam1() + "|"
                    + paymentRequest.getCredParam4() + "|" + paymentRequest.getCredParam5() + "|" + paymentRequest.getGeoCode() + "|"
                    + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp() + "|"  + paymentRequest.getDeviceType() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                    + paymentRequest.getTxnId() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9()+ "|" + paymentRequest.getAdd10() + "|";
            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey());


        JSONObject jsonObject  = new JSONObject();
        jsonObject.put("requestMsg", ejsonEncrypted);
        jsonObject.put("PSPId", paymentRequest.getPspId());
        ApiClient com  = new ApiClient(mContext);
            // The network call and decrypt are both inside the try, so a transport error and a
            // decryption error look the same to the caller: both give "".
            response = com.sendRequest(AppUtils.submitMpinUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }
    //register
    public String postCardRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 26 fields to registerUrl: PspId, PspRefNo, VirtualAddress and BankCode, the eight
        // device fields with GeoCode after Os, the four AppUtils identifiers, then Add1 to Add10.
        // There is no trailing '|'. Unlike postStatusQuery, the device lookups here run inside the
        // try, so their failures return "".
        String response = "";

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

             // The four AppUtils device values follow Capability, in the order MAC, Bluetooth,
             // Android id, SIM ICCID. postBalanceQuery sends the same four values in a different
             // order: ICCID, Android id, MAC, Bluetooth.
             String jEplain = paymentRequest.getPspId() + "|"
                     + paymentRequest.getPspRefNo() + "|" + paymentRequest.getVirtualAddress() + "|" + paymentRequest.getBankCode() + "|"
                    + paymentRequest.getOs() + "|" + paymentRequest.getGeoCode() + "|" + paymentRequest.getDeviceId() + "|"
                    + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|" + paymentRequest.getLocation() + "|"
                    + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                     + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|" + AppUtils.getAndroidId(mContext)  + "|" + AppUtils.getSimIccId(mContext) + "|"
                     + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|" + paymentRequest.getAdd4() + "|"
                     + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|" + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|"
                     + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10()
                    ;

                String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient apiClient = new ApiClient(mContext);
            // Posts to registerUrl and trims the reply before decrypting it with the request's
            // key.
            response = apiClient.sendRequest(AppUtils.registerUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());

        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }

    /**
     * Sends 21 values, each followed by '|', to addMoreAccountsUrl. It reads RefNo, which no other
     * method here uses, rather than PspRefNo, so a caller of this method must set that field.
     */
    public String postAuthRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";

        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // Besides postCancelRequest, this is the only body that does not start with PspId. RefNo
            // comes first, and PspId sits after Capability. The body ends with '|'.
            String jEplain = paymentRequest.getRefNo() + "|"
                    + paymentRequest.getBankCode() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getGeoCode() + "|"
                    + paymentRequest.getDeviceId() + "|"+ paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                    + paymentRequest.getPspId() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|" + paymentRequest.getAdd4() + "|"
                    + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|" + paymentRequest.getAdd7() + "|"
                    + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10() + "|";

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient apiClient = new ApiClient(mContext);
            // postRegisterRequest posts to the similarly named submitAddMoreAccountUrl. The two
            // are separate AppUtils fields, so each method's URL must be kept as it is.
            response = apiClient.sendRequest(AppUtils.addMoreAccountsUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }
    //bankList
    public String postSettlementRequest(PaymentRequest paymentRequest, Context mContext) {
        // Posts to bankListUrl. With no device fields, the body depends only on PspId, PspRefNo
        // and the ten Add values. For example, with PspId "P1", PspRefNo "R1" and every Add getter
        // returning null, the body is P1|R1 followed by ten copies of |null.
        String response = "";

        try {

            CryptoHelper cryptoHelper = new CryptoHelper();
            // This is the shortest body: PspId, PspRefNo and Add1 to Add10. That gives 12
            // fields and 11 separators, with no trailing '|'.
            String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient apiClient = new ApiClient(mContext);
            // Posts to bankListUrl, then trims the reply and decrypts it with the same key as
            // every other method.
            response = apiClient.sendRequest(AppUtils.bankListUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }

        return response;
    }
    //transCollect
    public String postTicketQuery(PaymentRequest paymentRequest, Context mContext) {
        // Sends 24 fields to transCollectUrl. It carries both PayerVa and PayeeVa, on either side
        // of the device fields, together with Amount and Remarks.
        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // PayerVa precedes Amount and Remarks, and PayeeVa comes right after
            // Capability.
            String jEplain = paymentRequest.getPspId() + "|"
                    + paymentRequest.getPspRefNo() + "|" + paymentRequest.getPayerVa() + "|" + paymentRequest.getAmount() + "|"
                    + paymentRequest.getRemarks() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getLocation() + "|"
                    + paymentRequest.getDeviceId() + "|" + paymentRequest.getGeoCode() + "|" + paymentRequest.getIp() + "|"
                    + paymentRequest.getDeviceType() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                    + paymentRequest.getPayeeVa() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|" + paymentRequest.getAdd4() + "|"
                    + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|" + paymentRequest.getAdd7() + "|"
                    + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());

            JSONObject jsonObject = new JSONObject();
            // This inner try covers the JSON, network and decrypt steps and resets response when
            // any of them fails.
            try {
                jsonObject.put("requestMsg", ejsonEncrypted);
                jsonObject.put("PSPId", paymentRequest.getPspId());
                ApiClient com = new ApiClient(mContext);
                response = com.sendRequest(AppUtils.transCollectUrl, "POST", jsonObject.toString()).trim();
                response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());
            } catch (Exception e) {
                e.printStackTrace();
                response = "";
            }

        } catch (Exception e) {
            // The outer catch handles failures while building or encrypting the body. It does not
            // reset response, but response is still "" at that point, because only the inner block
            // assigns it.
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Sends 28 values, each followed by '|', to submitCollectMpinUrl.
     */
    public String postOrderRequest(PaymentRequest paymentRequest, Context mContext) {
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();


            // The layout matches postRefundRequest through TxnId, including the 2, 3, 1, 4, 5
            // credential order between Os and GeoCode. ReferenceId is inserted before Add1.
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getVirtualAddress() + "|"
                        + paymentRequest.getAccId() + "|" + paymentRequest.getOs() + "|"
                        + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|" + paymentRequest.getCredParam1() + "|"
                        + paymentRequest.getCredParam4() + "|" + paymentRequest.getCredParam5() + "|" + paymentRequest.getGeoCode() + "|"
                        + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                        + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                        + paymentRequest.getTxnId() + "|"
                        + paymentRequest.getReferenceId() + "|"
                        + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                        + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                        + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() +  "|" + paymentRequest.getAdd9()+ "|" + paymentRequest.getAdd10() + "|";

            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey());

               JSONObject jsonObject = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient com = new ApiClient(mContext);
            // Posts to submitCollectMpinUrl, the URL that separates this request from
            // postRefundRequest's submitMpinUrl.
            response = com.sendRequest(AppUtils.submitCollectMpinUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());



        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }
    //mpinUpdate
    public String postCancelRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 32 values, each followed by '|', to submitChangeMpinUrl. It reads both the current
        // CredParam fields and the NewCredParam fields. AccId appears twice, and both copies come
        // from the same getter.
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

            // PspRefNo comes before PspId here, the reverse of every other body. The current
            // credential fields come first in the order 2, 3, 1, 4, 5. The new credential fields
            // follow in the order 2, 1, 3, 4, 5. AccId comes again last, before the Add fields.
            String jsonplain = paymentRequest.getPspRefNo() + "|" + paymentRequest.getPspId() + "|"
                    + paymentRequest.getAccId() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getGeoCode() + "|"
                    + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability()
                    + "|"  + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|" + paymentRequest.getCredParam1() + "|"
                    + paymentRequest.getCredParam4() + "|" + paymentRequest.getCredParam5()
                    + "|" + paymentRequest.getNewCredParam2() + "|" + paymentRequest.getNewCredParam1() + "|" + paymentRequest.getNewCredParam3() + "|"
                    + paymentRequest.getNewCredParam4() + "|" + paymentRequest.getNewCredParam5() + "|" + paymentRequest.getAccId() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10() + "|";

            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey());

            JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient com  = new ApiClient(mContext);
            // Posts to submitChangeMpinUrl. The reply goes through the same trim and decrypt steps
            // as in every other method.
            response = com.sendRequest(AppUtils.submitChangeMpinUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }
    //mpinBalEnq
    public String postInquiryRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 26 values, each followed by '|', to submitBalEnqMpinUrl. AccId follows PspRefNo,
        // and the credentials come after the device fields, whereas postRefundRequest places its
        // credentials between Os and GeoCode.
        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();


                    // The credential fields follow Capability in the order 2, 3, 1, 4, 5, and
                    // the body ends with '|'.
                    String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|"
                            + paymentRequest.getAccId() + "|" + paymentRequest.getOs() + "|"
                            + paymentRequest.getGeoCode() + "|" + paymentRequest.getDeviceId() + "|"
                            + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                            + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                            + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|"
                            + paymentRequest.getCredParam1() + "|" + paymentRequest.getCredParam4() + "|"
                            + paymentRequest.getCredParam5()
                            + "|" + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                            + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                            + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" +paymentRequest.getAdd10()+"|";

                    String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey());
                    JSONObject jsonObject  = new JSONObject();
                    jsonObject.put("requestMsg", ejsonEncrypted);
                    jsonObject.put("PSPId", paymentRequest.getPspId());
                    ApiClient com  = new ApiClient(mContext);
                    // Posts to submitBalEnqMpinUrl. A null or undecryptable reply ends in ""
                    // through the catch.
                    response = com.sendRequest(AppUtils.submitBalEnqMpinUrl, "POST", jsonObject.toString()).trim();
                    response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;

    }
    //submitAddMoreAccount
    public String postRegisterRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 23 fields to submitAddMoreAccountUrl. No AppUtils lookups are made, so only the
        // PaymentRequest getters feed the body.
        String response = "";


        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

            // RegReqId and AccId follow MobileNo and come before the device fields. The
            // body has 23 fields and no trailing '|'.
            String jEplain = paymentRequest.getPspId() + "|"
                    + paymentRequest.getPspRefNo() + "|" + paymentRequest.getMobileNo() + "|" + paymentRequest.getRegReqId() + "|"
                    + paymentRequest.getAccId() + "|" + paymentRequest.getOs() + "|" + paymentRequest.getGeoCode() + "|"
                    + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10();


            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());
            JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient com  = new ApiClient(mContext);
            // Posts to submitAddMoreAccountUrl, which is a different AppUtils field from the
            // addMoreAccountsUrl used by postAuthRequest.
            response = com.sendRequest(AppUtils.submitAddMoreAccountUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postConfirmRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 32 fields to setMpinOtpUrl, mixing the five OtpParam values, MobileNo, ReferenceId
        // and RegistrationRef with the device fields and the four AppUtils identifiers. Those
        // lookups run inside the try, so a failed lookup returns "".
        String response = "";


        try {
            CryptoHelper cryptoHelper = new CryptoHelper();

           // OtpParam4 follows the four AppUtils device values. OtpParam5 is the only field placed
           // after Add10, and the body has no trailing '|'.
           String jEplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|"
                    + paymentRequest.getOtpParam1() + "|" + paymentRequest.getMobileNo() + "|" + paymentRequest.getReferenceId() + "|"
                    + paymentRequest.getOtpParam2() + "|"
                    + paymentRequest.getOtpParam3() + "|" + paymentRequest.getRegistrationRef() + "|" + paymentRequest.getOs() + "|"
                    + paymentRequest.getGeoCode() + "|" + paymentRequest.getDeviceId() + "|" + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                    + AppUtils.getMacAddress2(mContext) + "|" + AppUtils.getBluetoothAddress(mContext) + "|"
                    + AppUtils.getAndroidId(mContext) + "|" + AppUtils.getSimIccId(mContext) + "|" + paymentRequest.getOtpParam4() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10()+ "|" + paymentRequest.getOtpParam5();

            String ejsonEncrypted = cryptoHelper.encrypt(jEplain, paymentRequest.getEncKey());

            JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());
            ApiClient com  = new ApiClient(mContext);
            // postDeliveryRequest posts to this same setMpinOtpUrl field.
            response = com.sendRequest(AppUtils.setMpinOtpUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postDeliveryRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 23 values, each followed by '|', to setMpinOtpUrl. It uses LastSixDigitNo and
        // ExpDate and makes no AppUtils lookups.
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

            // LastSixDigitNo, ExpDate and AccId precede the device fields, which run in the order
            // Os, Location, DeviceId, GeoCode, Ip, DeviceType, App, Capability. The body ends with '|'.
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|" + paymentRequest.getLastSixDigitNo() + "|"
                    + paymentRequest.getExpDate() + "|" + paymentRequest.getAccId() + "|" + paymentRequest.getOs() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getDeviceId() + "|" + paymentRequest.getGeoCode() + "|"
                    + paymentRequest.getIp() + "|" + paymentRequest.getDeviceType() + "|" + paymentRequest.getApp() + "|"
                    + paymentRequest.getCapability()
                    + "|" + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|" + paymentRequest.getAdd3() + "|"
                    + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|" + paymentRequest.getAdd6() + "|"
                    + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10()
                    + "|";


            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey());


               JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());

            ApiClient com  = new ApiClient(mContext);

            // This is the URL postConfirmRequest also uses, so both bodies reach one endpoint.
            // They differ in layout and length: 23 values here ending with '|', against 32 there
            // with no trailing '|'.
            response = com.sendRequest(AppUtils.setMpinOtpUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());




        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }

    public String postProfileRequest(PaymentRequest paymentRequest, Context mContext) {
        // Sends 33 values, each followed by '|', to submitSetMpinUrl. It carries ten credential
        // values, five CredParam and five SetMpinCred, just as postCancelRequest pairs CredParam
        // with NewCredParam.
        String response = "";
        try{
            CryptoHelper cryptoHelper = new CryptoHelper();

            // SetMpinParam1 and SetMpinParam2 bracket AccRef. The current credential
            // fields are ordered 2, 3, 1, 4, 5, and the SetMpinCred fields use the same 2, 3, 1,
            // 4, 5 order. The body ends with '|'.
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|" + paymentRequest.getSetMpinParam1() + "|"
                    + paymentRequest.getAccRef() + "|" + paymentRequest.getSetMpinParam2() + "|"
                    + paymentRequest.getCredParam2() + "|" + paymentRequest.getCredParam3() + "|"
                    + paymentRequest.getCredParam1() + "|" + paymentRequest.getCredParam4() + "|"
                    + paymentRequest.getCredParam5() + "|" + paymentRequest.getSetMpinCred2() + "|"
                    + paymentRequest.getSetMpinCred3() + "|" + paymentRequest.getSetMpinCred1() + "|"
                    + paymentRequest.getSetMpinCred4() + "|" + paymentRequest.getSetMpinCred5() + "|" + paymentRequest.getOs() + "|"
                    + paymentRequest.getLocation() + "|" + paymentRequest.getDeviceId() + "|"
                    + paymentRequest.getGeoCode() + "|" + paymentRequest.getIp() + "|"
                    + paymentRequest.getDeviceType() + "|" + paymentRequest.getApp() + "|" + paymentRequest.getCapability() + "|"
                    + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|"
                    + paymentRequest.getAdd3() + "|" + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|"
                    + paymentRequest.getAdd6() + "|" + paymentRequest.getAdd7() + "|"
                    + paymentRequest.getAdd8() + "|" + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10() + "|";


            String ejsonEncrypted = cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey());

               JSONObject jsonObject  = new JSONObject();
            jsonObject.put("requestMsg", ejsonEncrypted);
            jsonObject.put("PSPId", paymentRequest.getPspId());


            ApiClient com  = new ApiClient(mContext);

            // Posts to submitSetMpinUrl. The reply is decrypted with the request's key, as in the
            // other methods.
            response = com.sendRequest(AppUtils.submitSetMpinUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());


            } catch (Exception e) {
            e.printStackTrace();
            response = "";
        }
        return response;
    }



    //registerAccount
    public String registerAccount(PaymentRequest paymentRequest, Context mContext) {
        // Sends 26 fields to submitRegAccountUrl, including Name, SecQuestionId, SecAns, GcmId and
        // Email. It is the only body with device fields but no Location and no GeoCode. DeviceId
        // comes before Os, and DeviceType before Ip.
        String response = "";
        try {
            CryptoHelper cryptoHelper = new CryptoHelper();
            String jsonplain = paymentRequest.getPspId() + "|" + paymentRequest.getPspRefNo() + "|" + paymentRequest.getVirtualAddress() + "|"
                    + paymentRequest.getRegRefId() + "|" + paymentRequest.getAccId() + "|" + paymentRequest.getName() + "|"
                    + paymentRequest.getSecQuestionId() + "|" + paymentRequest.getSecAns() + "|" + paymentRequest.getGcmId() + "|"
                    + paymentRequest.getEmail() + "|" + paymentRequest.getDeviceId() + "|" + paymentRequest.getOs() + "|"
                    + paymentRequest.getDeviceType() + "|" + paymentRequest.getIp() + "|" + paymentRequest.getApp() + "|"
                    + paymentRequest.getCapability() + "|" + paymentRequest.getAdd1() + "|" + paymentRequest.getAdd2() + "|"
                    + paymentRequest.getAdd3() + "|" + paymentRequest.getAdd4() + "|" + paymentRequest.getAdd5() + "|"
                    + paymentRequest.getAdd6() + "|" + paymentRequest.getAdd7() + "|" + paymentRequest.getAdd8() + "|"
                    + paymentRequest.getAdd9() + "|" + paymentRequest.getAdd10();
            JSONObject jsonObject = new JSONObject();
            // Encryption is done inline here but still inside the try, so an encrypt failure
            // returns "" as in most other methods.
            jsonObject.put("requestMsg", cryptoHelper.encrypt(jsonplain, paymentRequest.getEncKey()));
            jsonObject.put("PSPId", paymentRequest.getPspId());
            // A new ApiClient is built for each call, as in every method, so no client object is
            // reused between requests.
            response = new ApiClient(mContext).sendRequest(AppUtils.submitRegAccountUrl, "POST", jsonObject.toString()).trim();
            response = cryptoHelper.decrypt(response, paymentRequest.getEncKey());
        } catch (Exception e) {
            e.printStackTrace();
            // Cleared so that a decrypt failure does not return the encrypted reply that response
            // already holds.
            response = "";
        }
        return response;
    }
}
