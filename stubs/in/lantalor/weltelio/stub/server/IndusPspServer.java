/*
 * Stands in for IndusInd's UPI PSP (https://upi-uat.example:9043/upi/api/... and its OAuth token
 * URL /oauth/token), which can't be had. HTTPS on the loopback address upi-uat.example resolves to, port 9043, with the replacement servers'
 * self-signed certificate (src/test/resources/net/server.p12, which lists upi-uat.example; the JVM
 * trust store holds it; src/test/resources/net/hosts maps the name to 127.0.0.1). Protocol as the SDK speaks it (ApiClient, PaymentRequestBuilder):
 * POST {"requestMsg": HEX, "PSPId"}?access_token=..., HEX = AES/ECB/PKCS5 of the '|'-joined fields
 * under the key set for that PSP id (res/values/indus_psp.xml); the reply is the same cipher over
 * '|'-joined fields, "NA" for none; listKeysService is plain JSON. A stale access token gets
 * {"error":"invalid_token"}, which the client answers with a refresh.
 * State is in memory: devices bound through the binding SMS, customers (security answer, blocked),
 * bank accounts and balances with MPINs and debit cards, VPAs, payments, collect requests and
 * disputes; every answer is computed from the request and that state. A payee another bank holds
 * (HDFC's PSP, or the backend's accounts with no UPI) is paid into it. Credentials come in NPCI
 * library blocks: Base64(AES/ECB(key of the request's PSP id, salt + "|" + value)), the salt being
 * the step's reference (payment/collect id, balance and set-MPIN reference, change-MPIN txn id).
 *
 * Started once per JVM (StubServersListener); static methods run on the system class loader's
 * copy so tests inside Robolectric's sandbox see the same server.
 */
