package com.pritafen.indussdk.utils;

/**
 * One request of the SDK: what a screen gathers from its extras and the device, what a task
 * adds from the PSP's first reply, and what the NPCI library adds (credentials). Every value is a
 * String; each has one name, used by the screens, the tasks and PaymentRequestBuilder alike.
 */
public class PaymentRequest {
    private String aadhar, accHolderName, accId, accList, accRef, accReqType, accountNo, accountNumber, accountType, add1, add10, add2, add3, add4, add5, add6, add7, add8, add9, address1, address2, address3, amount, app, appPin, appType, appVersion, approvalNo, bankCode, capability, channel, collectType, credAllowed, credParam1, credParam2, credParam3, credParam4, credParam5, credSubType, credType, custRefId, custRefNo, dateFrom, dateTo, defaultFlag, deregisterReason, deviceId, deviceModel, deviceType, disputeRemark, disputeType, email, encKey, expDate, gcmId, geoCode, ifsc, iin, ip, keyCode, lastSixDigitNo, location, manageFlag, mmid, mobileNo, mpinLength, name, newCredParam1, newCredParam2, newCredParam3, newCredParam4, newCredParam5, npciTrnRefNo, npciTxnId, os, otpParam1, otpParam2, otpParam3, otpParam4, otpParam5, payeeName, payeeVa, payeeVpaType, payerName, payerVa, profileId, pspId, pspRefNo, pspTrnRefNo, refNo, referenceId, regDate, regRefId, regReqId, registrationRef, remarks, reqType, requestType, responseCode, salt, sdkVersion, secAns, secQuestionId, seqQuesId, seqQuesList, seqQuesName, sessionId, setMpinCred1, setMpinCred2, setMpinCred3, setMpinCred4, setMpinCred5, setMpinParam1, setMpinParam2, source, status, statusDesc, targetDate, tempRefId, trnAuthDate, trnRefNo, txnId, txnNote, txnType, updateType, virtualAddress, xmlPayload;

