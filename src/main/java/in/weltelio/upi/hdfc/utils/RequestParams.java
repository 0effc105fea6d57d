package in.weltelio.upi.hdfc.utils;

/**
 * The values of one PSP request or reply, carried from a screen to its task, to PspRequestBuilder
 * and to NPCILib; every field is a plain string.
 */
public class RequestParams {
    public String aadhar, accReqType, account, accountId, accountNumber, accountProviderId, add1, add2;
    public String add3, add4, add5, add6, add7, add8, add9, add10;
    public String address, amount, bankCode, bankId, bankName, collectType, config, credCode;
    public String credData, credKi, credSubType, credType, custRefNo, deviceId, deviceType, disputeReason;
    public String disputeRemark, disputeType, encKey, errorCode, expDate, expiry, expiryDuration, fromDate;
    public String gcmId, geoLocation, ifsc, iin, ipAddress, lastSixDigits, maskedAccountNumber, merchantCode;
    public String merchantId, mmid, mobileNo, mobileNumber, name, newCredCode, newCredData, newCredKi;
    public String newCredSubType, newCredType, npciRefNo, osVersion, otpCredCode, otpCredData, otpCredKi, otpCredSubType;
    public String otpCredType, packageName, payeeCode, payeeName, payeeVA, payeeVpaType, payerMobNo, payerVA;
    public String pinLength, pspId, pspRefId, pspRefNo, pspReqMsg, refId, referenceUrl, refreshFlag;
    public String regId, regRefId, regReqId, remarks, reqType, requestId, requestType, responseCode;
    public String responseDesc, responseField1, responseField8, responseField9, responseField10, responseField11, responseField12, responseField13;
    public String responseField14, responseField15, responseField16, responseField17, responseField18, responseField21, responseField23, responseField24;
    public String responseTime, secretAns, secretQuesId, simId, status, statusDesc, tempRefId, ticketNo;
    public String toDate, trnAuthDate, txnId, txnNote, txnStatus, updateType, upiTxnId, upiTxnRefNo;
    public String vaReqType, virtualAddress, vpaStatus;
}
