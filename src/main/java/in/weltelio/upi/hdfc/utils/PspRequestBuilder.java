package in.weltelio.upi.hdfc.utils;

import org.json.JSONObject;

/**
 * Builds encrypted PSP (Payment Service Provider) requests, posts them
 * and decrypts the responses.
 */
public final class PspRequestBuilder {

    public static String buildCredentialRequest(RequestParams p) {
        AesHexCipher cipher = new AesHexCipher();
        String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.vpa + "|" + p.mobileNumber + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody.trim());
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String responseString = httpClient.post(UpiUtils.checkVpaUrl, "POST", requestPayload);
            return cipher.decryptFromHex(responseString.trim(), p.encryptionKey);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String buildTransactionHistoryRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.payerVpa + "|" + p.disputeType + "|" + p.referenceNumber + "|" + p.disputeReason + "|" + p.disputeRemarks + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("pspId", p.pspId);
            requestBody.put("requestMsg", encryptedBody);
            String requestPayload = requestBody.toString();
            (new StringBuilder()).append(requestPayload);
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.raiseDisputeUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
            (new StringBuilder()).append(responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildPaymentStatusRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.vpa + "|" + p.fromDate + "|" + p.toDate + "|" + p.mobileNumber + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("pspId", p.pspId);
            requestBody.put("requestMsg", encryptedBody);
            String requestPayload = requestBody.toString();
            (new StringBuilder()).append(requestPayload);
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.disputeListUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
            (new StringBuilder()).append(responseString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildCollectRequest(RequestParams p) {
        String responseString = "";
        String requestPayload = "";
        String cipheredText = "";
        AesHexCipher cipher = new AesHexCipher();
        String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.challengeType + "|" + p.challenge + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody.trim());
            requestBody.put("pspId", p.pspId);
            requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            cipheredText = httpClient.post(UpiUtils.deRegisterUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(cipheredText.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildPayRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.amount + "|" + p.payeeVpa + "|" + p.deviceInfo1 + "|" + p.paymentDeviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.payeeName + "|" + p.counterpartyVpa + "|" + p.payeeAccountNumber + "|" + p.payeeIfsc + "|" + p.payeeMmid + "|" + p.payeeMobile + "|" + p.merchantCode + "|" + p.transactionType + "|" + p.transactionNote + "|" + p.referenceUrl + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.payTranInitiateUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildMandateRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.payerVpa + "|" + p.transactionId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.payTranConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildRegisterRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.mobileNumber + "|" + p.accountProviderId + "|" + p.vpa + "|" + p.bankCode + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.challengeType + "|" + p.challenge + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.bankAccountListUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildValidateVpaRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            cipher.toString();
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.bankListUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildRemitterRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.counterpartyVpa + "|" + p.accountId + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.amount + "|" + p.transactionNote + "|" + p.collectExpiry + "|" + p.referenceUrl + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.collectInitiateUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildBeneficiaryRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.payerVpa + "|" + p.transactionId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.collectApproveConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildPendingRequestsRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.transactionId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.newCredType + "|" + p.newCredSubType + "|" + p.newCredCode + "|" + p.newCredKi + "|" + p.newCredData + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10 + "|", p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            cipher.toString();
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.changeMpinConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildAccountDetailsRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.transactionId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.accBalConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildUnsetDefaultAccountRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            JSONObject accountJsonObj = new JSONObject();
            accountJsonObj.put("accId", p.accountId);
            accountJsonObj.put("defaultFlag", "F");
            String accountsJson = "[" + accountJsonObj.toString() + "]";
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.vpa + "|" + accountsJson + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.addExplicitAccountUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildSetDefaultAccountRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            JSONObject accountJsonObj = new JSONObject();
            accountJsonObj.put("accId", p.accountId);
            accountJsonObj.put("defaultFlag", "T");
            String accountsJson = "[" + accountJsonObj.toString() + "]";
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.vpa + "|" + p.bankCode + "|" + accountsJson + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.registerExplicitVpaUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildChangePinRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.accountId + "|" + p.cardLastDigits + "|" + p.cardExpiry + "|" + p.deviceInfo1 + "|" + p.deviceInfo2 + "|" + p.deviceInfo3 + "|" + p.deviceInfo4 + "|" + p.deviceInfo5 + "|" + p.deviceInfo6 + "|" + p.deviceInfo7 + "|" + p.deviceInfo8 + "|" + p.deviceInfo9 + "|" + p.deviceInfo10 + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.setMpinInitiateUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildSetPinRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.maskedAccountNumber + "|" + p.transactionId + "|" + p.credType + "|" + p.credSubType + "|" + p.credCode + "|" + p.credKi + "|" + p.credData + "|" + p.otpCredType + "|" + p.otpCredSubType + "|" + p.otpCredCode + "|" + p.otpCredKi + "|" + p.otpCredData + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            String requestPayload = requestBody.toString();
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.setMpinConfUrl, "POST", requestPayload);
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }

    public static String buildMerchantInfoRequest(RequestParams p) {
        String responseString = "";
        try {
            AesHexCipher cipher = new AesHexCipher();
            String encryptedBody = cipher.encryptToHex(p.pspId + "|" + p.requestId + "|" + p.transactionId + "|" + p.referenceNumber + "|" + p.addInfo1 + "|" + p.addInfo2 + "|" + p.addInfo3 + "|" + p.addInfo4 + "|" + p.addInfo5 + "|" + p.addInfo6 + "|" + p.addInfo7 + "|" + p.addInfo8 + "|" + p.addInfo9 + "|" + p.addInfo10, p.encryptionKey);
            JSONObject requestBody = new JSONObject();
            requestBody.put("requestMsg", encryptedBody);
            requestBody.put("pspId", p.pspId);
            HttpClient2 httpClient = new HttpClient2();
            String serverResponse = httpClient.post(UpiUtils.tranStatusUrl, "POST", requestBody.toString());
            responseString = cipher.decryptFromHex(serverResponse.trim(), p.encryptionKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return responseString;
    }
}