package in.lantalor.weltelio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class IndusPspServer {

    private static final String GATEWAY = "+919845098450";
    private static final String SMS_KEY = "K7pQ2vX9mR4tW8zA";
    private static final String[][] BANKS = {{"INDUSIND", "IndusInd Bank", "INDB0"}, {"SBI", "State Bank of India", "SBIN0"}};
    private static final String[] QUESTIONS = {"What was the name of your first school?", "In which city were you born?"};
    private static final Set<String> NO_ID = new HashSet<>(Arrays.asList("", "null", "NA", "unknown", "02:00:00:00:00:00", "127.1.0.0"));
    private static IndusPspServer running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final Map<String, String> deviceMobile = new LinkedHashMap<>();
    private final Map<String, String> smsTokens = new LinkedHashMap<>();
    private final Map<String, String> mpinOtps = new LinkedHashMap<>();
    private final Map<String, String> salts = new LinkedHashMap<>();
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final Map<String, String> pendingVpas = new LinkedHashMap<>();
    private final Map<String, String> blocks = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Vpa> vpas = new LinkedHashMap<>();
    private final Map<String, Txn> txns = new LinkedHashMap<>();
    private final List<String[]> disputes = new ArrayList<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private volatile boolean offline;
    private int sequence = 500000;

    static class Customer {
        String mobile, name = "", quesId = "", answer = "";
        boolean blocked;
    }

    static class Account {
        String id, mobile, bank, number, ifsc, name, mpin, card, expiry;
        long balancePaise;
    }

    static class Vpa {
        String address, mobile, account;
    }

    static class Txn {
        String id, rrn, type, payer, payee, payeeIfsc, payeeName, account, note, status = "P", date;
        long amountPaise;
    }

    // ---- start and the test-facing view ----

    public static void ensureStarted() {
        call("ensureStarted0");
    }

    /** The binding SMS the phone sends to the PSP's gateway number. */
    public static void receiveSms(String from, String text) {
        call("receiveSms0", from, text);
    }

    /** A bank account the bank holds for a mobile number, with its debit card and expiry (MM/YY); returns its account id. */
    public static String openAccount(String mobile, String bank, String name, String balance, String mpin, String card, String expiry) {
        return (String) call("openAccount0", mobile, bank, name, balance, mpin, card, expiry);
    }

    /** A VPA another customer registered on their own phone for their account. */
    public static void openVpa(String address, String accountId) {
        call("openVpa0", address, accountId);
    }

    private static synchronized void openVpa0(String address, String accountId) {
        Vpa v = new Vpa();
        v.address = address;
        v.account = accountId;
        v.mobile = running.accounts.get(accountId).mobile;
        running.vpas.put(address, v);
    }

    /** The OTP the bank last sent to a mobile for setting an MPIN. */
    public static String otpFor(String mobile) {
        return (String) call("otpFor0", mobile);
    }

    private static synchronized String otpFor0(String mobile) {
        Account a = null;
        for (Account x : running.accounts.values()) if (x.mobile.equals(mobile(mobile)) && running.mpinOtps.containsKey(x.id)) a = x;
        return a == null ? null : running.mpinOtps.get(a.id);
    }

    public static String balance(String accountId) {
        return (String) call("balance0", accountId);
    }

    /** What the PSP holds for a VPA (mobile, account) or a transaction id, as JSON. */
    public static String holds(String key) {
        return (String) call("holds0", key);
    }

    /** Invalidates every access token issued so far (they expire). */
    public static void expireTokens() {
        call("expireTokens0");
    }

    /** While offline the PSP drops every connection without an answer. */
    public static void setOffline(boolean value) {
        call("setOffline0", value);
    }

    private static Object call(String name, Object... args) {
        return StubServer.call(IndusPspServer.class, name, args);
    }

    private static synchronized void ensureStarted0() throws Exception {
        if (running != null) return;
        IndusPspServer server = new IndusPspServer();
        server.start();
        running = server;
    }

    private static synchronized void receiveSms0(String from, String text) throws Exception {
        String[] words = text.trim().split(" ");
        if (words.length < 3 || !running.smsTokens.containsKey(words[1])) return;
        running.smsTokens.remove(words[1]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SMS_KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        String ids = new String(cipher.doFinal(Base64.getDecoder().decode(URLDecoder.decode(words[2], "utf-8"))), StandardCharsets.UTF_8);
        String mobile = mobile(from);
        for (String id : ids.split("\\|", -1)) if (!NO_ID.contains(id)) running.deviceMobile.put(id, mobile);
        running.customer(mobile);
    }

    private static synchronized String openAccount0(String mobile, String bank, String name, String balance, String mpin, String card, String expiry) {
        Account a = new Account();
        a.id = "ACC" + running.sequence++;
        a.mobile = mobile(mobile);
        a.bank = bank;
        a.name = name;
        a.number = String.valueOf(100000000000L + running.random.nextInt(899999999));
        a.ifsc = bank + "0000" + (100 + running.random.nextInt(800));
        for (String[] b : BANKS) if (b[0].equals(bank)) a.ifsc = b[2] + "00" + (1000 + running.random.nextInt(8999));
        a.balancePaise = new BigDecimal(balance).movePointRight(2).longValue();
        a.mpin = mpin;
        a.card = card;
        a.expiry = expiry;
        running.accounts.put(a.id, a);
        running.customer(a.mobile).name = name;
        return a.id;
    }

    private static synchronized String balance0(String id) {
        Account a = running.accounts.get(id);
        return a == null ? null : rupees(a.balancePaise);
    }

    private static synchronized String holds0(String key) {
        JsonObject o = new JsonObject();
        Vpa v = running.vpas.get(key);
        Txn t = running.txns.get(key);
        if (v != null) {
            o.addProperty("mobile", v.mobile);
            o.addProperty("account", v.account);
        } else if (t != null) {
            o.addProperty("type", t.type);
            o.addProperty("status", t.status);
            o.addProperty("payer", t.payer);
            o.addProperty("payee", t.payee);
            o.addProperty("amount", rupees(t.amountPaise));
        } else {
            return null;
        }
        return o.toString();
    }

    private static synchronized void expireTokens0() {
        running.accessTokens.clear();
    }

    private static void setOffline0(Boolean value) {
        running.offline = value;
    }

    private void start() throws Exception {
        keys.put(StubServer.setting("indus_psp.xml", "indus_psp_id"), StubServer.setting("indus_psp.xml", "indus_enc_key"));
        HttpsServer server = StubServer.open("upi-uat.example", 9043, 0, "indus-psp-stub");
        server.createContext("/", this::serve);
        server.start();
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) {
        try {
            if (offline) {
                exchange.close();
                return;
            }
            String body = new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String reply;
            synchronized (this) {
                if (path.equals("/oauth/token")) reply = token(query);
                else if (!accessTokens.contains(query.get("access_token"))) reply = "{\"error\":\"invalid_token\",\"error_description\":\"Access token expired\"}";
                else if (path.endsWith("/listKeysService")) reply = listKeys(JsonParser.parseString(body).getAsJsonObject());
                else reply = sealed(path.substring(path.lastIndexOf('/') + 1), JsonParser.parseString(body).getAsJsonObject());
            }
            byte[] out = reply.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json" : "text/plain");
            StubServer.send(exchange, 200, out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
            exchange.close();
        }
    }

    private String token(Map<String, String> query) {
        if ("refresh_token".equals(query.get("grant_type")) && !refreshTokens.remove(query.get("refresh_token"))) {
            return "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}";
        }
        String access = hex(bytes(16)), refresh = hex(bytes(16));
        accessTokens.add(access);
        refreshTokens.add(refresh);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"bearer\"}";
    }

    private String listKeys(JsonObject request) {
        JsonObject key = new JsonObject();
        key.addProperty("keyValue", Base64.getEncoder().encodeToString(hex(bytes(16)).getBytes(StandardCharsets.UTF_8)));
        JsonArray list = new JsonArray();
        list.add(key);
        JsonObject reply = new JsonObject();
        reply.addProperty("result", request.has("credDataValue") ? "SUCCESS" : "FAILURE");
        reply.add("listKeys", list);
        return reply.toString();
    }

    private String sealed(String service, JsonObject request) throws Exception {
        String key = keys.get(request.get("PSPId").getAsString());
        if (key == null) throw new IllegalStateException("Unknown PSP id");
        String[] f = new String(aes(Cipher.DECRYPT_MODE, key, unhex(request.get("requestMsg").getAsString())), StandardCharsets.UTF_8).split("\\|", -1);
        List<String> reply = answer(service, f, key);
        for (int i = 0; i < reply.size(); i++) if (reply.get(i) == null || reply.get(i).isEmpty()) reply.set(i, "NA");
        return hex(aes(Cipher.ENCRYPT_MODE, key, String.join("|", reply).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- services (field positions as PaymentRequestBuilder and the tasks send them) ----

    private List<String> answer(String service, String[] f, String key) {
        switch (service) {
            case "checkDevicePspService": return deviceCheck(f);
            case "getBankListService": {
                JsonArray banks = new JsonArray();
                for (String[] b : BANKS) banks.add(obj("bankName", b[1], "bankCode", b[0]));
                return with(adds(f, 2), f[1], "SUCCESS", "Bank list", banks.toString());
            }
            case "getSecQueService": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < QUESTIONS.length; i++) list.add(obj("quesId", String.valueOf(i + 1), "quesName", QUESTIONS[i]));
                return with(adds(f, 10), f[1], "S", "Security questions", list.toString());
            }
            case "checkVirtualAddress": {
                Vpa v = vpas.get(f[3]);
                if ("R".equals(f[2])) { // the app's check of a new UPI id (validateAccount) sends "R" where the mobile goes
                    boolean free = v == null && !pendingVpas.containsKey(f[3]);
                    return with(adds(f, 12), f[1], f[3], "NA", free ? "VE" : "F", free ? "Virtual address available" : "Virtual address not available");
                }
                if (v == null) return with(adds(f, 12), f[1], "NA", "NA", "F", "Virtual address not found");
                String name = customer(v.mobile).name;
                return with(adds(f, 12), f[1], v.mobile, name.isEmpty() ? "NA" : name.charAt(0) + "***", "S", "Virtual address found");
            }
            case "doRegisterService": {
                String mobile = mobileOf(Arrays.copyOfRange(f, 4, 16));
                if (mobile == null) return with(adds(f, 16), f[1], "NA", "F", "Device not registered", "NA", "NA");
                if (vpas.containsKey(f[2])) return with(adds(f, 16), f[1], "NA", "F", "Virtual address not available", "NA", "NA");
                String reg = "REG" + sequence++;
                refs.put(reg, mobile); // the registration reference names the customer later (history, secret details)
                return with(adds(f, 16), f[1], reg, "S", "Accounts found", accountList(mobile, f[3]).toString(), customer(mobile).name);
            }
            case "submitRegAccountService": {
                Account a = accounts.get(f[4]);
                Vpa held = vpas.get(f[2]); // an id the customer holds is pointed at this account
                if (a == null || held != null && !held.mobile.equals(a.mobile)) return with(adds(f, 16), f[1], f[2], "F", a == null ? "Account not found" : "Virtual address not available", f[3], "NA", "NA");
                Vpa v = new Vpa();
                v.address = f[2];
                v.mobile = a.mobile;
                v.account = a.id;
                vpas.put(v.address, v);
                Customer c = customer(a.mobile);
                if (!f[7].isEmpty()) { // an edited UPI id comes without the answer
                    c.quesId = f[6];
                    c.answer = f[7];
                }
                if (!f[5].isEmpty()) c.name = f[5];
                return with(adds(f, 16), f[1], v.address, "S", "Virtual address created", f[3], now(), a.mobile);
            }
            case "getListofAccount": {
                String mobile = mobileOf(f[3], f[4]);
                if (mobile == null) return with(adds(f, 12), f[1], "NA", "NA", "F", "Device not registered");
                return with(adds(f, 12), f[1], "TXN" + sequence++, accountList(mobile, null).toString(), "S", "Accounts");
            }
            case "callSetMPINOTPService": return setMpinOtp(f);
            case "submitSetMPINService": return setMpin(f, key);
            case "transPaySvc": return pay(f);
            case "submitMPINSvc":
            case "submitCollectMPINSvc": return settle(f, service.equals("submitCollectMPINSvc"), key);
            case "transCollectSvc": return collect(f);
            case "getCollectReqList": {
                String mobile = mobileOf(f[3]);
                JsonArray list = new JsonArray();
                for (Txn t : txns.values()) {
                    Vpa payer = vpas.get(t.payer);
                    if (t.type.equals("COLLECT") && t.status.equals("P") && payer != null && payer.mobile.equals(mobile)) {
                        list.add(obj("npciTrnRefNo", t.id, "txnId", t.id, "reqDate", t.date, "txnType", "COLLECT", "txnNote", t.note,
                                "txnAmount", rupees(t.amountPaise), "payeeVa", t.payee, "payeeName", t.payeeName));
                    }
                }
                return with(adds(f, 11), f[1], "TXN" + sequence++, list.toString(), mobile == null ? "F" : "S", mobile == null ? "Device not registered" : "Pending requests");
            }
            case "apprCollectReqSvc": return approve(f);
            case "processBalEnqService": {
                Account a = accounts.get(f[2]);
                if (a == null) return with(adds(f, 11), f[1], "F", "Account not found", "NA");
                salts.put(a.id, f[1]); // the PIN block must be bound to this reference
                return with(adds(f, 11), f[1], "S", "Enter MPIN", a.mobile, f[3], "Balance enquiry", "SAVINGS", mask(a.number), a.id, vpaOf(a.id), "PIN", "MPIN");
            }
            case "submitBalEnqMPINService": {
                Account a = accounts.get(f[2]);
                String pin = a == null ? null : credential(f[15], salts.remove(a.id), key);
                if (a == null || pin == null || !pin.equals(a.mpin)) return with(adds(f, 16), f[1], "F", a == null ? "Account not found" : "Incorrect MPIN", "NA", "NA", "NA", "NA");
                return with(adds(f, 16), f[1], "S", "Balance", a.name, mask(a.number), a.ifsc, rupees(a.balancePaise));
            }
            case "pspRaiseDisputes": {
                Txn t = txns.get(f[3]);
                if (t == null) return with(adds(f, 14), f[1], f[3], "F", "Transaction not found", "NA", "NA");
                String ticket = "DSP" + sequence++;
                disputes.add(new String[]{ticket, t.id, f[4], f[5], "OPEN", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())});
                return with(adds(f, 14), f[1], t.id, "S", "Dispute raised", ticket, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 7 * 86400000L)));
            }
            case "pspTransactionStatusQuery": {
                Txn t = txns.get(f[2]);
                return with(adds(f, 16), f[2], t == null ? "NA" : t.rrn, t == null ? "F" : t.status, t == null ? "Transaction not found" : "Transaction status", t == null ? "NA" : t.date);
            }
            case "deregisterUserSvc": {
                String mobile = mobileOf(Arrays.copyOfRange(f, 2, 14));
                if (mobile == null) return with(adds(f, 16), f[1], "F", "Device not registered");
                deviceMobile.values().removeIf(mobile::equals);
                vpas.values().removeIf(v -> v.mobile.equals(mobile));
                return with(adds(f, 16), f[1], "S", "Deregistered");
            }
            case "processChangeMPINService": {
                Account a = accounts.get(f[2]);
                String mobile = mobileOf(f[3]);
                String desc = a == null ? "Account not found" : a.mpin == null ? "MPIN not set" : !a.mobile.equals(mobile) ? "Device not registered" : null;
                if (desc != null) return with(adds(f, 11), f[0], "F", "NA", "F", desc);
                String txnId = "CHG" + sequence++;
                salts.put(a.id, txnId);
                return with(adds(f, 11), f[0], f[3], txnId, "S", "Enter MPIN", String.valueOf(600000000000L + sequence), "Change MPIN",
                        mask(a.number), a.id, vpaOf(a.id), "SAVINGS", String.valueOf(a.mpin.length()), "PIN", "MPIN");
            }
            case "submitChangeMPINService": {
                Account a = accounts.get(f[2]);
                String salt = a == null ? null : salts.remove(a.id);
                String pin = credential(f[15], salt, key), newPin = credential(f[20], salt, key);
                if (a == null || pin == null || !pin.equals(a.mpin) || newPin == null) {
                    return with(adds(f, 22), f[0], "NA", "NA", "F", a == null ? "Account not found" : "Incorrect MPIN");
                }
                a.mpin = newPin;
                return with(adds(f, 22), f[0], "REG" + sequence++, salt, "S", "MPIN changed");
            }
            case "viewTxnHistoryService": return history(f);
            case "submitAddMoreAccountService": return submitAccount(f);
            case "getVPAList": {
                String mobile = mobileOf(f[6], f[10], f[11], f[12], f[13], f[14]);
                if (mobile == null) return with(adds(f, 17), f[3], "F", "Device not registered", "NA");
                JsonArray list = new JsonArray();
                for (Vpa v : vpas.values()) if (v.mobile.equals(mobile)) list.add(obj("vpa", v.address, "accId", v.account, "accNo", mask(accounts.get(v.account).number)));
                return with(adds(f, 17), f[3], "S", "Virtual addresses", list.toString());
            }
            case "addVPA": {
                String mobile = mobileOf(f[10], f[11], f[12], f[13], f[14]);
                Account a = accounts.get(f[4]);
                String desc = mobile == null ? "Device not registered" : a == null || !a.mobile.equals(mobile) ? "Account not found"
                        : vpas.containsKey(f[15]) || pendingVpas.containsKey(f[15]) || !f[15].contains("@") ? "Virtual address not available" : null;
                if (desc != null) return with(adds(f, 17), f[3], "F", desc, "NA");
                pendingVpas.put(f[15], a.id);
                JsonArray list = new JsonArray();
                list.add(obj("vpa", f[15], "accId", a.id, "accNo", mask(a.number)));
                return with(adds(f, 17), f[3], "S", "Virtual address available", list.toString());
            }
            case "submitVPA": { // the address reserved by addVPA; a device it names must be the owner's
                String mobile = mobileOf(f[10], f[11], f[12], f[13], f[6]);
                Account a = accounts.get(pendingVpas.get(f[1]));
                if (a == null || mobile != null && !a.mobile.equals(mobile)) return with(adds(f, 17), f[15], "F", "No pending virtual address");
                pendingVpas.remove(f[1]);
                Vpa v = new Vpa();
                v.address = f[1];
                v.mobile = a.mobile;
                v.account = a.id;
                vpas.put(v.address, v);
                return with(adds(f, 17), f[15], "S", "Virtual address added");
            }
            case "manageVPA": {
                Vpa v = vpas.get(f[14]);
                if (v == null || !v.mobile.equals(mobileOf(f[7], f[10], f[11], f[12], f[13], f[2]))) return with(adds(f, 16), f[1], "F", "Virtual address not found");
                if (!f[15].toUpperCase(Locale.US).startsWith("D")) return with(adds(f, 16), f[1], "F", "Unknown action: " + f[15]);
                vpas.remove(v.address);
                return with(adds(f, 16), f[1], "S", "Virtual address removed");
            }
            case "getTxnSvc": {
                Txn t = txnByRef(f[1]);
                if (t == null) return with(adds(f, 2), f[1], "F", "Transaction not found", "NA");
                JsonArray types = new JsonArray();
                if (t.status.equals("S")) types.add(obj("disputeType", "U008", "disputeDesc", "Debited but not credited to the beneficiary"));
                if (t.status.equals("S")) types.add(obj("disputeType", "U010", "disputeDesc", "Paid to the wrong beneficiary"));
                if (!t.status.equals("S")) types.add(obj("disputeType", "U005", "disputeDesc", "Debited but the transaction failed"));
                return with(adds(f, 2), f[1], "S", "Dispute types", types.toString());
            }
            case "raiseDisputeList": {
                String mobile = mobileOf(f[7], f[10], f[11], f[12], f[13], f[2]);
                if (mobile == null) return with(adds(f, 17), f[1], "F", "Device not registered", "NA");
                JsonArray list = new JsonArray();
                for (String[] d : disputes) {
                    Vpa payer = vpas.get(txns.get(d[1]).payer);
                    boolean ticket = nz(f[16]).equals("NA") || f[16].equals(d[0]);
                    boolean dated = (nz(f[14]).equals("NA") || d[5].compareTo(f[14]) >= 0) && (nz(f[15]).equals("NA") || d[5].compareTo(f[15]) <= 0);
                    if (payer != null && payer.mobile.equals(mobile) && ticket && dated) list.add(obj("ticketNo", d[0], "txnId", d[1], "disputeType", d[2], "remarks", d[3], "status", d[4], "raisedOn", d[5]));
                }
                if (list.size() == 0 && !nz(f[16]).equals("NA")) return with(adds(f, 17), f[1], "F", "Dispute not found", "NA");
                return with(adds(f, 17), f[1], "S", "Disputes", list.toString());
            }
            case "getSecretDtlsSvc": {
                String mobile = refs.containsKey(f[2]) ? refs.get(f[2]) : refs.get(f[1]);
                Customer c = mobile == null ? null : customer(mobile);
                if (c == null || c.quesId.isEmpty()) return with(adds(f, 10), f[1], "F", "Unknown reference", "NA", "NA");
                return with(adds(f, 10), f[1], "S", "Secret details", c.quesId, question(c.quesId));
            }
            case "updateAccountSvc": {
                String mobile = mobileOf(f[4]);
                Account a = accounts.get(f[3]);
                Vpa v = vpas.containsKey(f[1]) ? vpas.get(f[1]) : vpas.get(firstVpa(mobile));
                if (a == null || v == null || !a.mobile.equals(mobile) || !v.mobile.equals(mobile)) return with(adds(f, 12), f[2], "F", a == null ? "Account not found" : "Virtual address not found");
                v.account = a.id;
                return with(adds(f, 12), f[2], "S", "Account updated");
            }
            case "updateProfileSvc": {
                String mobile = mobileOf(f[6], f[14], f[2]);
                Customer c = mobile == null ? null : customer(mobile);
                if (c == null || c.quesId.isEmpty()) return with(adds(f, 18), f[1], "F", "Profile not found", "NA", "NA");
                if (!c.answer.equalsIgnoreCase(f[4])) return with(adds(f, 18), f[1], "F", "Secret answer does not match", "NA", "NA");
                for (String id : new String[]{f[6], f[14]}) if (!NO_ID.contains(id)) deviceMobile.put(id, mobile); // the new phone or SIM is bound
                return with(adds(f, 18), f[1], "S", "Profile updated", mobile, f[6]);
            }
            case "blockProfileSvc": {
                Vpa v = vpas.get(f[2]);
                if (v == null || !v.mobile.equals(mobileOf(f[4]))) return with(adds(f, 12), f[1], "NA", "F", "Virtual address not found", "NA", "NA");
                Customer c = customer(v.mobile);
                String ref = "BLK" + sequence++;
                blocks.put(ref, v.mobile);
                return with(adds(f, 12), f[1], ref, "S", "Answer the security question", c.quesId, question(c.quesId));
            }
            case "confirmBlockProfileSvc": {
                String mobile = blocks.get(f[11]);
                if (mobile == null || !mobile.equals(mobileOf(f[3]))) return with(adds(f, 12), f[1], "F", "No pending block");
                if (!customer(mobile).answer.equalsIgnoreCase(f[2])) return with(adds(f, 12), f[1], "F", "Secret answer does not match");
                blocks.remove(f[11]);
                customer(mobile).blocked = true;
                return with(adds(f, 12), f[1], "S", "Profile blocked");
            }
            case "addMoreAccountsService": {
                String mobile = mobileOf(f[4]);
                if (mobile == null) return with(adds(f, 11), "NA", f[0], "F", "Device not registered", "NA", "NA");
                return with(adds(f, 11), "TXN" + sequence++, f[0], "S", "Accounts", accountList(mobile, f[1]).toString(), customer(mobile).name);
            }
            default:
                return with(new ArrayList<>(), f.length > 1 ? f[1] : "NA", "F", "Service not offered: " + service);
        }
    }

    /** Transaction history (21 fields): the customer named by the registration reference, newest first. */
    private List<String> history(String[] f) {
        String mobile = refs.get(f[5]);
        if (mobile == null) return with(adds(f, 11), f[5], "F", "Unknown reference", "NA");
        JsonArray list = new JsonArray();
        for (Txn t : txns.values()) {
            Vpa payer = vpas.get(t.payer), payee = vpas.get(t.payee);
            boolean mine = payer != null && payer.mobile.equals(mobile), theirs = payee != null && payee.mobile.equals(mobile);
            if (mine || theirs) list.add(obj("txnId", t.id, "custRefNo", t.rrn, "txnType", t.type, "drCr", mine ? "DR" : "CR", "payerVa", t.payer,
                    "payeeVa", t.payee, "amount", rupees(t.amountPaise), "status", t.status, "txnDate", t.date, "remarks", nz(t.note)));
        }
        JsonArray newest = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) newest.add(list.get(i));
        return with(adds(f, 11), f[5], "S", "Transaction history", newest.toString());
    }

    /** Submit account (23 fields): links one more of the customer's accounts to the VPA. */
    private List<String> submitAccount(String[] f) {
        String mobile = mobileOf(f[7], f[2]);
        Account a = accounts.get(f[4]);
        Vpa v = vpas.get(firstVpa(mobile));
        if (a == null || v == null || !a.mobile.equals(mobile)) return with(adds(f, 13), f[3], "NA", "F", a == null ? "Account not found" : "Virtual address not found");
        v.account = a.id;
        return with(adds(f, 13), f[3], v.address, "S", "Account linked");
    }

    private String firstVpa(String mobile) {
        for (Vpa v : vpas.values()) if (v.mobile.equals(mobile)) return v.address;
        return null;
    }

    private Txn txnByRef(String ref) {
        for (Txn t : txns.values()) if (t.id.equals(ref) || t.rrn.equals(ref)) return t;
        return null;
    }

    private List<String> deviceCheck(String[] f) {
        String mobile = mobileOf(f[2], f[12], f[13], f[10], f[11]);
        List<String> r = new ArrayList<>();
        if (mobile != null) {
            Vpa first = null;
            for (Vpa v : vpas.values()) if (v.mobile.equals(mobile)) first = v;
            // bound by its SMS: registered (DR/SNM) once it holds a VPA, else SMS verified for a new registration (DN/SNN, SS)
            String desc = first == null ? "Mobile number verified" : "Device registered";
            r.addAll(Arrays.asList(f[1], first == null ? "DN" : "DR", desc, "SS", first == null ? "SNN" : "SNM", "91" + mobile, first == null ? "NA" : first.address, GATEWAY, "NA", SMS_KEY));
            r.addAll(adds(f, 15));
            r.addAll(Arrays.asList("NA", f[2], f[13], "READY", desc, "NA"));
        } else {
            String token = hex(bytes(6));
            smsTokens.put(token, f[12]);
            r.addAll(Arrays.asList(f[1], "DN", "Device not registered", "SN", "SNN", "NA", "NA", GATEWAY, "IND " + token, SMS_KEY));
            r.addAll(adds(f, 15));
            r.addAll(Arrays.asList("NA", f[2], f[13], "READY", "An SMS will be sent from your mobile to register this device.", "IN"));
        }
        return r;
    }

    /** Set MPIN, step 1: the account is known, the bank sends an OTP to its mobile. */
    private List<String> setMpinOtp(String[] f) {
        Account a = accounts.get(f[4]);
        if (a == null || a.card == null || !a.card.endsWith(f[2]) || !a.expiry.replace("/", "").equals(f[3].replace("/", ""))) {
            return with(adds(f, 13), f[1], "NA", "F", a == null ? "Account not found" : "Card details do not match");
        }
        salts.put(a.id, f[1]);
        mpinOtps.put(a.id, String.valueOf(100000 + random.nextInt(900000)));
        return with(adds(f, 13), f[1], "REG" + sequence++, a.id, "S", "OTP sent");
    }

    /** Set MPIN, step 2: the OTP and the new MPIN, each in its credential block. */
    private List<String> setMpin(String[] f, String key) {
        Account a = accounts.get(f[3]);
        String salt = a == null ? null : salts.remove(a.id);
        String otp = credential(f[14], salt, key), pin = credential(f[9], salt, key);
        if (a == null || otp == null || !otp.equals(mpinOtps.get(a.id)) || pin == null) {
            return with(adds(f, 23), f[1], "NA", "F", a == null ? "Account not found" : "Incorrect OTP");
        }
        mpinOtps.remove(a.id);
        a.mpin = pin;
        return with(adds(f, 23), f[1], "REF" + sequence++, "S", "MPIN set successfully");
    }

    private List<String> pay(String[] f) {
        Account from = accounts.get(f[6]);
        Account to = payee(f[2], f[7], f[8]);
        // a payee another bank holds: that bank's name for it
        String elsewhere = to == null ? StubServer.creditElsewhere(IndusPspServer.class, f[2], f[7], f[8], 0) : null;
        long paise = paise(f[3]);
        if (from == null || to == null && elsewhere == null || paise <= 0 || customer(from.mobile).blocked) {
            return with(adds(f, 22), f[1], "NA", "NA", "NA", "F", from == null ? "Payer account not found" : customer(from.mobile).blocked ? "Profile blocked" : to == null && elsewhere == null ? "Payee not found" : "Invalid amount");
        }
        Txn t = txn("PAY", vpaOf(from.id), nz(f[2]).equals("NA") ? f[7] : f[2], paise, f[4]);
        t.account = from.id;
        t.payeeIfsc = f[8];
        t.payeeName = to != null ? customer(to.mobile).name : elsewhere;
        return Arrays.asList(f[1], t.id, t.rrn, t.rrn, "S", "Enter MPIN", t.payer, t.payee, rupees(paise), nz(f[4]), "Y",
                mask(from.number), from.ifsc, nz(t.payeeName), "PAY", "NA", "NA", t.id);
    }

    private List<String> collect(String[] f) {
        Vpa payer = vpas.get(f[2]);
        Vpa payee = vpas.get(f[13]);
        long paise = paise(f[3]);
        if (payer == null || payee == null || paise <= 0) {
            return with(adds(f, 14), f[1], "NA", "NA", "F", payer == null ? "Payer not found" : payee == null ? "Payee not found" : "Invalid amount", f[2], "NA");
        }
        Txn t = txn("COLLECT", payer.address, payee.address, paise, f[4]);
        t.payeeName = customer(payee.mobile).name;
        return with(adds(f, 14), f[1], t.id, t.rrn, "S", "Collect request sent", payer.address, "NA");
    }

    private List<String> approve(String[] f) {
        Txn t = txns.get(f[3]);
        Account a = accounts.get(f[2]);
        if (t == null || !t.status.equals("P") || a == null) {
            return with(adds(f, 14), "NA", f[1], "NA", "NA", "F", t == null || !t.status.equals("P") ? "No pending request" : "Account not found", "NA", "NA", "NA", "NA", "NA", "NA");
        }
        if (f[4].toUpperCase(Locale.US).startsWith("R")) {
            t.status = "R";
            return with(adds(f, 14), t.id, f[1], rupees(t.amountPaise), now(), "S", "Request declined", "00", "NA", t.payer, t.rrn, "NA", t.rrn);
        }
        t.account = a.id;
        return Arrays.asList(t.id, f[1], rupees(t.amountPaise), now(), "S", "Enter MPIN", "00", "NA", t.payer, t.rrn, t.id, t.rrn,
                t.payee, nz(t.payeeName), customer(a.mobile).name, nz(t.note), "SAVINGS", mask(a.number));
    }

    private List<String> settle(String[] f, boolean collect, String key) {
        Txn t = txns.get(f[16]);
        Account a = t == null ? null : accounts.get(t.account);
        String pin = t == null ? null : credential(f[8], t.id, key);
        List<String> head;
        if (t == null || a == null || !t.status.equals("P")) {
            head = Arrays.asList(f[16], "NA", "NA", now(), "F", "Transaction not found", "U16", "NA", "NA", "NA", "NA");
        } else if (pin == null || !pin.equals(a.mpin)) {
            t.status = "F";
            head = Arrays.asList(t.id, "NA", rupees(t.amountPaise), now(), "F", "Incorrect MPIN", "ZM", "NA", t.payer, t.rrn, t.rrn);
        } else if (a.balancePaise < t.amountPaise) {
            t.status = "F";
            head = Arrays.asList(t.id, "NA", rupees(t.amountPaise), now(), "F", "Insufficient funds", "Z9", "NA", t.payer, t.rrn, t.rrn);
        } else {
            Account payee = payee(t.payee, t.payee, t.payeeIfsc);
            a.balancePaise -= t.amountPaise;
            if (payee != null) payee.balancePaise += t.amountPaise;
            else StubServer.creditElsewhere(IndusPspServer.class, t.payee, t.payee, t.payeeIfsc, t.amountPaise);
            t.status = "S";
            head = Arrays.asList(t.id, "NA", rupees(t.amountPaise), now(), "S", collect ? "Request paid" : "Payment successful", "00", String.valueOf(100000 + random.nextInt(899999)), t.payer, t.rrn, t.rrn);
        }
        return with(adds(f, collect ? 18 : 17), head.toArray(new String[0]));
    }

    // ---- state helpers ----

    /** The account paid under this UPI id, or by this account number (or id) and IFSC; null when this PSP holds none. */
    private Account payee(String vpa, String number, String ifsc) {
        if (vpas.containsKey(vpa)) return accounts.get(vpas.get(vpa).account);
        for (Account a : accounts.values()) if ((a.number.equals(number) || a.id.equals(number)) && a.ifsc.equalsIgnoreCase(ifsc)) return a;
        return null;
    }

    /** Another bank's side of a payment into an account this PSP holds (see payee): credited; its holder's name, or null when none is held. */
    private static String credit0(String vpa, String number, String ifsc, Long paise) {
        if (running == null) return null;
        synchronized (running) {
            Account a = running.payee(vpa, number, ifsc);
            if (a != null) a.balancePaise += paise;
            return a == null ? null : a.name;
        }
    }

    private Customer customer(String mobile) {
        Customer c = customers.get(mobile);
        if (c == null) {
            c = new Customer();
            c.mobile = mobile;
            customers.put(mobile, c);
        }
        return c;
    }

    private String mobileOf(String... ids) {
        for (String id : ids) if (id != null && !NO_ID.contains(id) && deviceMobile.containsKey(id)) return deviceMobile.get(id);
        for (String id : ids) if (id != null && id.matches("(\\+?91)?\\d{10}") && customers.containsKey(mobile(id))) return mobile(id);
        return null;
    }

    private JsonArray accountList(String mobile, String bank) {
        JsonArray list = new JsonArray();
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile) && (bank == null || bank.isEmpty() || bank.equals("null") || bank.equalsIgnoreCase(a.bank))) {
                list.add(obj("accNo", mask(a.number), "ifscCode", a.ifsc, "accId", a.id, "mpinFlag", a.mpin == null ? "N" : "Y", "bankName", bankName(a.bank)));
            }
        }
        return list;
    }

    private String vpaOf(String accountId) {
        for (Vpa v : vpas.values()) if (v.account.equals(accountId)) return v.address;
        return "NA";
    }

    private Txn txn(String type, String payer, String payee, long paise, String note) {
        Txn t = new Txn();
        t.id = "IND" + sequence++;
        t.rrn = String.valueOf(600000000000L + sequence);
        t.type = type;
        t.payer = payer;
        t.payee = payee;
        t.amountPaise = paise;
        t.note = note;
        t.date = now();
        txns.put(t.id, t);
        return t;
    }

    /** The value inside an NPCI library credential block under the request's PSP key, or null when it does not open or is not salted with this step's reference. */
    private static String credential(String block, String salt, String key) {
        try {
            String plain = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(block)), StandardCharsets.UTF_8);
            int bar = plain.indexOf('|');
            return bar < 0 || !plain.substring(0, bar).equals(salt) ? null : plain.substring(bar + 1);
        } catch (Exception e) {
            return null;
        }
    }

    private static String question(String id) {
        for (int i = 0; i < QUESTIONS.length; i++) if (id.equals(String.valueOf(i + 1))) return QUESTIONS[i];
        return "NA";
    }

    private static String bankName(String code) {
        for (String[] b : BANKS) if (b[0].equals(code)) return b[1];
        return code;
    }

    /** The request's add1..add10, from position 'from'. */
    private static List<String> adds(String[] f, int from) {
        List<String> r = new ArrayList<>();
        for (int i = from; i < from + 10; i++) r.add(i < f.length ? f[i] : "NA");
        return r;
    }

    private static List<String> with(List<String> adds, String... head) {
        List<String> r = new ArrayList<>(Arrays.asList(head));
        r.addAll(adds);
        return r;
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static String nz(String s) {
        return s == null || s.isEmpty() || s.equals("null") ? "NA" : s;
    }

    private static long paise(String s) {
        try {
            return new BigDecimal(s).movePointRight(2).longValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String rupees(long paise) {
        return BigDecimal.valueOf(paise, 2).toPlainString();
    }

    private static String mask(String number) {
        return "XXXXXX" + number.substring(number.length() - 4);
    }

    private static String mobile(String m) {
        String d = m.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] aes(int mode, String keyHex, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        cipher.init(mode, new SecretKeySpec(unhex(keyHex), "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "utf-8"));
        }
        return q;
    }
}
