/*
 * Each public method takes the same path through its steps. It joins RequestParams fields with "|"
 * into one positional message and encrypts it to hex with AesHexCipher under p.encKey. It then
 * wraps the hex as requestMsg beside the plain pspId in a JSON object, POSTs that JSON with
 * HttpClient2 to one UpiUtils URL, and trims and decrypts the reply with the same key. Fields are
 * placed by position, so reordering or dropping one, or a value containing "|", shifts every later
 * field, and a null field is joined as the text "null". Exceptions while building, posting or
 * decrypting are printed, and the method returns "".
 */
package in.weltelio.upi.hdfc.utils;

import org.json.JSONObject;

/**
 * Builds encrypted PSP (Payment Service Provider) requests, posts them
 * and decrypts the responses.
 */
public final class PspRequestBuilder {

    /**
     * Layout: pspId, pspRefNo, virtualAddress, mobileNo, vaReqType, name, then add1 to add10,
     * posted to checkVpaUrl.
     */
    public static String buildCredentialRequest(RequestParams p) {
        // encryptToHex and decryptFromHex are static, so this instance holds no key or state
        // between the two calls; the key is passed each time.
        AesHexCipher cipher = new AesHexCipher();
        String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.virtualAddress + "|" + p.mobileNo + "|" + p.vaReqType + "|" + p.name + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody.trim());
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String responseString = httpClient.post(UpiUtils.checkVpaUrl, "POST", requestPayload);
            // The reply can come back in three forms. Hex ciphertext is decrypted. The literal
            // "MC06" is returned unchanged. Anything that fails to decrypt yields the NA-field
            // placeholder rather than an exception.
            return cipher.decryptFromHex(responseString.trim(), p.encKey);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed post, or a null reply (trim on null), ends here, so callers see "", "MC06"
            // and the NA placeholder as distinct outcomes.
            return "";
        }
    }

    /**
     * Sends pspId, pspRefNo, payerVA, disputeType, custRefNo, disputeReason, disputeRemark and
     * add1 to add10 to raiseDisputeUrl.
     */
    public static String buildTransactionHistoryRequest(RequestParams p) {
        // Starts as "" so that any exception inside the try leaves the empty string as the result.
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.payerVA + "|" + p.disputeType + "|" + p.custRefNo + "|" + p.disputeReason + "|" + p.disputeRemark + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("pspId", p.pspId);
            requestBody.put("requestMsg", encryptedBody);
            String requestPayload = requestBody.toString();
            (new StringBuilder()).append(requestPayload);
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.raiseDisputeUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
            (new StringBuilder()).append(responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends pspId, pspRefNo, virtualAddress, fromDate, toDate, mobileNo and add1 to add10 to
     * disputeListUrl. The dates go out in whatever text form the caller stored.
     */
    public static String buildPaymentStatusRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.virtualAddress + "|" + p.fromDate + "|" + p.toDate + "|" + p.mobileNo + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("pspId", p.pspId);
            requestBody.put("requestMsg", encryptedBody);
            String requestPayload = requestBody.toString();
            (new StringBuilder()).append(requestPayload);
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.disputeListUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
            (new StringBuilder()).append(responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends the secret question id and answer, then the device block used by several builders, to
     * deRegisterUrl. The device block is deviceId, mobileNo, simId, geoLocation, address,
     * ipAddress, osVersion, deviceType, packageName and merchantId.
     */
    public static String buildCollectRequest(RequestParams p) {
        String responseString = "";
        String requestPayload = "";
        String cipheredText = "";
        AesHexCipher cipher = new AesHexCipher();
        String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.secretQuesId + "|" + p.secretAns + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody.trim());
            requestBody.put("pspId", p.pspId);
            requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            // cipheredText keeps the raw reply; only its trimmed form is decrypted.
            cipheredText = httpClient.post(UpiUtils.deRegisterUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(cipheredText.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Builds the longest message, posted to payTranInitiateUrl. After amount and payeeVA comes the
     * device block, with payerMobNo in the mobile slot. Then come payeeName, payerVA,
     * accountNumber, ifsc, mmid, mobileNumber, merchantCode, payeeVpaType, remarks and
     * referenceUrl, before add1 to add10.
     */
    public static String buildPayRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.amount + "|" + p.payeeVA + "|" + p.deviceId + "|" + p.payerMobNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.payeeName + "|" + p.payerVA + "|" + p.accountNumber + "|" + p.ifsc + "|" + p.mmid + "|" + p.mobileNumber + "|" + p.merchantCode + "|" + p.payeeVpaType + "|" + p.remarks + "|" + p.referenceUrl + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.payTranInitiateUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * After payerVA comes the credential block (txnId, credType, credSubType, credCode, credKi,
     * credData), then the device block; posted to payTranConfUrl.
     */
    public static String buildMandateRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.payerVA + "|" + p.txnId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.payTranConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * mobileNo appears twice, as the third and the eighth field. The secret question id and answer
     * follow merchantId. Posted to bankAccountListUrl.
     */
    public static String buildRegisterRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.mobileNo + "|" + p.accountProviderId + "|" + p.virtualAddress + "|" + p.bankCode + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.secretQuesId + "|" + p.secretAns + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.bankAccountListUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Carries only pspId, pspRefNo and the ten add fields; posted to bankListUrl.
     */
    public static String buildValidateVpaRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            cipher.toString();
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.bankListUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * After payerVA and accountId comes the device block, then amount, remarks, expiryDuration and
     * referenceUrl; posted to collectInitiateUrl.
     */
    public static String buildRemitterRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.payerVA + "|" + p.accountId + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.amount + "|" + p.remarks + "|" + p.expiryDuration + "|" + p.referenceUrl + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.collectInitiateUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * The only builder whose second field is payerVA and not pspRefNo. Otherwise it matches the
     * buildMandateRequest layout, and it is posted to collectApproveConfUrl.
     */
    public static String buildBeneficiaryRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.payerVA + "|" + p.txnId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.collectApproveConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends the current credential block followed by a newCred block, posted to changeMpinConfUrl.
     * The message ends with a pipe after add10, so it carries one extra, empty, final field.
     */
    public static String buildPendingRequestsRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.txnId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.newCredType + "|" + p.newCredSubType + "|" + p.newCredCode + "|" + p.newCredKi + "|" + p.newCredData + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10 + "|", p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            cipher.toString();
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.changeMpinConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends the credential block with no device data, posted to accBalConfUrl.
     */
    public static String buildAccountDetailsRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.txnId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.accBalConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Account selection travels as a one-element JSON array string inside the pipe message, with
     * defaultFlag "F" here against "T" in buildSetDefaultAccountRequest. The JSON text is not
     * escaped for pipes, so an accountId holding "|" would split the array across fields.
     */
    public static String buildUnsetDefaultAccountRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            JSONObject accountJsonObj = new JSONObject();
            accountJsonObj.put("accId", p.accountId);
            accountJsonObj.put("defaultFlag", "F");
            // The brackets are added by hand around the single object's JSON text, so the field
            // reads [ then that object then ].
            String accountsJson = "[" + accountJsonObj.toString() + "]";
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.virtualAddress + "|" + accountsJson + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.addExplicitAccountUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Same as the unset builder except that bankCode comes before the account array, the flag is
     * "T", and the target is registerExplicitVpaUrl.
     */
    public static String buildSetDefaultAccountRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            JSONObject accountJsonObj = new JSONObject();
            accountJsonObj.put("accId", p.accountId);
            accountJsonObj.put("defaultFlag", "T");
            String accountsJson = "[" + accountJsonObj.toString() + "]";
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.virtualAddress + "|" + p.bankCode + "|" + accountsJson + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.registerExplicitVpaUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Sends accountId, lastSixDigits and expDate, then the device block, to setMpinInitiateUrl.
     */
    public static String buildChangePinRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.accountId + "|" + p.lastSixDigits + "|" + p.expDate + "|" + p.deviceId + "|" + p.mobileNo + "|" + p.simId + "|" + p.geoLocation + "|" + p.address + "|" + p.ipAddress + "|" + p.osVersion + "|" + p.deviceType + "|" + p.packageName + "|" + p.merchantId + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.setMpinInitiateUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * After maskedAccountNumber come two credential blocks, the main one and then the otp one;
     * posted to setMpinConfUrl.
     */
    public static String buildSetPinRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.maskedAccountNumber + "|" + p.txnId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.otpCredType + "|" + p.otpCredSubType + "|" + p.otpCredCode + "|" + p.otpCredKi + "|" + p.otpCredData + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.setMpinConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    /**
     * Looks up by upiTxnRefNo and custRefNo, posted to tranStatusUrl. The JSON is serialized
     * inline in the post call.
     */
    public static String buildMerchantInfoRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.pspRefNo + "|" + p.upiTxnRefNo + "|" + p.custRefNo + "|" + p.add1 + "|" + p.add2 + "|" + p.add3 + "|" + p.add4 + "|" + p.add5 + "|" + p.add6 + "|" + p.add7 + "|" + p.add8 + "|" + p.add9 + "|" + p.add10, p.encKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.tranStatusUrl, "POST", requestBody.toString());
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }
}
