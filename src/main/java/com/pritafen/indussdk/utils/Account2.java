/*
 * Holds a flat, mutable set of String values that describe one payment transaction: payer and
 * payee details, amount and currency, addresses, PSP details, message and security values, and
 * numbered reserved and flag slots. Nothing is computed, validated or converted. Each setter
 * stores its argument as given, null included, and each getter returns what was last stored, or
 * null if nothing was. The class implements Serializable, so a filled instance can be written with
 * Java serialization. No field is transient, so default serialization writes every one of them.
 */
package com.pritafen.indussdk.utils;

import java.io.Serializable;

/**
 * Only the five fields below are declared at the top; every other field is in the block after the
 * last accessor. Java allows this because methods may use instance fields declared later in the
 * class. Getter and setter pairs are not kept side by side (getOtp and setOtp are far apart), so
 * search by name before changing one.
 */
public class Account2 implements Serializable {

    /**
     * Fields have package-private access, so any class in com.pritafen.indussdk.utils can read or
     * overwrite them directly without going through the setters. Validation added to a setter
     * would not cover those direct writes.
     */
    String payeeAccount;
    String payerAccount;
    String payeeName;
    String payerName;
    String txnId;

    public String getPayeeAccount() {
        return payeeAccount;
    }

    public void setPayeeAccount(String payeeAccount) {
        this.payeeAccount = payeeAccount;
    }

    public String getPayerAccount() {
        return payerAccount;
    }