    public String getAadhar() { return aadhar; }
    public void setAadhar(String aadhar) { this.aadhar = aadhar; }
    public String getAccHolderName() { return accHolderName; }
    public void setAccHolderName(String accHolderName) { this.accHolderName = accHolderName; }
    public String getAccId() { return accId; }
    public void setAccId(String accId) { this.accId = accId; }
    public String getAccList() { return accList; }
    public void setAccList(String accList) { this.accList = accList; }
    public String getAccRef() { return accRef; }
    public void setAccRef(String accRef) { this.accRef = accRef; }
    public String getAccReqType() { return accReqType; }
    public void setAccReqType(String accReqType) { this.accReqType = accReqType; }
    public String getAccountNo() { return accountNo; }
    public void setAccountNo(String accountNo) { this.accountNo = accountNo; }
    public String getAccountNumber() { return accountNumber; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
    public String getAccountType() { return accountType; }
    public void setAccountType(String accountType) { this.accountType = accountType; }
    public String getAdd1() { return add1; }
    public void setAdd1(String add1) { this.add1 = add1; }
    public String getAdd10() { return add10; }
    public void setAdd10(String add10) { this.add10 = add10; }
    public String getAdd2() { return add2; }
    public void setAdd2(String add2) { this.add2 = add2; }
    public String getAdd3() { return add3; }
    public void setAdd3(String add3) { this.add3 = add3; }
    public String getAdd4() { return add4; }
    public void setAdd4(String add4) { this.add4 = add4; }
    public String getAdd5() { return add5; }
    public void setAdd5(String add5) { this.add5 = add5; }
    public String getAdd6() { return add6; }
    public void setAdd6(String add6) { this.add6 = add6; }
    public String getAdd7() { return add7; }
    public void setAdd7(String add7) { this.add7 = add7; }
    public String getAdd8() { return add8; }
    public void setAdd8(String add8) { this.add8 = add8; }
    public String getAdd9() { return add9; }
    public void setAdd9(String add9) { this.add9 = add9; }
    public String getAddress1() { return address1; }
    public void setAddress1(String address1) { this.address1 = address1; }
    public String getAddress2() { return address2; }
    public void setAddress2(String address2) { this.address2 = address2; }
    public String getAddress3() { return address3; }
    public void setAddress3(String address3) { this.address3 = address3; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getApp() { return app; }
    public void setApp(String app) { this.app = app; }
    public String getAppPin() { return appPin; }
    public void setAppPin(String appPin) { this.appPin = appPin; }
    public String getAppType() { return appType; }
    public void setAppType(String appType) { this.appType = appType; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getApprovalNo() { return approvalNo; }
    public void setApprovalNo(String approvalNo) { this.approvalNo = approvalNo; }
    public String getBankCode() { return bankCode; }
    public void setBankCode(String bankCode) { this.bankCode = bankCode; }
    public String getCapability() { return capability; }
    public void setCapability(String capability) { this.capability = capability; }
    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public String getCollectType() { return collectType; }
    public void setCollectType(String collectType) { this.collectType = collectType; }
    public String getCredAllowed() { return credAllowed; }
    public void setCredAllowed(String credAllowed) { this.credAllowed = credAllowed; }
    public String getCredParam1() { return credParam1; }
    public void setCredParam1(String credParam1) { this.credParam1 = credParam1; }
    public String getCredParam2() { return credParam2; }
    public void setCredParam2(String credParam2) { this.credParam2 = credParam2; }
    public String getCredParam3() { return credParam3; }
    public void setCredParam3(String credParam3) { this.credParam3 = credParam3; }
    public String getCredParam4() { return credParam4; }
    public void setCredParam4(String credParam4) { this.credParam4 = credParam4; }
    public String getCredParam5() { return credParam5; }
    public void setCredParam5(String credParam5) { this.credParam5 = credParam5; }
    public String getCredSubType() { return credSubType; }
    public void setCredSubType(String credSubType) { this.credSubType = credSubType; }
    public String getCredType() { return credType; }
    public void setCredType(String credType) { this.credType = credType; }
    public String getCustRefId() { return custRefId; }
    public void setCustRefId(String custRefId) { this.custRefId = custRefId; }
    public String getCustRefNo() { return custRefNo; }
    public void setCustRefNo(String custRefNo) { this.custRefNo = custRefNo; }
    public String getDateFrom() { return dateFrom; }
    public void setDateFrom(String dateFrom) { this.dateFrom = dateFrom; }
    public String getDateTo() { return dateTo; }
    public void setDateTo(String dateTo) { this.dateTo = dateTo; }
    public String getDefaultFlag() { return defaultFlag; }
    public void setDefaultFlag(String defaultFlag) { this.defaultFlag = defaultFlag; }
    public String getDeregisterReason() { return deregisterReason; }
    public void setDeregisterReason(String deregisterReason) { this.deregisterReason = deregisterReason; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceModel() { return deviceModel; }
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
    public String getDeviceType() { return deviceType; }
    public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
    public String getDisputeRemark() { return disputeRemark; }
    public void setDisputeRemark(String disputeRemark) { this.disputeRemark = disputeRemark; }
    public String getDisputeType() { return disputeType; }
    public void setDisputeType(String disputeType) { this.disputeType = disputeType; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getEncKey() { return encKey; }
    public void setEncKey(String encKey) { this.encKey = encKey; }
    public String getExpDate() { return expDate; }
    public void setExpDate(String expDate) { this.expDate = expDate; }
    public String getGcmId() { return gcmId; }
    public void setGcmId(String gcmId) { this.gcmId = gcmId; }
    public String getGeoCode() { return geoCode; }
    public void setGeoCode(String geoCode) { this.geoCode = geoCode; }
    public String getIfsc() { return ifsc; }
    public void setIfsc(String ifsc) { this.ifsc = ifsc; }
    public String getIin() { return iin; }
    public void setIin(String iin) { this.iin = iin; }
    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getKeyCode() { return keyCode; }
    public void setKeyCode(String keyCode) { this.keyCode = keyCode; }
    public String getLastSixDigitNo() { return lastSixDigitNo; }
    public void setLastSixDigitNo(String lastSixDigitNo) { this.lastSixDigitNo = lastSixDigitNo; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public String getManageFlag() { return manageFlag; }
    public void setManageFlag(String manageFlag) { this.manageFlag = manageFlag; }
    public String getMmid() { return mmid; }
    public void setMmid(String mmid) { this.mmid = mmid; }
    public String getMobileNo() { return mobileNo; }
    public void setMobileNo(String mobileNo) { this.mobileNo = mobileNo; }
    public String getMpinLength() { return mpinLength; }
    public void setMpinLength(String mpinLength) { this.mpinLength = mpinLength; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNewCredParam1() { return newCredParam1; }
    public void setNewCredParam1(String newCredParam1) { this.newCredParam1 = newCredParam1; }
    public String getNewCredParam2() { return newCredParam2; }
    public void setNewCredParam2(String newCredParam2) { this.newCredParam2 = newCredParam2; }
    public String getNewCredParam3() { return newCredParam3; }
    public void setNewCredParam3(String newCredParam3) { this.newCredParam3 = newCredParam3; }
    public String getNewCredParam4() { return newCredParam4; }
    public void setNewCredParam4(String newCredParam4) { this.newCredParam4 = newCredParam4; }
    public String getNewCredParam5() { return newCredParam5; }
    public void setNewCredParam5(String newCredParam5) { this.newCredParam5 = newCredParam5; }
    public String getNpciTrnRefNo() { return npciTrnRefNo; }
    public void setNpciTrnRefNo(String npciTrnRefNo) { this.npciTrnRefNo = npciTrnRefNo; }
    public String getNpciTxnId() { return npciTxnId; }
    public void setNpciTxnId(String npciTxnId) { this.npciTxnId = npciTxnId; }
    public String getOs() { return os; }
    public void setOs(String os) { this.os = os; }
    public String getOtpParam1() { return otpParam1; }
    public void setOtpParam1(String otpParam1) { this.otpParam1 = otpParam1; }
    public String getOtpParam2() { return otpParam2; }
    public void setOtpParam2(String otpParam2) { this.otpParam2 = otpParam2; }
    public String getOtpParam3() { return otpParam3; }
    public void setOtpParam3(String otpParam3) { this.otpParam3 = otpParam3; }
    public String getOtpParam4() { return otpParam4; }
    public void setOtpParam4(String otpParam4) { this.otpParam4 = otpParam4; }
    public String getOtpParam5() { return otpParam5; }
    public void setOtpParam5(String otpParam5) { this.otpParam5 = otpParam5; }
    public String getPayeeName() { return payeeName; }
    public void setPayeeName(String payeeName) { this.payeeName = payeeName; }
    public String getPayeeVa() { return payeeVa; }
    public void setPayeeVa(String payeeVa) { this.payeeVa = payeeVa; }
    public String getPayeeVpaType() { return payeeVpaType; }
    public void setPayeeVpaType(String payeeVpaType) { this.payeeVpaType = payeeVpaType; }
    public String getPayerName() { return payerName; }
    public void setPayerName(String payerName) { this.payerName = payerName; }
    public String getPayerVa() { return payerVa; }
    public void setPayerVa(String payerVa) { this.payerVa = payerVa; }
    public String getProfileId() { return profileId; }
    public void setProfileId(String profileId) { this.profileId = profileId; }
    public String getPspId() { return pspId; }
    public void setPspId(String pspId) { this.pspId = pspId; }
    public String getPspRefNo() { return pspRefNo; }
    public void setPspRefNo(String pspRefNo) { this.pspRefNo = pspRefNo; }
    public String getPspTrnRefNo() { return pspTrnRefNo; }
    public void setPspTrnRefNo(String pspTrnRefNo) { this.pspTrnRefNo = pspTrnRefNo; }
    public String getRefNo() { return refNo; }
    public void setRefNo(String refNo) { this.refNo = refNo; }
    public String getReferenceId() { return referenceId; }
    public void setReferenceId(String referenceId) { this.referenceId = referenceId; }
    public String getRegDate() { return regDate; }
    public void setRegDate(String regDate) { this.regDate = regDate; }
    public String getRegRefId() { return regRefId; }
    public void setRegRefId(String regRefId) { this.regRefId = regRefId; }
    public String getRegReqId() { return regReqId; }
    public void setRegReqId(String regReqId) { this.regReqId = regReqId; }
    public String getRegistrationRef() { return registrationRef; }
    public void setRegistrationRef(String registrationRef) { this.registrationRef = registrationRef; }
    public String getRemarks() { return remarks; }
    public void setRemarks(String remarks) { this.remarks = remarks; }
    public String getReqType() { return reqType; }
    public void setReqType(String reqType) { this.reqType = reqType; }
    public String getRequestType() { return requestType; }
    public void setRequestType(String requestType) { this.requestType = requestType; }
    public String getResponseCode() { return responseCode; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
    public String getSalt() { return salt; }
    public void setSalt(String salt) { this.salt = salt; }
    public String getSdkVersion() { return sdkVersion; }
    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
    public String getSecAns() { return secAns; }
    public void setSecAns(String secAns) { this.secAns = secAns; }
    public String getSecQuestionId() { return secQuestionId; }
    public void setSecQuestionId(String secQuestionId) { this.secQuestionId = secQuestionId; }
    public String getSeqQuesId() { return seqQuesId; }
    public void setSeqQuesId(String seqQuesId) { this.seqQuesId = seqQuesId; }
    public String getSeqQuesList() { return seqQuesList; }
    public void setSeqQuesList(String seqQuesList) { this.seqQuesList = seqQuesList; }
    public String getSeqQuesName() { return seqQuesName; }
    public void setSeqQuesName(String seqQuesName) { this.seqQuesName = seqQuesName; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getSetMpinCred1() { return setMpinCred1; }
    public void setSetMpinCred1(String setMpinCred1) { this.setMpinCred1 = setMpinCred1; }
    public String getSetMpinCred2() { return setMpinCred2; }
    public void setSetMpinCred2(String setMpinCred2) { this.setMpinCred2 = setMpinCred2; }
    public String getSetMpinCred3() { return setMpinCred3; }
    public void setSetMpinCred3(String setMpinCred3) { this.setMpinCred3 = setMpinCred3; }
    public String getSetMpinCred4() { return setMpinCred4; }
    public void setSetMpinCred4(String setMpinCred4) { this.setMpinCred4 = setMpinCred4; }
    public String getSetMpinCred5() { return setMpinCred5; }
    public void setSetMpinCred5(String setMpinCred5) { this.setMpinCred5 = setMpinCred5; }
    public String getSetMpinParam1() { return setMpinParam1; }
    public void setSetMpinParam1(String setMpinParam1) { this.setMpinParam1 = setMpinParam1; }
    public String getSetMpinParam2() { return setMpinParam2; }
    public void setSetMpinParam2(String setMpinParam2) { this.setMpinParam2 = setMpinParam2; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getStatusDesc() { return statusDesc; }
    public void setStatusDesc(String statusDesc) { this.statusDesc = statusDesc; }
    public String getTargetDate() { return targetDate; }
    public void setTargetDate(String targetDate) { this.targetDate = targetDate; }
    public String getTempRefId() { return tempRefId; }
    public void setTempRefId(String tempRefId) { this.tempRefId = tempRefId; }
    public String getTrnAuthDate() { return trnAuthDate; }
    public void setTrnAuthDate(String trnAuthDate) { this.trnAuthDate = trnAuthDate; }
    public String getTrnRefNo() { return trnRefNo; }
    public void setTrnRefNo(String trnRefNo) { this.trnRefNo = trnRefNo; }
    public String getTxnId() { return txnId; }
    public void setTxnId(String txnId) { this.txnId = txnId; }
    public String getTxnNote() { return txnNote; }
    public void setTxnNote(String txnNote) { this.txnNote = txnNote; }
    public String getTxnType() { return txnType; }
    public void setTxnType(String txnType) { this.txnType = txnType; }
    public String getUpdateType() { return updateType; }
    public void setUpdateType(String updateType) { this.updateType = updateType; }
    public String getVirtualAddress() { return virtualAddress; }
    public void setVirtualAddress(String virtualAddress) { this.virtualAddress = virtualAddress; }
    public String getXmlPayload() { return xmlPayload; }
    public void setXmlPayload(String xmlPayload) { this.xmlPayload = xmlPayload; }
}
