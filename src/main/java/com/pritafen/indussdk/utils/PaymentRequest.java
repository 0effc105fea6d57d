package com.pritafen.indussdk.utils;

/**
 * One request of the SDK: what a screen gathers from its extras and the device, what a task
 * adds from the PSP's first reply, and what the NPCI library adds (credentials). Every value is a
 * String; each has one name, used by the screens, the tasks and PaymentRequestBuilder alike.
 */
public class PaymentRequest {

    private String aadhar;
    private String accHolderName;
    private String accId;
    private String accList;
    private String accRef;
    private String accReqType;
    private String accountNo;
    private String accountNumber;
    private String accountType;
    private String add1;
    private String add10;
    private String add2;
    private String add3;
    private String add4;
    private String add5;
    private String add6;
    private String add7;
    private String add8;
    private String add9;
    private String address1;
    private String address2;
    private String address3;
    private String amount;
    private String app;
    private String appPin;
    private String appType;
    private String appVersion;
    private String approvalNo;
    private String bankCode;
    private String capability;
    private String channel;
    private String collectType;
    private String credAllowed;
    private String credParam1;
    private String credParam2;
    private String credParam3;
    private String credParam4;
    private String credParam5;
    private String credSubType;
    private String credType;
    private String custRefId;
    private String custRefNo;
    private String dateFrom;
    private String dateTo;
    private String defaultFlag;
    private String deregisterReason;
    private String deviceId;
    private String deviceModel;
    private String deviceType;
    private String disputeRemark;
    private String disputeType;
    private String email;
    private String encKey;
    private String expDate;
    private String gcmId;
    private String geoCode;
    private String ifsc;
    private String iin;
    private String ip;
    private String keyCode;
    private String lastSixDigitNo;
    private String location;
    private String manageFlag;
    private String mmid;
    private String mobileNo;
    private String mpinLength;
    private String name;
    private String newCredParam1;
    private String newCredParam2;
    private String newCredParam3;
    private String newCredParam4;
    private String newCredParam5;
    private String npciTrnRefNo;
    private String npciTxnId;
    private String os;
    private String otpParam1;
    private String otpParam2;
    private String otpParam3;
    private String otpParam4;
    private String otpParam5;
    private String payeeName;
    private String payeeVa;
    private String payeeVpaType;
    private String payerName;
    private String payerVa;
    private String profileId;
    private String pspId;
    private String pspRefNo;
    private String pspTrnRefNo;
    private String refNo;
    private String referenceId;
    private String regDate;
    private String regRefId;
    private String regReqId;
    private String registrationRef;
    private String remarks;
    private String reqType;
    private String requestType;
    private String responseCode;
    private String salt;
    private String sdkVersion;
    private String secAns;
    private String secQuestionId;
    private String seqQuesId;
    private String seqQuesList;
    private String seqQuesName;
    private String sessionId;
    private String setMpinCred1;
    private String setMpinCred2;
    private String setMpinCred3;
    private String setMpinCred4;
    private String setMpinCred5;
    private String setMpinParam1;
    private String setMpinParam2;
    private String source;
    private String status;
    private String statusDesc;
    private String targetDate;
    private String tempRefId;
    private String trnAuthDate;
    private String trnRefNo;
    private String txnId;
    private String txnNote;
    private String txnType;
    private String updateType;
    private String virtualAddress;
    private String xmlPayload;

    public String getAadhar() {
        return aadhar;
    }

    public void setAadhar(String aadhar) {
        this.aadhar = aadhar;
    }