    public void setPayerAccount(String payerAccount) {
        this.payerAccount = payerAccount;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public void setPayeeName(String payeeName) {
        this.payeeName = payeeName;
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    /**
     * Type, amount and currency are plain strings. An amount such as "100.50" is kept exactly as
     * passed, with no parsing, rounding or check that it is numeric.
     */
    public String getTxnType() {
        return txnType;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * vpa, payerVpa and payeeVpa are three independent fields. Setting one leaves the other two
     * unchanged, so a caller must fill whichever one the code reading this object looks at.
     */
    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getPayerVpa() {
        return payerVpa;
    }

    public void setPayerVpa(String payerVpa) {
        this.payerVpa = payerVpa;
    }

    public String getPayeeVpa() {
        return payeeVpa;
    }

    public void setPayeeVpa(String payeeVpa) {
        this.payeeVpa = payeeVpa;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getRefCode() {
        return refCode;
    }

    public void setRefCode(String refCode) {
        this.refCode = refCode;
    }

    public String getOrgTxnId() {
        return orgTxnId;
    }

    public void setOrgTxnId(String orgTxnId) {
        this.orgTxnId = orgTxnId;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getRefUrl() {
        return refUrl;
    }

    public void setRefUrl(String refUrl) {
        this.refUrl = refUrl;
    }

    /**
     * Expiry, ttl and timeout are separate strings, and this class enforces no unit or format on
     * them. A value such as "30" means seconds, minutes or anything else only by agreement between
     * whoever sets it and whoever reads it.
     */
    public String getExpiry() {
        return expiry;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getOtp() {
        return otp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getReqMsgId() {
        return reqMsgId;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    /**
     * Session and security values (sessionKey, nonce, salt, iv, checksum, signatureValue, token)
     * are Strings as well. Any binary value must already be text-encoded, for example with
     * CryptoHelper.toHex, before it can be stored.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getNonce() {
        return nonce;
    }

    public void setReserved8(String reserved8) {
        this.reserved8 = reserved8;
    }

    public String getSalt() {
        return salt;
    }

    public void setReserved9(String reserved9) {
        this.reserved9 = reserved9;
    }

    public String getIv() {
        return iv;
    }

    public void setReserved10(String reserved10) {
        this.reserved10 = reserved10;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSignatureValue() {
        return signatureValue;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getToken() {
        return token;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getChannel() {
        return channel;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getPspName() {
        return pspName;
    }

    public void setSignatureValue(String signatureValue) {
        this.signatureValue = signatureValue;
    }

    public String getPspCode() {
        return pspCode;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPspRegion() {
        return pspRegion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setPspName(String pspName) {
        this.pspName = pspName;
    }

    public void setPspCode(String pspCode) {
        this.pspCode = pspCode;
    }

    public void setPspRegion(String pspRegion) {
        this.pspRegion = pspRegion;
    }

    public String getReserved25() {
        return reserved25;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getReserved26() {
        return reserved26;
    }

    public void setReqMsgId(String reqMsgId) {
        this.reqMsgId = reqMsgId;
    }

    public String getReserved11() {
        return reserved11;
    }

    public void setReserved25(String reserved25) {
        this.reserved25 = reserved25;
    }

    public String getReserved12() {
        return reserved12;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public String getReserved13() {
        return reserved13;
    }

    public void setReserved26(String reserved26) {
        this.reserved26 = reserved26;
    }

    public String getReserved14() {
        return reserved14;
    }

    public void setReserved11(String reserved11) {
        this.reserved11 = reserved11;
    }

    public String getReserved15() {
        return reserved15;
    }

    public void setReserved12(String reserved12) {
        this.reserved12 = reserved12;
    }

    public String getReserved16() {
        return reserved16;
    }

    public void setReserved13(String reserved13) {
        this.reserved13 = reserved13;
    }

    public String getReserved17() {
        return reserved17;
    }

    public void setReserved14(String reserved14) {
        this.reserved14 = reserved14;
    }

    public String getReserved18() {
        return reserved18;
    }

    public void setReserved15(String reserved15) {
        this.reserved15 = reserved15;
    }

    public String getReserved19() {
        return reserved19;
    }

    public void setReserved16(String reserved16) {
        this.reserved16 = reserved16;
    }

    public String getReserved20() {
        return reserved20;
    }

    public void setReserved17(String reserved17) {
        this.reserved17 = reserved17;
    }

    public String getReserved21() {
        return reserved21;
    }

    public void setReserved18(String reserved18) {
        this.reserved18 = reserved18;
    }

    public String getReserved22() {
        return reserved22;
    }

    public void setReserved19(String reserved19) {
        this.reserved19 = reserved19;
    }

    public String getReserved23() {
        return reserved23;
    }

    public void setReserved20(String reserved20) {
        this.reserved20 = reserved20;
    }

    public String getReserved24() {
        return reserved24;
    }

    public void setReserved21(String reserved21) {
        this.reserved21 = reserved21;
    }

    public String getReserved1() {
        return reserved1;
    }

    public void setReserved22(String reserved22) {
        this.reserved22 = reserved22;
    }

    public String getReserved2() {
        return reserved2;
    }

    public void setReserved23(String reserved23) {
        this.reserved23 = reserved23;
    }

    public String getReserved3() {
        return reserved3;
    }

    public void setReserved24(String reserved24) {
        this.reserved24 = reserved24;
    }

    public String getReserved4() {
        return reserved4;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getReserved5() {
        return reserved5;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }

    public String getReserved6() {
        return reserved6;
    }

    public void setReserved3(String reserved3) {
        this.reserved3 = reserved3;
    }

    /**
     * The class has no field named reserved7, so getReserved7 and setReserved7 both work on
     * payeeAccountRaw. Renaming or splitting that field changes what these two methods return.
     */
    public String getReserved7() {
        return payeeAccountRaw;
    }

    public void setReserved4(String reserved4) {
        this.reserved4 = reserved4;
    }

    public String getReserved8() {
        return reserved8;
    }

    public void setReserved5(String reserved5) {
        this.reserved5 = reserved5;
    }

    public String getReserved9() {
        return reserved9;
    }

    public void setReserved6(String reserved6) {
        this.reserved6 = reserved6;
    }

    public String getReserved10() {
        return reserved10;
    }

    /**
     * Writes into payeeAccountRaw. For example, setReserved7("X") makes getReserved7() return "X".
     */
    public void setReserved7(String reserved7) {
        this.payeeAccountRaw = reserved7;
    }

    /**
     * Flags are Strings rather than booleans, so "Y", "true", "" and null are all different values
     * and no default applies. Code that compares flags must agree on the exact text.
     */
    public String getFlag1() {
        return flag1;
    }

    public void setFlag1(String flag1) {
        this.flag1 = flag1;
    }

    public String getFlag2() {
        return flag2;
    }

    public void setFlag2(String flag2) {
        this.flag2 = flag2;
    }

    public String getFlag3() {
        return flag3;
    }

    public void setFlag3(String flag3) {
        this.flag3 = flag3;
    }

    public String getFlag4() {
        return flag4;
    }

    public void setFlag4(String flag4) {
        this.flag4 = flag4;
    }

    public String getFlag5() {
        return flag5;
    }

    public void setFlag5(String flag5) {
        this.flag5 = flag5;
    }

    public String getFlag6() {
        return flag6;
    }

    public void setFlag6(String flag6) {
        this.flag6 = flag6;
    }

    public String getFlag7() {
        return flag7;
    }

    public void setFlag7(String flag7) {
        this.flag7 = flag7;
    }

    public String getFlag8() {
        return flag8;
    }

    public void setFlag8(String flag8) {
        this.flag8 = flag8;
    }

    public String getFlag9() {
        return flag9;
    }

    public void setFlag9(String flag9) {
        this.flag9 = flag9;
    }

    public String getFlag10() {
        return flag10;
    }

    public void setFlag10(String flag10) {
        this.flag10 = flag10;
    }

    public String getFlag11() {
        return flag11;
    }

    public void setFlag11(String flag11) {
        this.flag11 = flag11;
    }

    public String getFlag12() {
        return flag12;
    }

    public void setFlag12(String flag12) {
        this.flag12 = flag12;
    }

    public String getFlag13() {
        return flag13;
    }

    public void setFlag13(String flag13) {
        this.flag13 = flag13;
    }

    public String getFlag14() {
        return flag14;
    }

    public void setFlag14(String flag14) {
        this.flag14 = flag14;
    }

    public String getFlag15() {
        return flag15;
    }

    public void setFlag15(String flag15) {
        this.flag15 = flag15;
    }

    public String getFlag16() {
        return flag16;
    }

    public void setFlag16(String flag16) {
        this.flag16 = flag16;
    }

    public String getFlag17() {
        return flag17;
    }

    public void setFlag17(String flag17) {
        this.flag17 = flag17;
    }

    public String getFlag18() {
        return flag18;
    }

    public void setFlag18(String flag18) {
        this.flag18 = flag18;
    }

    public String getFlag19() {
        return flag19;
    }

    public void setFlag19(String flag19) {
        this.flag19 = flag19;
    }

    /**
     * balance is kept as given. Nothing here derives it from amount or updates it from any other
     * field.
     */
    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The four address strings are independent slots; nothing here joins, orders or trims them.
     */
    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getAddress4() {
        return address4;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    /**
     * Every field from here to the end starts as null, because the class has no constructor or
     * initializer that assigns them.
     */
    String txnType;
    String amount;
    String currency;
    String remarks;
    String mobileNumber;
    String deviceId;
    String reserved26;
    String reserved25;
    String reserved24;
    String reserved23;
    String reserved22;
    String reserved21;
    String reserved20;
    String reserved19;
    String reserved18;
    String reserved17;
    String reserved16;
    String reserved15;
    String reserved14;
    String reserved13;
    String reserved12;
    String reserved11;
    String reserved10;
    String reserved9;
    String reserved8;
    String reserved6;
    String reserved5;
    String reserved4;
    String reserved3;
    String reserved2;
    String reserved1;
    String ifsc;
    String bankCode;
    String vpa;
    String payerVpa;
    String payeeVpa;
    String merchantId;
    String refCode;
    String orgTxnId;
    String refId;
    String refUrl;
    String expiry;
    String timestamp;
    String secureCode;
    String otp;
    String reqMsgId;
    String nonce;
    String salt;
    String iv;
    String checksum;
    String extra1;
    String signatureValue;
    String token;
    String channel;
    String pspName;
    String pspCode;
    String pspRegion;
    String timeout;
    String address1;
    String address2;
    String address3;
    String address4;
    String ttl;
    String sessionKey;
    String payeeAccountRaw;
    String flag19;
    String flag18;
    String flag17;
    String flag16;
    String flag15;
    String flag14;
    String flag13;
    String flag12;
    String flag11;
    String flag10;
    String flag9;
    String flag8;
    String flag7;
    String flag6;
    String flag5;
    String flag4;
    String flag3;
    String flag2;
    String flag1;
    String balance;
    String version;
}
