/*
 * Stands in for HDFC's UPI PSP (https://upi-hdfc.example:9443/hdfcupi/api/..., UpiUtils), which
 * can't be had. HTTPS on port 9443 of the address the hosts file (weltelio.hosts) gives the name,
 * with the replacement servers' self-signed certificate (src/test/resources/net/server.p12, which
 * lists upi-hdfc.example; the JVM trust store holds it). Protocol as the SDK speaks it: POST {"requestMsg": HEX, "pspId"},
 * HEX = AES/ECB/PKCS5 of the '|'-joined fields under the key set for that pspId
 * (res/values/hdfc_psp.xml); the reply is the same cipher over '|'-joined fields, "NA" for none.
 * State is in memory: customers and their bound devices (through the binding SMS), bank accounts
 * and balances with MPINs and debit cards, VPAs and linked accounts, pending PIN steps, payments,
 * collect requests and disputes; every answer is computed from the request and that state. A payee
 * another bank holds (IndusInd's PSP, or the backend's accounts with no UPI) is paid into it.
 * Credentials come in NPCI library blocks: Base64(AES/ECB(key, txnId + "|" + value)).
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
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class HdfcPspServer {

    private static final String PREFIX = "/hdfcupi/api/";
    private static final String GATEWAY = "+919220092200";
    private static final String[][] BANKS = {{"HDFC", "HDFC Bank", "HDFC0"}, {"SBIN", "State Bank of India", "SBIN0"}, {"ICIC", "ICICI Bank", "ICIC0"}};
    private static final String[] QUESTIONS = {"What was the name of your first school?", "What is your mother's maiden name?", "In which city were you born?"};
    private static HdfcPspServer running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, String> deviceMobile = new LinkedHashMap<>();
    private final Map<String, String> smsTokens = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Vpa> vpas = new LinkedHashMap<>();
    private final Map<String, Txn> txns = new LinkedHashMap<>();
    private final Map<String, Txn> pending = new LinkedHashMap<>();
    private final Map<String, JsonObject> disputes = new LinkedHashMap<>();
    private volatile boolean offline;
    private int sequence = 100000;

    static class Customer {
        String mobile, name, deviceId = "", simId = "", quesId = "", answer = "", otp;
        boolean blocked;
    }

    static class Account {
        String id, mobile, bank, bankName, number, ifsc, name, card, expiry, mpin, vpa;
        long balancePaise;
    }

    static class Vpa {
        String address, mobile, defaultAccount;
        List<String> accounts = new ArrayList<>();
    }

    static class Txn {
        String id, rrn, custRef, type, flow, payer, payee, payeeIfsc, payeeName, accountId, note, status = "P", date, otp, expiry;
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

    /** A bank account the bank holds for a mobile number; returns its account id. */
    public static String openAccount(String mobile, String bank, String name, String balance, String card, String expiry) {
        return (String) call("openAccount0", mobile, bank, name, balance, card, expiry);
    }

    public static String balance(String accountId) {
        return (String) call("balance0", accountId);
    }

    public static String otpFor(String mobile) {
        return (String) call("otpFor0", mobile);
    }

    /** What the PSP holds for a VPA (accounts, default) or a transaction / collect id, as JSON. */
    public static String holds(String key) {
        return (String) call("holds0", key);
    }

    /** While offline the PSP drops every connection without an answer. */
    public static void setOffline(boolean value) {
        call("setOffline0", value);
    }

    private static Object call(String name, Object... args) {
        return StubServer.call(HdfcPspServer.class, name, args);
    }

    private static synchronized void ensureStarted0() throws Exception {
        if (running != null) return;
        HdfcPspServer server = new HdfcPspServer();
        // the server's threads must not inherit a test sandbox's class loader
        Thread thread = Thread.currentThread();
        ClassLoader sandbox = thread.getContextClassLoader();
        thread.setContextClassLoader(HdfcPspServer.class.getClassLoader());
        try {
            server.start();
        } finally {
            thread.setContextClassLoader(sandbox);
        }
        running = server;
    }

    private static synchronized void receiveSms0(String from, String text) {
        String t = text.trim(), space = t.indexOf(' ', "UPIBIND ".length()) > 0 ? t.substring(0, t.indexOf(' ', "UPIBIND ".length())) : t;
        String device = running.smsTokens.remove(space); // the token, then the app's encrypted device details
        if (device != null) running.deviceMobile.put(device, mobile(from));
    }

    private static synchronized String openAccount0(String mobile, String bank, String name, String balance, String card, String expiry) {
        return running.open(mobile(mobile), bank, name, new BigDecimal(balance).movePointRight(2).longValue(), card, expiry).id;
    }

    private static synchronized String balance0(String id) {
        Account a = running.accounts.get(id);
        return a == null ? null : rupees(a.balancePaise);
    }

    private static synchronized String otpFor0(String mobile) {
        Customer c = running.customers.get(mobile(mobile));
        return c == null ? null : c.otp;
    }

    private static synchronized String holds0(String key) {
        JsonObject o = new JsonObject();
        Vpa v = running.vpas.get(key);
        Txn t = running.txns.get(key);
        if (v != null) {
            o.addProperty("mobile", v.mobile);
            o.addProperty("default", v.defaultAccount);
            o.addProperty("accounts", String.join(",", v.accounts));
        } else if (t != null) {
            o.addProperty("type", t.type);
            o.addProperty("status", t.status);
            o.addProperty("payer", t.payer);
            o.addProperty("payee", t.payee);
            o.addProperty("amount", rupees(t.amountPaise));
            o.addProperty("rrn", t.rrn);
        } else {
            return null;
        }
        return o.toString();
    }

    private static void setOffline0(boolean value) {
        running.offline = value;
    }

    private void start() throws Exception {
        keys.put(StubServer.setting("hdfc_psp.xml", "hdfc_psp_id"), StubServer.setting("hdfc_psp.xml", "hdfc_enc_key"));
        HttpsServer server = StubServer.open("upi-hdfc.example", 9443, 16, null);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) {
        try {
            if (offline) {
                exchange.close();
                return;
            }
            byte[] body = StubServer.readAll(exchange.getRequestBody());
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String key = keys.get(request.get("pspId").getAsString());
            String reply;
            if (key == null) {
                reply = "0";
            } else {
                String plain = new String(aes(Cipher.DECRYPT_MODE, key, hex(request.get("requestMsg").getAsString())), StandardCharsets.UTF_8);
                String[] f = plain.split("\\|", -1);
                String service = exchange.getRequestURI().getPath().substring(PREFIX.length());
                String answer;
                synchronized (this) {
                    answer = answer(service, f, key);
                }
                reply = hex(aes(Cipher.ENCRYPT_MODE, key, answer.getBytes(StandardCharsets.UTF_8)));
            }
            StubServer.send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    // ---- the services ----

    private String answer(String service, String[] f, String key) throws Exception {
        switch (service) {
            case "checkDeviceId": return checkDevice(f);
            case "checkVpa": return checkVpa(f);
            case "secretQuestionList": {
                JsonArray list = new JsonArray();
                for (int i = 0; i < QUESTIONS.length; i++) list.add(obj("quesId", String.valueOf(i + 1), "quesName", QUESTIONS[i]));
                return join(f[1], list.toString(), "S", "Success", adds(f, 2));
            }
            case "bankList": {
                JsonArray list = new JsonArray();
                for (String[] b : BANKS) list.add(obj("bankName", b[1], "bankCode", b[0]));
                return join(f[1], "S", "Success", list.toString(), adds(f, 2));
            }
            case "bankAccountList": return bankAccounts(f);
            case "registerExplicitVpa": return register(f);
            case "addExplicitAccount": return addAccount(f);
            case "accountList": return listAccounts(f);
            case "setDefOrRemAccount": return updateAccount(f);
            case "updateDeviceSim": return updateProfile(f);
            case "blockUnblockProfile": return block(f);
            case "deRegister": return deregister(f);
            case "setMpinInitiate": return setMpinInitiate(f);
            case "setMpinConf": return setMpinConf(f, key);
            case "changeMpinInitiate": return pinInitiate(f, "changempin");
            case "changeMpinConf": return changeMpinConf(f, key);
            case "accBalInitiate": return pinInitiate(f, "balenq");
            case "accBalConf": return balanceConf(f, key);
            case "payTranInitiate": return payInitiate(f);
            case "payTranConf": return transferConf(f[3], f[1], f, 4, key);
            case "collectInitiate": return collectInitiate(f);
            case "collectList": return collectList(f);
            case "collectApproveInitiate": return collectApprove(f);
            case "collectApproveConf": return transferConf(f[2], "NA", f, 3, key); // the approval carries no pspRefNo
            case "tranHist": return history(f);
            case "tranStatus": return status(f);
            case "disputeTypeList": return disputeTypes(f);
            case "raiseDispute": return raiseDispute(f);
            case "disputeList": return disputeList(f);
            case "disputeStatus": return disputeStatus(f);
            default: return join("NA", "F", "Unknown service");
        }
    }

    private String checkDevice(String[] f) {
        String device = f[2], sim = f[4];
        String mobile = deviceMobile.get(device);
        Customer c = mobile == null ? null : customers.get(mobile);
        Vpa vpa = c == null ? null : firstVpa(c.mobile);
        String deviceStatus = "NA", simStatus = "NA", smsStatus, token = "NA";
        if (mobile == null) {
            smsStatus = "SN";
            token = "UPIBIND " + next();
            smsTokens.values().remove(device);
            smsTokens.put(token, device);
        } else {
            smsStatus = "SS";
            if (vpa != null) {
                deviceStatus = c.deviceId.equals(device) ? "DR" : "DN";
                simStatus = c.simId.equals(sim) ? "SNN" : "SNM";
            }
        }
        return join(f[1], vpa == null ? "NA" : vpa.address, simStatus, deviceStatus, mobile == null ? "SMS not received" : "Device verified",
                c == null ? "NA" : c.name, device, mobile == null ? "NA" : "91" + mobile, adds(f, 12), sim, smsStatus, mobile == null ? String.format("%016x", random.nextLong()) : "NA", token, GATEWAY, "N");
    }

    private String checkVpa(String[] f) {
        String address = f[2].toLowerCase(Locale.ROOT), type = f[4];
        Vpa v = vpas.get(address);
        String status, desc, name = "NA";
        if (!address.matches("[a-z0-9.\\-]+@[a-z]+")) {
            status = "F"; desc = "Invalid VPA";
        } else if ("T".equalsIgnoreCase(type)) {
            status = v == null ? "F" : "VE";
            desc = v == null ? "VPA does not exist" : "VPA verified";
            if (v != null) name = mask(customers.get(v.mobile).name);
        } else {
            boolean free = v == null || v.mobile.equals(mobile(f[3]));
            status = free ? "VE" : "F";
            desc = free ? "VPA available" : "VPA not available";
            name = f[5];
        }
        return join(f[1], address, name, status, desc, adds(f, 6));
    }

    private String bankAccounts(String[] f) {
        String mobile = boundMobile(f[6], f[2]);
        if (mobile == null) return join(f[1], "NA", "F", "Device not verified", "NA", "NA", adds(f, 18));
        String bank = f[5];
        Customer c = customer(mobile);
        if (!blank(f[16])) { c.quesId = f[16]; c.answer = f[17]; }
        JsonArray list = new JsonArray();
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile) && (blank(bank) || a.bank.equalsIgnoreCase(bank))) list.add(accountJson(a));
        }
        if (list.size() == 0) return join(f[1], "NA", "F", "No account found for this mobile number", "NA", "NA", adds(f, 18));
        return join(f[1], list.toString(), "S", "Success", "NA", c.name, adds(f, 18));
    }

    private String register(String[] f) {
        String mobile = boundMobile(f[5], f[6]);
        String address = f[2].toLowerCase(Locale.ROOT);
        Account a = accounts.get(accIdOf(f[4]));
        Vpa v = vpas.get(address);
        String desc = mobile == null ? "Device not verified" : a == null || !a.mobile.equals(mobile) ? "Invalid account"
                : v != null && !v.mobile.equals(mobile) ? "VPA not available" : null;
        if (desc != null) return join(f[1], "NA", "F", desc, "NA", address, "NA", adds(f, 15));
        if (v == null) {
            v = new Vpa();
            v.address = address;
            v.mobile = mobile;
            vpas.put(address, v);
        }
        link(v, a);
        v.defaultAccount = a.id;
        Customer c = customer(mobile);
        c.deviceId = f[5];
        c.simId = f[7];
        return join(f[1], "REG" + next(), "S", now(), "NA", address, "91" + mobile, adds(f, 15));
    }

    private String addAccount(String[] f) {
        Vpa v = vpas.get(f[2].toLowerCase(Locale.ROOT));
        Account a = accounts.get(accIdOf(f[3]));
        if (v == null || a == null || !a.mobile.equals(v.mobile)) return join(f[1], "F", "Invalid VPA or account", adds(f, 14));
        link(v, a);
        return join(f[1], "S", "Account linked", adds(f, 14));
    }

    private String listAccounts(String[] f) {
        Vpa v = vpas.get(f[2].toLowerCase(Locale.ROOT));
        if (v == null) return join(f[1], "NA", "F", "VPA does not exist", "NA", adds(f, 13));
        JsonArray list = new JsonArray();
        for (String id : v.accounts) {
            JsonObject o = accountJson(accounts.get(id));
            o.addProperty("defaultFlag", id.equals(v.defaultAccount) ? "T" : "F");
            list.add(o);
        }
        return join(f[1], list.toString(), "S", "Success", "TXN" + next(), adds(f, 13));
    }

    private String updateAccount(String[] f) {
        Vpa v = vpas.get(f[2].toLowerCase(Locale.ROOT));
        String id = f[3], type = f[4].toUpperCase(Locale.ROOT);
        if (v == null || !v.accounts.contains(id)) return join(f[1], "F", "Account not linked to this VPA", adds(f, 15));
        if (type.startsWith("R")) {
            if (v.accounts.size() == 1) return join(f[1], "F", "The only account can't be removed", adds(f, 15));
            v.accounts.remove(id);
            accounts.get(id).vpa = null;
            if (id.equals(v.defaultAccount)) v.defaultAccount = v.accounts.get(0);
            return join(f[1], "S", "Account removed", adds(f, 15));
        }
        v.defaultAccount = id;
        return join(f[1], "S", "Default account set", adds(f, 15));
    }

    private String updateProfile(String[] f) {
        Vpa v = vpas.get(f[2].toLowerCase(Locale.ROOT));
        Customer c = v == null ? null : customers.get(v.mobile);
        if (c == null) return join(f[1], "F", "VPA does not exist", adds(f, 16));
        if (!c.quesId.equals(f[4]) || !c.answer.equalsIgnoreCase(f[5])) return join(f[1], "F", "Secret answer does not match", adds(f, 16));
        if (!c.mobile.equals(deviceMobile.get(f[6]))) return join(f[1], "F", "Device not verified", adds(f, 16));
        c.deviceId = f[6];
        c.simId = f[8];
        return join(f[1], "S", "Profile updated", adds(f, 16));
    }

    private String block(String[] f) {
        Vpa v = vpas.get(f[2].toLowerCase(Locale.ROOT));
        if (v == null) return join("NA", "F", "VPA does not exist", f[2], "NA", "NA", adds(f, 3));
        Customer c = customers.get(v.mobile);
        c.blocked = !c.blocked;
        return join(f[1], "S", c.blocked ? "Profile blocked" : "Profile unblocked", v.address, c.blocked ? "Y" : "N", "NA", adds(f, 3));
    }

    private String deregister(String[] f) {
        String mobile = deviceMobile.get(f[4]);
        Customer c = mobile == null ? null : customers.get(mobile);
        if (c == null || firstVpa(mobile) == null) return join(f[1], "F", "Customer not registered", adds(f, 14));
        if (!c.quesId.equals(f[2]) || !c.answer.equalsIgnoreCase(f[3])) return join(f[1], "F", "Secret answer does not match", adds(f, 14));
        vpas.values().removeIf(v -> v.mobile.equals(mobile));
        for (Account a : accounts.values()) if (a.mobile.equals(mobile)) a.vpa = null;
        deviceMobile.remove(f[4]);
        c.deviceId = "";
        return join(f[1], "S", "Deregistered", adds(f, 14));
    }

    private String setMpinInitiate(String[] f) {
        Account a = accounts.get(f[2]);
        String desc = a == null ? "Invalid account" : !a.card.endsWith(f[3]) || !a.expiry.replace("/", "").equals(f[4].replace("/", "")) ? "Card details do not match" : null;
        if (desc != null) return join(f[1], "NA", "F", desc, adds(f, 15));
        Txn t = pendingStep("setmpin", a);
        Customer c = customer(a.mobile);
        c.otp = String.format("%06d", random.nextInt(1000000));
        t.otp = c.otp;
        Vpa v = a.vpa == null ? null : vpas.get(a.vpa);
        return join(f[1], t.id, a.bank, v == null ? "NA" : v.address, "REG" + next(), "Set MPIN", "NA", "91" + a.mobile, "NA",
                a.bankName, a.expiry, masked(a), "4", "S", "OTP sent");
    }

    private String setMpinConf(String[] f, String key) throws Exception {
        Txn t = pending.get(f[3]);
        if (t == null || !"setmpin".equals(t.flow)) return join(f[1], "NA", "NA", "NA", "F", "No pending request");
        String pin = cred(f[8], t.id, key), otp = cred(f[13], t.id, key);
        pending.remove(t.id);
        if (!t.otp.equals(otp)) return join(f[1], "NA", "NA", "NA", "F", "Incorrect OTP");
        accounts.get(t.accountId).mpin = pin;
        return join(f[1], "REG" + next(), rrn(), t.id, "S", "MPIN set");
    }

    /** First step of change MPIN and balance: 15 fields, status at 12, failures also at 3/4. */
    private String pinInitiate(String[] f, String flow) {
        Account a = accounts.get(f[2]);
        String desc = a == null ? "Invalid account" : a.mpin == null ? "MPIN not set" : !a.mobile.equals(deviceMobile.get(f[3])) ? "Device not verified" : null;
        if (desc != null) return join(f[1], "NA", "NA", "F", desc, desc, "NA", "NA", "NA", "NA", "NA", "NA", "F", "NA", "NA");
        Txn t = pendingStep(flow, a);
        return join(f[1], t.id, a.vpa, "00", "Enter MPIN", flow, "91" + a.mobile, f[3], "NA", "NA", "NA", "NA", "S", "NA", "NA");
    }

    private String changeMpinConf(String[] f, String key) throws Exception {
        Txn t = pending.remove(f[2]);
        if (t == null || !"changempin".equals(t.flow)) return join(f[1], "NA", "NA", "NA", "F", "No pending request");
        Account a = accounts.get(t.accountId);
        if (!a.mpin.equals(cred(f[7], t.id, key))) return join(f[1], "NA", "NA", "NA", "F", "Incorrect MPIN");
        a.mpin = cred(f[12], t.id, key);
        return join(f[1], "REG" + next(), rrn(), "NA", "S", "MPIN changed");
    }

    private String balanceConf(String[] f, String key) throws Exception {
        Txn t = pending.remove(f[2]);
        if (t == null || !"balenq".equals(t.flow)) return join(f[1], "NA", "NA", "NA", "NA", "F", "No pending request");
        Account a = accounts.get(t.accountId);
        if (!a.mpin.equals(cred(f[7], t.id, key))) return join(f[1], "NA", "NA", "NA", "NA", "F", "Incorrect MPIN");
        return join(f[1], rupees(a.balancePaise), a.name, masked(a), a.ifsc, "S", "Success");
    }

    private String payInitiate(String[] f) {
        Vpa payer = vpas.get(f[15].toLowerCase(Locale.ROOT));
        Account payee = payee(f[3], f[16], f[17]);
        Vpa payeeVpa = vpas.get(f[3].toLowerCase(Locale.ROOT));
        // a payee another bank holds: that bank's name for it
        String elsewhere = payee == null ? StubServer.creditElsewhere(HdfcPspServer.class, f[3], f[16], f[17], 0) : null;
        long amount = paise(f[2]);
        String desc = payer == null ? "Payer VPA does not exist" : customers.get(payer.mobile).blocked ? "Profile blocked"
                : payee == null && elsewhere == null ? "Payee not found" : amount <= 0 ? "Invalid amount" : null;
        if (desc != null) {
            return join(f[1], "NA", "F", "NA", "NA", now(), "NA", "NA", "NA", "NA", f[15], f[3], f[14], "NA", "NA", "NA", "NA", "F", desc, "F", desc);
        }
        Account from = accounts.get(payer.defaultAccount);
        Txn t = pendingStep("pay", from);
        t.type = "PAY";
        t.payer = payer.address;
        t.payee = payeeVpa != null ? payeeVpa.address : payee != null ? payee.id : blank(f[3]) ? f[16] : f[3];
        t.payeeIfsc = f[17];
        t.payeeName = blank(f[14]) ? payee != null ? payee.name : elsewhere : f[14];
        t.amountPaise = amount;
        t.note = f[22];
        return join(f[1], t.id, "P", from.bankName, t.custRef, now(), "00", "91" + payer.mobile, f[4], f[12], payer.address, f[3],
                t.payeeName, "VE", f[1], t.custRef, masked(from), "S", "Enter MPIN", "S", "Enter MPIN");
    }

    /** Second step of a payment or an approved collect: checks the MPIN and moves the money. */
    private String transferConf(String txnId, String pspRef, String[] f, int cred, String key) throws Exception {
        Txn t = pending.remove(txnId);
        if (t == null || !("pay".equals(t.flow) || "collect".equals(t.flow))) return transferReply("NA", t, "F", "No pending transaction");
        Account from = accounts.get(t.accountId);
        String pin = cred(f[cred + 4], t.id, key);
        t.date = now();
        if (!pin.equals(from.mpin)) {
            t.status = "F";
            if ("pay".equals(t.flow)) txns.put(t.id, t);
            return transferReply(pspRef, t, "F", "Incorrect MPIN");
        }
        if (from.balancePaise < t.amountPaise) {
            t.status = "F";
            if ("pay".equals(t.flow)) txns.put(t.id, t);
            return transferReply(pspRef, t, "F", "Insufficient funds");
        }
        Vpa payeeVpa = vpas.get(t.payee);
        Account to = payeeVpa != null ? accounts.get(payeeVpa.defaultAccount) : accounts.get(t.payee);
        from.balancePaise -= t.amountPaise;
        if (to != null) to.balancePaise += t.amountPaise;
        else StubServer.creditElsewhere(HdfcPspServer.class, t.payee, t.payee, t.payeeIfsc, t.amountPaise);
        t.status = "S";
        txns.put(t.id, t);
        return transferReply(pspRef, t, "S", "Transaction successful");
    }

    private String transferReply(String pspRef, Txn t, String status, String desc) {
        if (t == null) return join(pspRef, "NA", "NA", "NA", "NA", now(), "NA", "NA", "NA", "NA", status, desc);
        return join(pspRef, t.id, t.rrn, t.custRef, rupees(t.amountPaise), t.date, "S".equals(status) ? "00" : "U30",
                "S".equals(status) ? String.valueOf(100000 + random.nextInt(900000)) : "NA", t.payer, t.id, status, desc);
    }

    private String collectInitiate(String[] f) {
        Account a = accounts.get(f[3]);
        Vpa payer = vpas.get(f[2].toLowerCase(Locale.ROOT));
        long amount = paise(f[14]);
        String desc = a == null || a.vpa == null ? "Invalid account" : payer == null ? "Payer VPA does not exist"
                : payer.address.equals(a.vpa) ? "Can't collect from yourself" : amount <= 0 ? "Invalid amount" : null;
        if (desc != null) return join(f[1], "NA", "F", desc, "NA", adds(f, 18));
        Txn t = new Txn();
        t.id = "HDF" + next();
        t.rrn = rrn();
        t.custRef = t.rrn;
        t.type = "COLLECT";
        t.payer = payer.address;
        t.payee = a.vpa;
        t.payeeName = a.name;
        t.amountPaise = amount;
        t.note = f[15];
        t.date = now();
        t.expiry = f[16];
        txns.put(t.id, t);
        return join(f[1], t.id, "S", "Collect request sent", t.custRef, adds(f, 18));
    }

    private String collectList(String[] f) {
        JsonArray list = new JsonArray();
        for (Txn t : txns.values()) {
            if ("COLLECT".equals(t.type) && "P".equals(t.status) && t.payer.equalsIgnoreCase(f[2])) {
                list.add(obj("upiTrnRefNo", t.rrn, "reqDate", t.date, "txnId", t.id, "txnType", "COLLECT", "txnNote", blank(t.note) ? "NA" : t.note,
                        "expDays", blank(t.expiry) ? "NA" : t.expiry, "txnAmount", rupees(t.amountPaise), "payeeVa", t.payee, "payeeName", t.payeeName));
            }
        }
        return join(f[1], "S", list.size() == 0 ? "No pending requests" : "Success", list.size() == 0 ? "NA" : list.toString(), adds(f, 3));
    }

    private String collectApprove(String[] f) {
        Txn c = txns.get(f[4]);
        Vpa payer = vpas.get(f[2].toLowerCase(Locale.ROOT));
        String desc = c == null || !"COLLECT".equals(c.type) || !"P".equals(c.status) ? "No pending collect request"
                : payer == null || !c.payer.equals(payer.address) ? "Not your request" : null;
        String[] r = new String[25];
        java.util.Arrays.fill(r, "NA");
        r[1] = f[1];
        r[2] = f[1];
        r[22] = f[1];
        r[18] = "0";
        if (desc != null) {
            r[19] = "F"; r[20] = desc;
            return join((Object[]) r);
        }
        r[0] = c.id; r[2] = c.id; r[3] = c.custRef; r[4] = rupees(c.amountPaise); r[5] = now(); r[10] = c.payer; r[11] = c.payee;
        r[7] = "91" + payer.mobile; r[8] = f[5]; r[9] = f[13]; r[14] = c.id; r[22] = c.rrn; r[19] = "S";
        if ("R".equalsIgnoreCase(f[15])) {
            c.status = "R";
            r[6] = "ZA"; r[20] = "Collect request declined";
            return join((Object[]) r);
        }
        Account from = accounts.get(blank(f[3]) || !payer.accounts.contains(f[3]) ? payer.defaultAccount : f[3]);
        c.flow = "collect";
        c.accountId = from.id;
        pending.put(c.id, c);
        r[6] = "00"; r[18] = "1"; r[20] = "Enter MPIN";
        return join((Object[]) r);
    }

    private String history(String[] f) {
        JsonArray list = new JsonArray();
        String vpa = f[2].toLowerCase(Locale.ROOT);
        for (Txn t : txns.values()) {
            if (!vpa.equals(t.payer) && !vpa.equals(t.payee)) continue;
            if (!within(t.date, f[3], f[4])) continue;
            list.add(obj("txnId", t.id, "upiTxnRefNo", t.rrn, "custRefNo", t.custRef, "txnType", t.type, "drCr", vpa.equals(t.payer) ? "DR" : "CR",
                    "payerVa", t.payer, "payeeVa", t.payee, "amount", rupees(t.amountPaise), "status", t.status, "txnDate", t.date, "txnNote", blank(t.note) ? "NA" : t.note));
        }
        return join(f[1], "S", "Success", list.size() == 0 ? "NA" : list.toString(), adds(f, 5));
    }

    private Txn find(String ref) {
        for (Txn t : txns.values()) if (t.id.equals(ref) || t.rrn.equals(ref) || t.custRef.equals(ref)) return t;
        return null;
    }

    private String status(String[] f) {
        Txn t = find(f[2]);
        if (t == null) t = find(f[3]);
        if (t == null) return join(f[1], f[2], "NA", f[3], "NA", "NA", "NA", "NA", "F", "Transaction not found", adds(f, 4));
        return join(f[1], t.rrn, t.id, t.custRef, rupees(t.amountPaise), t.date, "S".equals(t.status) ? "00" : "U30", "NA", t.status,
                "S".equals(t.status) ? "Transaction successful" : "P".equals(t.status) ? "Pending" : "Transaction failed", adds(f, 4));
    }

    private String disputeTypes(String[] f) {
        Txn t = find(f[2]);
        if (t == null) return join(f[1], "NA", "F", "Transaction not found", adds(f, 3));
        JsonArray types = new JsonArray();
        if ("S".equals(t.status)) {
            types.add(obj("disputeType", "BNC", "disputeDesc", "Beneficiary not credited"));
            types.add(obj("disputeType", "WRA", "disputeDesc", "Wrong amount"));
        } else {
            types.add(obj("disputeType", "DNR", "disputeDesc", "Debited but not reversed"));
        }
        return join(f[1], types.toString(), "S", "Success", adds(f, 3));
    }

    private String raiseDispute(String[] f) {
        Txn t = find(f[4]);
        if (t == null) return join(f[1], "NA", "NA", "F", "Transaction not found", adds(f, 7));
        for (JsonObject d : disputes.values()) {
            if (d.get("txnId").getAsString().equals(t.id)) return join(f[1], d.get("ticketNo").getAsString(), "NA", "F", "Dispute already raised", adds(f, 7));
        }
        String ticket = "TKT" + next();
        String due = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 7L * 86400000L));
        JsonObject d = obj("ticketNo", ticket, "txnId", t.id, "upiTxnRefNo", t.rrn, "vpa", t.payer, "disputeType", f[3], "disputeRemark", f[6],
                "raisedDate", now(), "expResolutiondate", due, "disputeStatus", "OPEN");
        disputes.put(ticket, d);
        return join(f[1], ticket, due, "S", "Dispute raised", adds(f, 7));
    }

    private String disputeList(String[] f) {
        JsonArray list = new JsonArray();
        for (JsonObject d : disputes.values()) {
            if (d.get("vpa").getAsString().equalsIgnoreCase(f[2]) && within(d.get("raisedDate").getAsString(), f[3], f[4])) list.add(d);
        }
        return join(f[1], list.size() == 0 ? "NA" : list.toString(), "S", list.size() == 0 ? "No disputes" : "Success", adds(f, 6));
    }

    private String disputeStatus(String[] f) {
        JsonObject d = disputes.get(f[3]);
        if (d == null || !(d.get("upiTxnRefNo").getAsString().equals(f[2]) || d.get("txnId").getAsString().equals(f[2]))) {
            return join(f[1], "NA", f[3], "NA", "NA", "NA", "NA", "F", "Dispute not found");
        }
        JsonArray responses = new JsonArray();
        responses.add(obj("date", d.get("raisedDate").getAsString(), "remark", "Dispute registered, resolution by " + d.get("expResolutiondate").getAsString()));
        return join(f[1], d.get("txnId").getAsString(), f[3], d.get("disputeStatus").getAsString(), d.get("raisedDate").getAsString(),
                d.get("disputeRemark").getAsString(), responses.toString(), "S", "Success");
    }

    // ---- state helpers ----

    /** The account paid under this UPI id (its default one), or by this account number (or id) and IFSC; null when this PSP holds none. */
    private Account payee(String vpa, String number, String ifsc) {
        Vpa v = vpas.get(vpa.toLowerCase(Locale.ROOT));
        if (v != null) return accounts.get(v.defaultAccount);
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

    private Account open(String mobile, String bank, String name, long paise, String card, String expiry) {
        String[] b = BANKS[0];
        for (String[] x : BANKS) if (x[0].equalsIgnoreCase(bank)) b = x;
        Account a = new Account();
        a.id = String.valueOf(next());
        a.mobile = mobile;
        a.bank = b[0];
        a.bankName = b[1];
        a.number = "5010" + String.format("%08d", random.nextInt(100000000));
        a.ifsc = b[2] + String.format("%06d", 1 + random.nextInt(999));
        a.name = name;
        a.balancePaise = paise;
        a.card = card;
        a.expiry = expiry;
        accounts.put(a.id, a);
        customer(mobile).name = name;
        return a;
    }

    private Customer customer(String mobile) {
        Customer c = customers.get(mobile);
        if (c == null) {
            c = new Customer();
            c.mobile = mobile;
            c.name = "NA";
            customers.put(mobile, c);
        }
        return c;
    }

    private Txn pendingStep(String flow, Account a) {
        Txn t = new Txn();
        t.id = "HDF" + next();
        t.rrn = rrn();
        t.custRef = t.rrn;
        t.flow = flow;
        t.accountId = a.id;
        pending.put(t.id, t);
        return t;
    }

    private void link(Vpa v, Account a) {
        if (!v.accounts.contains(a.id)) v.accounts.add(a.id);
        a.vpa = v.address;
    }

    private Vpa firstVpa(String mobile) {
        for (Vpa v : vpas.values()) if (v.mobile.equals(mobile)) return v;
        return null;
    }

    /** The mobile a device proved by SMS, when it is the one the request names. */
    private String boundMobile(String device, String mobile) {
        String bound = deviceMobile.get(device);
        return bound != null && (blank(mobile) || bound.equals(mobile(mobile))) ? bound : null;
    }

    private JsonObject accountJson(Account a) {
        return obj("accNo", masked(a), "ifscCode", a.ifsc, "accId", a.id, "mbeba", a.mpin == null ? "N" : "Y", "bankName", a.bankName, "bankCode", a.bank, "name", a.name);
    }

    private static String accIdOf(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject().get("accId").getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String cred(String data, String salt, String key) throws Exception {
        String plain = new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        int bar = plain.indexOf('|');
        if (bar < 0 || !plain.substring(0, bar).equals(salt)) throw new IllegalArgumentException("credential not for this transaction");
        return plain.substring(bar + 1);
    }

    private boolean within(String date, String from, String to) {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        try {
            Date d = day.parse(date.substring(0, 10));
            return (blank(from) || !d.before(day.parse(from))) && (blank(to) || !d.after(day.parse(to)));
        } catch (Exception e) {
            return true;
        }
    }

    private synchronized int next() {
        return ++sequence;
    }

    private String rrn() {
        return String.format("%012d", Math.abs(random.nextLong() % 1000000000000L));
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date());
    }

    private static String masked(Account a) {
        return "XXXXXXXX" + a.number.substring(a.number.length() - 4);
    }

    private static String mask(String name) {
        StringBuilder sb = new StringBuilder();
        for (String part : name.split(" ")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(part.isEmpty() ? "" : part.charAt(0) + "****");
        }
        return sb.toString();
    }

    private static String mobile(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static long paise(String amount) {
        try {
            return new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String rupees(long paise) {
        return BigDecimal.valueOf(paise, 2).toPlainString();
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty() || "null".equals(s) || "NA".equals(s);
    }

    private static String[] adds(String[] f, int from) {
        String[] out = new String[10];
        for (int i = 0; i < 10; i++) out[i] = from + i < f.length ? f[from + i] : "NA";
        return out;
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    /** Joins the reply fields with '|'; an array is spread, an empty value is sent as "NA". */
    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            for (Object v : p instanceof String[] ? (String[]) p : new Object[]{p}) {
                if (sb.length() > 0) sb.append('|');
                String s = v == null ? "" : v.toString().replace('|', '/');
                sb.append(s.isEmpty() || "null".equals(s) ? "NA" : s);
            }
        }
        return sb.toString();
    }

    private static byte[] aes(int mode, String keyHex, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hex(keyHex), "AES"));
        return cipher.doFinal(data);
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 == 1) s = "0" + s;
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