    public String getAccHolderName() {
        return accHolderName;
    }

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
    }

    public String getAccList() {
        return accList;
    }

    public String getAccRef() {
        return accRef;
    }

    public void setAccRef(String accRef) {
        this.accRef = accRef;
    }

    public void setAccReqType(String accReqType) {
        this.accReqType = accReqType;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAdd1() {
        return add1;
    }

    public void setAdd1(String add1) {
        this.add1 = add1;
    }

    public String getAdd10() {
        return add10;
    }

    public void setAdd10(String add10) {
        this.add10 = add10;
    }

    public String getAdd2() {
        return add2;
    }

    public void setAdd2(String add2) {
        this.add2 = add2;
    }

    public String getAdd3() {
        return add3;
    }

    public void setAdd3(String add3) {
        this.add3 = add3;
    }

    public String getAdd4() {
        return add4;
    }

    public void setAdd4(String add4) {
        this.add4 = add4;
    }

    public String getAdd5() {
        return add5;
    }

    public void setAdd5(String add5) {
        this.add5 = add5;
    }

    public String getAdd6() {
        return add6;
    }

    public void setAdd6(String add6) {
        this.add6 = add6;
    }

    public String getAdd7() {
        return add7;
    }

    public void setAdd7(String add7) {
        this.add7 = add7;
    }

    public String getAdd8() {
        return add8;
    }

    public void setAdd8(String add8) {
        this.add8 = add8;
    }

    public String getAdd9() {
        return add9;
    }

    public void setAdd9(String add9) {
        this.add9 = add9;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setAppPin(String appPin) {
        this.appPin = appPin;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setApprovalNo(String approvalNo) {
        this.approvalNo = approvalNo;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getCollectType() {
        return collectType;
    }

    public void setCollectType(String collectType) {
        this.collectType = collectType;
    }

    public void setCredAllowed(String credAllowed) {
        this.credAllowed = credAllowed;
    }

    public String getCredParam1() {
        return credParam1;
    }

    public void setCredParam1(String credParam1) {
        this.credParam1 = credParam1;
    }

    public String getCredParam2() {
        return credParam2;
    }

    public void setCredParam2(String credParam2) {
        this.credParam2 = credParam2;
    }

    public String getCredParam3() {
        return credParam3;
    }

    public void setCredParam3(String credParam3) {
        this.credParam3 = credParam3;
    }

    public String getCredParam4() {
        return credParam4;
    }

    public void setCredParam4(String credParam4) {
        this.credParam4 = credParam4;
    }

    public String getCredParam5() {
        return credParam5;
    }

    public void setCredParam5(String credParam5) {
        this.credParam5 = credParam5;
    }

    public void setCredSubType(String credSubType) {
        this.credSubType = credSubType;
    }

    public void setCredType(String credType) {
        this.credType = credType;
    }

    public String getCustRefId() {
        return custRefId;
    }

    public void setCustRefId(String custRefId) {
        this.custRefId = custRefId;
    }

    public String getCustRefNo() {
        return custRefNo;
    }

    public void setCustRefNo(String custRefNo) {
        this.custRefNo = custRefNo;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public void setDefaultFlag(String defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public String getDeregisterReason() {
        return deregisterReason;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDisputeRemark() {
        return disputeRemark;
    }

    public void setDisputeRemark(String disputeRemark) {
        this.disputeRemark = disputeRemark;
    }

    public String getDisputeType() {
        return disputeType;
    }

    public void setDisputeType(String disputeType) {
        this.disputeType = disputeType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEncKey() {
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getGcmId() {
        return gcmId;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public String getGeoCode() {
        return geoCode;
    }

    public void setGeoCode(String geoCode) {
        this.geoCode = geoCode;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getIin() {
        return iin;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public String getLastSixDigitNo() {
        return lastSixDigitNo;
    }

    public void setLastSixDigitNo(String lastSixDigitNo) {
        this.lastSixDigitNo = lastSixDigitNo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getManageFlag() {
        return manageFlag;
    }

    public void setManageFlag(String manageFlag) {
        this.manageFlag = manageFlag;
    }

    public String getMmid() {
        return mmid;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getMpinLength() {
        return mpinLength;
    }

    public void setMpinLength(String mpinLength) {
        this.mpinLength = mpinLength;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewCredParam1() {
        return newCredParam1;
    }

    public void setNewCredParam1(String newCredParam1) {
        this.newCredParam1 = newCredParam1;
    }

    public String getNewCredParam2() {
        return newCredParam2;
    }

    public void setNewCredParam2(String newCredParam2) {
        this.newCredParam2 = newCredParam2;
    }

    public String getNewCredParam3() {
        return newCredParam3;
    }

    public void setNewCredParam3(String newCredParam3) {
        this.newCredParam3 = newCredParam3;
    }

    public String getNewCredParam4() {
        return newCredParam4;
    }

    public void setNewCredParam4(String newCredParam4) {
        this.newCredParam4 = newCredParam4;
    }

    public String getNewCredParam5() {
        return newCredParam5;
    }

    public void setNewCredParam5(String newCredParam5) {
        this.newCredParam5 = newCredParam5;
    }

    public String getNpciTrnRefNo() {
        return npciTrnRefNo;
    }

    public void setNpciTrnRefNo(String npciTrnRefNo) {
        this.npciTrnRefNo = npciTrnRefNo;
    }

    public void setNpciTxnId(String npciTxnId) {
        this.npciTxnId = npciTxnId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOtpParam1() {
        return otpParam1;
    }

    public String getOtpParam2() {
        return otpParam2;
    }

    public String getOtpParam3() {
        return otpParam3;
    }

    public String getOtpParam4() {
        return otpParam4;
    }

    public String getOtpParam5() {
        return otpParam5;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getPayeeVa() {
        return payeeVa;
    }

    public void setPayeeVa(String payeeVa) {
        this.payeeVa = payeeVa;
    }

    public String getPayeeVpaType() {
        return payeeVpaType;
    }

    public void setPayeeVpaType(String payeeVpaType) {
        this.payeeVpaType = payeeVpaType;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getPayerVa() {
        return payerVa;
    }

    public void setPayerVa(String payerVa) {
        this.payerVa = payerVa;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getPspId() {
        return pspId;
    }

    public void setPspId(String pspId) {
        this.pspId = pspId;
    }

    public String getPspRefNo() {
        return pspRefNo;
    }

    public void setPspRefNo(String pspRefNo) {
        this.pspRefNo = pspRefNo;
    }

    public String getPspTrnRefNo() {
        return pspTrnRefNo;
    }

    public void setPspTrnRefNo(String pspTrnRefNo) {
        this.pspTrnRefNo = pspTrnRefNo;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getRegRefId() {
        return regRefId;
    }

    public void setRegRefId(String regRefId) {
        this.regRefId = regRefId;
    }

    public String getRegReqId() {
        return regReqId;
    }

    public void setRegReqId(String regReqId) {
        this.regReqId = regReqId;
    }

    public String getRegistrationRef() {
        return registrationRef;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setReqType(String reqType) {
        this.reqType = reqType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSecAns() {
        return secAns;
    }

    public void setSecAns(String secAns) {
        this.secAns = secAns;
    }

    public String getSecQuestionId() {
        return secQuestionId;
    }

    public void setSecQuestionId(String secQuestionId) {
        this.secQuestionId = secQuestionId;
    }

    public String getSeqQuesId() {
        return seqQuesId;
    }

    public String getSeqQuesList() {
        return seqQuesList;
    }

    public String getSeqQuesName() {
        return seqQuesName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSetMpinCred1() {
        return setMpinCred1;
    }

    public void setSetMpinCred1(String setMpinCred1) {
        this.setMpinCred1 = setMpinCred1;
    }

    public String getSetMpinCred2() {
        return setMpinCred2;
    }

    public void setSetMpinCred2(String setMpinCred2) {
        this.setMpinCred2 = setMpinCred2;
    }

    public String getSetMpinCred3() {
        return setMpinCred3;
    }

    public void setSetMpinCred3(String setMpinCred3) {
        this.setMpinCred3 = setMpinCred3;
    }

    public String getSetMpinCred4() {
        return setMpinCred4;
    }

    public void setSetMpinCred4(String setMpinCred4) {
        this.setMpinCred4 = setMpinCred4;
    }

    public String getSetMpinCred5() {
        return setMpinCred5;
    }

    public void setSetMpinCred5(String setMpinCred5) {
        this.setMpinCred5 = setMpinCred5;
    }

    public String getSetMpinParam1() {
        return setMpinParam1;
    }

    public String getSetMpinParam2() {
        return setMpinParam2;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getTargetDate() {
        return targetDate;
    }

    public void setTempRefId(String tempRefId) {
        this.tempRefId = tempRefId;
    }

    public void setTrnAuthDate(String trnAuthDate) {
        this.trnAuthDate = trnAuthDate;
    }

    public String getTrnRefNo() {
        return trnRefNo;
    }

    public void setTrnRefNo(String trnRefNo) {
        this.trnRefNo = trnRefNo;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getTxnNote() {
        return txnNote;
    }

    public void setTxnNote(String txnNote) {
        this.txnNote = txnNote;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public String getVirtualAddress() {
        return virtualAddress;
    }

    public void setVirtualAddress(String virtualAddress) {
        this.virtualAddress = virtualAddress;
    }

    public void setXmlPayload(String xmlPayload) {
        this.xmlPayload = xmlPayload;
    }
}
