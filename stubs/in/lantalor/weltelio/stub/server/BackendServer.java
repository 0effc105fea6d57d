/*
 * Stands in for the app's backend, https://api.payapp.example/api/v10/users/... (and the other
 * hosts of the same certificate), which can't be had. It serves HTTPS on port 443 of the loopback address the hosts file gives api.payapp.example with the
 * self-signed certificate in src/test/resources/net/server.p12 (the app's R.raw.weltelio_trust_store
 * and the JVM trust store hold it; src/test/resources/net/hosts maps the names to 127.0.0.1).
 * It keeps everything in memory: users and their OTPs, profiles, bank accounts and balances,
 * MPINs (in EncryptionRouter's form), transactions and requests between users, UPI logs and
 * disputes, notifications (the pushes it would send), contacts, app-lock resets, loans, utility
 * operators and plans, banners and referrals; every answer is computed from the request and that
 * state, in the client's protocol (SecureApiClient): plain JSON (provision, confirm, ...) or the
 * signed envelope {nonce, encrypted_api_params, version, secure_hash} or multipart uploads in,
 * Base64(AesHelper.encrypt(Base64(json))) out, with an auth_hash header for signed calls.
 *
 * It starts once per JVM: StubServersListener (surefire listener) calls ensureStarted() before
 * the first test; a test or the start may call it again (idempotent). Every static method runs on
 * the copy loaded by the system class loader, so code inside Robolectric's sandbox reaches the
 * same running server. There is no phone here: provision keeps the OTP it "sends", and
 * otpFor(msisdn) hands it to a test or the start. user(), accounts(), transactions() and
 * notifications() return what the server holds, as JSON text.
 */
package in.lantalor.weltelio.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import in.lantalor.weltelio.core.security.AesHelper;
import in.lantalor.weltelio.core.security.EncryptionRouter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class BackendServer {

    private static final String PREFIX = "/api/v10/users/";
    private static BackendServer running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    private final Map<String, String> authTxns = new LinkedHashMap<>();
    private final Map<String, JsonObject> utilityBills = new LinkedHashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final List<JsonObject> banners = new ArrayList<>();
    private final JsonArray banks = new JsonArray();
    private int sequence = 1000;

    static class User {
        String msisdn, uuid, otp, deviceHash, language = "en", name = "", email = "", emailStatus = "", dob = "";
        String referralCode, referredBy = "", primaryAccountId = "", lockReference, vpaSkip = "false";
        String lastSelectedBank = "", dailyLimit = "", monthlyLimit = "";
        boolean confirmed, hasChangedMpin;
        JsonObject address = new JsonObject(), device = new JsonObject(), kyc = new JsonObject();
        JsonArray contacts = new JsonArray(), notifications = new JsonArray(), loans = new JsonArray();
        JsonArray kycProofs = new JsonArray(), disputes = new JsonArray(), otherAccounts = new JsonArray();
    }

    static class Account {
        String id, owner, bankSymbol, bankName, accountNumber, ifsc, mmid, vpa = "", card, cardExpiry, mpin;
        String dailyLimit = "", monthlyLimit = "";
        String vpaAccountId = ""; // the UPI PSP's id of this account
        String givenNumber = "", givenIfsc = ""; // what the user typed for it (update-bank-account-details)
        long balancePaise;
        boolean verified, upiMpin;
    }

    // ---- start and the test-facing view of the state ----

    public static void ensureStarted() {
        call("ensureStarted0");
    }

    /** The OTP the server last "sent" to this number by SMS. */
    public static String otpFor(String msisdn) {
        return (String) call("otpFor0", msisdn);
    }

    /** The user record the server holds for a number or uuid, as JSON text (null if none). */
    public static String user(String key) {
        return (String) call("user0", key);
    }

    public static String accounts(String key) {
        return (String) call("accounts0", key);
    }

    public static String transactions(String key) {
        return (String) call("transactions0", key);
    }

    public static String notifications(String key) {
        return (String) call("notifications0", key);
    }

    /** The mailbox side: the user opens the link in the verification e-mail sent to their address. */
    public static boolean confirmEmail(String key) {
        return (Boolean) call("confirmEmail0", key);
    }

    /** The bank's side: opens an account for a user at a bank, with a balance and an MPIN. */
    public static String openAccount(String key, String bankSymbol, long rupees, String mpin) {
        return (String) call("openAccount0", key, bankSymbol, Long.valueOf(rupees), mpin);
    }

    private static Object call(String name, Object... args) {
        return StubServer.call(BackendServer.class, name, args);
    }

    private static synchronized void ensureStarted0() throws Exception {
        if (running != null) return;
        final BackendServer server = new BackendServer();
        final Exception[] failed = new Exception[1];
        // Started from a daemon thread, so the server's threads are daemons and never hold the JVM.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.start();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failed[0] != null) throw failed[0];
        running = server;
    }

    private static String otpFor0(String msisdn) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(msisdn);
            return u == null ? null : u.otp;
        }
    }

    private static String user0(String key) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(key);
            if (u == null) return null;
            JsonObject json = running.profile(u);
            json.addProperty("msisdn", u.msisdn);
            json.addProperty("uuid", u.uuid);
            json.addProperty("confirmed", u.confirmed);
            json.addProperty("language", u.language);
            json.addProperty("primary_account_id", u.primaryAccountId);
            json.add("address", u.address);
            json.add("device", u.device);
            json.add("contacts", u.contacts);
            json.add("loans", u.loans);
            json.add("kyc", u.kyc);
            json.add("disputes", u.disputes);
            json.addProperty("app_lock_reference", u.lockReference);
            return json.toString();
        }
    }

    private static String accounts0(String key) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(key);
            return u == null ? null : running.accountArray(u).toString();
        }
    }

    private static String transactions0(String key) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(key);
            return u == null ? null : running.logsOf(u, new JsonObject(), false).toString();
        }
    }

    private static String notifications0(String key) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(key);
            return u == null ? null : u.notifications.toString();
        }
    }

    private static Boolean confirmEmail0(String key) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(key);
            if (u == null || !"pending".equals(u.emailStatus)) return false;
            u.emailStatus = "confirmed";
            return true;
        }
    }

    private static String openAccount0(String key, String bank, Long rupees, String mpin) throws Exception {
        ensureStarted0();
        synchronized (running) {
            User u = running.find(key);
            if (u == null) u = running.newUser(normalize(key));
            Account a = running.newAccount(u, bank);
            a.balancePaise = rupees * 100;
            a.mpin = mpin == null ? null : EncryptionRouter.getInstance().encryptForBank(mpin, a.bankSymbol);
            return running.accountJson(a, u).toString();
        }
    }

    /** Another bank's side of a payment into an account held here, by its number and IFSC: credited; its holder's name, or null when none is held. */
    private static String credit0(String vpa, String number, String ifsc, Long paise) throws Exception {
        ensureStarted0();
        synchronized (running) {
            for (Account a : running.accounts.values()) {
                if (a.vpaAccountId.isEmpty() && a.accountNumber.equals(number) && a.ifsc.equalsIgnoreCase(ifsc)) {
                    a.balancePaise += paise;
                    return running.users.get(a.owner).name;
                }
            }
            return null;
        }
    }

    // ---- HTTPS ----

    private void start() throws Exception {
        int port = Integer.getInteger("weltelio.backend.port", 443);
        HttpsServer server = StubServer.open("api.payapp.example", port, 0, "backend-stub");
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        seed();
        server.start();
        StubServer.warmUp(server.getAddress());
    }

    private void serve(HttpExchange exchange) {
        if (exchange.getRequestURI().getPath().startsWith(PREFIX + "banners/")) {
            serveBanner(exchange);
            return;
        }
        int code = 200;
        String deviceHash = null;
        JsonObject reply;
        try {
            byte[] body = StubServer.readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) throw new Failure(404, "Unknown path " + path);
            String rest = path.substring(PREFIX.length());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            synchronized (this) {
                String key = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : "";
                String op = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : rest;
                User user = key.isEmpty() ? null : find(key);
                JsonObject params;
                if (contentType.startsWith("multipart/form-data")) {
                    Map<String, byte[]> parts = multipart(body, contentType);
                    JsonObject data = JsonParser.parseString(new String(parts.get("data"), StandardCharsets.UTF_8)).getAsJsonObject();
                    params = JsonParser.parseString(data.get("api_params").getAsString()).getAsJsonObject();
                    requireUser(user);
                    verify(user.deviceHash, data.get("nonce").getAsString(), data.get("api_params").getAsString(), data.get("secure_hash").getAsString());
                    params.addProperty("_image_bytes", parts.containsKey("image") ? parts.get("image").length : 0);
                    if (parts.containsKey("doc_type")) params.addProperty("_doc_type", new String(parts.get("doc_type"), StandardCharsets.UTF_8));
                } else {
                    JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("encrypted_api_params")) {
                        String b64 = AesHelper.decrypt(null, Base64.getDecoder().decode(json.get("encrypted_api_params").getAsString()));
                        String apiParams = new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
                        params = JsonParser.parseString(apiParams).getAsJsonObject();
                        String nonce = json.get("nonce").getAsString();
                        if ("re-verification".equals(op)) {
                            requireUser(user);
                            verify(str(params, "secure_hash"), nonce, apiParams, json.get("secure_hash").getAsString());
                            deviceHash = str(params, "secure_hash");
                        } else {
                            requireUser(user);
                            verify(user.deviceHash, nonce, apiParams, json.get("secure_hash").getAsString());
                            deviceHash = user.deviceHash;
                        }
                    } else {
                        params = json;
                    }
                }
                reply = dispatch(key, op, user, params);
            }
        } catch (Failure f) {
            code = f.code;
            reply = failure(f.getMessage());
        } catch (Exception e) {
            code = 400;
            reply = failure("Bad request: " + e);
        }
        try {
            String json = reply.toString();
            if (deviceHash != null && code == 200) {
                exchange.getResponseHeaders().add("auth_hash", sha256(deviceHash + json));
            }
            byte[] out = AesHelper.encrypt(null, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            StubServer.send(exchange, code, out);
        } catch (Exception e) {
            exchange.close();
        }
    }

    /** A banner's image_url: a small PNG of one colour per banner, kept with the stub data (net/banners). */
    private static void serveBanner(HttpExchange exchange) {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length() - 1);
        try (java.io.InputStream in = BackendServer.class.getResourceAsStream("/net" + name)) {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            StubServer.send(exchange, in == null ? 404 : 200, in == null ? new byte[0] : StubServer.readAll(in));
        } catch (Exception e) {
            exchange.close();
        }
    }

    private void verify(String deviceHash, String nonce, String apiParams, String secureHash) throws Exception {
        if (deviceHash == null) throw new Failure(401, "This device is not verified");
        if (!nonces.add(nonce)) throw new Failure(401, "Repeated request");
        SimpleDateFormat hour = new SimpleDateFormat("yyyyMMddHH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        long sent = hour.parse(nonce.substring(0, 10)).getTime();
        if (Math.abs(System.currentTimeMillis() - sent) > 2 * 3600_000L) throw new Failure(401, "Stale request");
        if (!sha256(deviceHash + nonce + apiParams).equals(secureHash)) throw new Failure(401, "Signature mismatch");
    }

    private static void requireUser(User user) throws Failure {
        if (user == null || !user.confirmed) throw new Failure(404, "Unknown user");
    }

    // ---- the endpoints ----

    private JsonObject dispatch(String key, String op, User u, JsonObject p) throws Exception {
        if (key.isEmpty()) {
            switch (op) {
                case "generate-auth-txn-id": {
                    String txn = "AUTH" + (++sequence);
                    authTxns.put(txn, "");
                    JsonObject r = ok("Call the number to verify");
                    r.addProperty("auth_txn_id", txn);
                    r.addProperty("cpid", "CP" + Math.abs(txn.hashCode() % 100000));
                    return r;
                }
                case "confirm-juno-auth": {
                    if (!authTxns.containsKey(str(p, "txn_id"))) return failure("Unknown verification call");
                    authTxns.remove(str(p, "txn_id"));
                    User n = find(str(p, "msisdn"));
                    if (n == null) n = newUser(normalize(str(p, "msisdn")));
                    if (!bool(p, "re_verification")) n.deviceHash = str(p, "secure_hash");
                    n.confirmed = true;
                    JsonObject r = ok("Verified");
                    r.addProperty("uuid", n.uuid);
                    return r;
                }
                default:
                    throw new Failure(404, "Unknown path " + op);
            }
        }
        if ("provision".equals(op)) {
            String msisdn = normalize(key);
            if (msisdn.length() != 10) return failure("Enter a valid 10 digit mobile number");
            User n = u == null ? newUser(msisdn) : u;
            n.otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
            n.language = str(p, "language");
            return ok("An OTP has been sent to " + msisdn);
        }
        if ("confirm".equals(op)) {
            if (u == null || u.otp == null) return failure("Request an OTP first");
            if (!u.otp.equals(str(p, "otp"))) return failure("The OTP you entered is not correct");
            u.otp = null;
            u.confirmed = true;
            u.deviceHash = str(p, "secure_hash");
            JsonObject data = profile(u);
            data.addProperty("referred_by", u.referredBy);
            data.addProperty("eligible_for_referral", u.referredBy.isEmpty());
            data.addProperty("last_selected_bank", u.lastSelectedBank);
            data.addProperty("vpa_skip_status", u.vpaSkip);
            Account primary = accounts.get(u.primaryAccountId);
            data.addProperty("account_number", primary == null ? "" : primary.accountNumber);
            data.addProperty("ifsc_code", primary == null ? "" : primary.ifsc);
            JsonObject r = ok("Your number is verified");
            r.addProperty("uuid", u.uuid);
            r.addProperty("data", b64(data.toString()));
            return r;
        }
        if ("re-verification".equals(op)) {
            if (u.otp == null || !u.otp.equals(str(p, "otp"))) return failure("The OTP you entered is not correct");
            u.otp = null;
            u.deviceHash = str(p, "secure_hash");
            return ok("This phone is verified again");
        }
        String accountInPath = null;
        if (op.startsWith("accounts/") && op.split("/").length == 3) {
            accountInPath = op.split("/")[1];
            op = "accounts/*/" + op.split("/")[2];
        }
        switch (op) {
            case "set-language":
                u.language = str(p, "language");
                return ok("Language changed");
            case "update-account": {
                JsonObject d = obj(p, "account_details");
                if (d.has("name")) u.name = str(d, "name");
                if (d.has("dob")) u.dob = str(d, "dob");
                if (d.has("email") && !str(d, "email").equals(u.email)) {
                    if (!str(d, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return failure("Enter a valid e-mail address");
                    u.email = str(d, "email");
                    u.emailStatus = "pending";
                }
                if (d.has("vpa_skip_status")) u.vpaSkip = d.get("vpa_skip_status").getAsString();
                return ok("Your details are saved");
            }
            case "devices/provision":
                u.device = obj(p, "user_device");
                return ok("Device registered");
            case "read-request": {
                JsonObject t = transactions.get(str(p, "transaction_id"));
                if (t == null || !u.msisdn.equals(str(t, "receiver"))) return failure("No such request");
                t.addProperty("read", true);
                if ("accepted".equalsIgnoreCase(str(p, "action"))) t.addProperty("accepted", ++sequence); // the request PAY answers, in the order tapped
                if (("decline".equalsIgnoreCase(str(p, "action")) || "rejected".equalsIgnoreCase(str(p, "action"))) && t.get("status").getAsInt() == 1) {
                    t.addProperty("status", 3);
                    notify(find(str(t, "initiator")), "info", "Request declined", u.name + " declined your request of Rs " + str(t, "amount"), null);
                }
                return ok("");
            }
            case "contacts": {
                JsonArray found = new JsonArray();
                u.contacts = p.has("contact_list") ? p.getAsJsonArray("contact_list") : new JsonArray();
                for (JsonElement e : u.contacts) {
                    User c = users.get(normalize(e.getAsString()));
                    if (c != null && c.confirmed) {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("msisdn", e.getAsString());
                        entry.addProperty("sanitized_msisdn", "+91" + c.msisdn);
                        entry.addProperty("bank_registered_name", c.name);
                        found.add(entry);
                    }
                }
                JsonObject r = ok("");
                r.add("user_contacts", found);
                return r;
            }
            case "banks/list": {
                JsonObject r = ok("");
                JsonArray popular = new JsonArray();
                for (JsonElement b : banks) if (b.getAsJsonObject().get("partner").getAsBoolean()) popular.add(b);
                r.add("banks", banks);
                r.add("popular_banks", popular);
                return r;
            }
            case "accounts/list": {
                JsonObject r = ok("");
                r.addProperty("account_details", b64(accountArray(u).toString()));
                r.add("banks", banks); // registration's UPI branch keeps the bank list from here
                return r;
            }
            case "accounts/add-bank": {
                String symbol = str(p, "bank_symbol");
                if (bank(symbol) == null) return failure("This bank is not supported yet");
                // a bank knows its customer by phone number: the account it holds for this one is linked
                Account a = null;
                for (Account held : accountsOf(u)) if (held.bankSymbol.equals(symbol)) a = held;
                if (a == null && bank(symbol).get("partner").getAsBoolean()) {
                    JsonObject none = failure(str(bank(symbol), "name") + " holds no account for this number");
                    none.addProperty("bank_symbol", symbol);
                    none.addProperty("show_walkthrough", true);
                    return none;
                }
                if (a == null) a = newAccount(u, symbol);
                u.lastSelectedBank = symbol;
                JsonObject r = ok("Your " + a.bankName + " account is added");
                r.addProperty("bank_symbol", symbol);
                r.addProperty("show_walkthrough", a.mpin == null);
                JsonArray details = new JsonArray();
                details.add(accountJson(a, u));
                r.addProperty("user_details", b64(details.toString()));
                return r;
            }
            case "accounts/*/set-as-primary": {
                Account a = own(u, accountInPath);
                u.primaryAccountId = a.id;
                JsonObject r = ok(a.bankName + " is now your primary account");
                r.addProperty("account_details", b64(accountArray(u).toString()));
                return r;
            }
            case "accounts/*/delete": {
                Account a = own(u, accountInPath);
                accounts.remove(a.id);
                if (a.id.equals(u.primaryAccountId)) {
                    List<Account> left = accountsOf(u);
                    u.primaryAccountId = left.isEmpty() ? "" : left.get(0).id;
                }
                JsonObject r = ok("The account is removed");
                r.addProperty("account_details", b64(accountArray(u).toString()));
                return r;
            }
            case "accounts/update-account": {
                JsonObject d = p.has("account_details") ? obj(p, "account_details") : p;
                Account a = d.has("id") || !d.has("bank_symbol") ? own(u, d.has("id") ? str(d, "id") : str(p, "account_id")) : linked(u, d);
                if (d.has("virtual_address")) a.vpa = str(d, "virtual_address");
                if (d.has("vpa_account_id")) a.vpaAccountId = str(d, "vpa_account_id");
                if (d.has("mmid")) a.mmid = str(d, "mmid");
                if (d.has("account_number")) a.accountNumber = str(d, "account_number");
                if (d.has("ifsc_code")) a.ifsc = str(d, "ifsc_code");
                if (d.has("upi_mpin_status")) a.upiMpin = str(d, "upi_mpin_status").matches("true|Y");
                JsonObject r = ok("Your " + a.bankName + " account is linked");
                r.addProperty("account_details", b64(accountJson(a, u).toString()));
                return r;
            }
            case "accounts/*/set-transaction-limit": {
                Account a = own(u, accountInPath);
                String daily = str(p, "user_defined_daily_limit"), monthly = str(p, "user_defined_monthly_limit");
                if (money(daily) > money(monthly)) return failure("The daily limit can't be above the monthly limit");
                if (money(monthly) > money("1000000")) return failure("The monthly limit can't be above Rs 1000000");
                a.dailyLimit = daily;
                a.monthlyLimit = monthly;
                return ok("Limits saved");
            }
            case "accounts/*/balance": {
                Account a = own(u, accountInPath);
                JsonObject r = ok("");
                r.addProperty("balance", rupees(a.balancePaise));
                return r;
            }
            case "accounts/*/change-pin": {
                Account a = own(u, accountInPath);
                if (a.mpin == null || !a.mpin.equals(str(p, "old_mpin"))) return failure("The old MPIN is not correct");
                a.mpin = str(p, "new_mpin");
                u.hasChangedMpin = true;
                JsonObject r = ok("Your MPIN is changed");
                JsonObject action = new JsonObject();
                action.addProperty("type", "null");
                r.add("action_data", action);
                return r;
            }
            case "accounts/*/set-pin": {
                Account a = own(u, accountInPath);
                String card = str(p, "debit_card_no"), expiry = str(p, "debit_card_expiry");
                JsonObject pin = new JsonObject();
                boolean good = a.card.endsWith(card) && card.length() >= 4 && a.cardExpiry.equals(expiry) && !str(p, "new_mpin").isEmpty();
                if (good) {
                    a.mpin = str(p, "new_mpin");
                    u.hasChangedMpin = true;
                }
                pin.addProperty("response_code", good ? "00" : "55");
                pin.addProperty("status", good ? "success" : "failure");
                pin.addProperty("message", good ? "Your MPIN is set" : "The card details do not match this account");
                JsonObject r = good ? ok("Your MPIN is set") : failure("The card details do not match this account");
                r.add("set_pin_response", pin);
                return r;
            }
            case "update-merchant-details": {
                JsonObject d = obj(p, "merchant_details");
                if (str(d, "store_name").isEmpty()) return failure("Enter the store name");
                if (!str(d, "pan").matches("[A-Za-z]{5}\\d{4}[A-Za-z]")) return failure("Enter a valid PAN");
                u.kyc.add("merchant", d);
                return ok("Your store details are saved");
            }
            case "update-bank-account-details": {
                JsonObject d = obj(p, "account_details");
                Account a = own(u, str(d, "id"));
                // what was typed is kept beside the account the bank holds, never over it
                a.givenNumber = str(d, "account_number");
                a.givenIfsc = str(d, "ifsc_code");
                if (d.has("upi_mpin_status")) a.upiMpin = str(d, "upi_mpin_status").matches("true|Y");
                if (d.has("virtual_address")) a.vpa = str(d, "virtual_address");
                if (d.has("vpa_account_id")) a.vpaAccountId = str(d, "vpa_account_id");
                if (u.primaryAccountId.isEmpty()) u.primaryAccountId = a.id;
                JsonObject r = ok("Your account details are saved");
                r.addProperty("account_details", b64(accountArray(u).toString()));
                return r;
            }
            case "initiate-verification-transaction": {
                Account a = own(u, str(p, "account_id"));
                // the test credit goes to the number and IFSC typed: it lands only on the account the bank holds for this phone number
                if (!a.givenNumber.isEmpty() && !(a.givenNumber.equals(a.accountNumber) && a.givenIfsc.equalsIgnoreCase(a.ifsc))) {
                    JsonObject failed = ok(a.bankName + " holds no account " + a.givenNumber + " for this number");
                    failed.addProperty("status", "failed");
                    return failed;
                }
                JsonObject t = newTxn(u, "verification", "", 1 + random.nextInt(99) / 100.0, 1);
                t.addProperty("account_id", a.id);
                a.balancePaise += money(str(t, "amount"));
                a.verified = true; // the bank took it in: the account is the one it holds for this number
                JsonObject r = ok("We have sent Rs " + str(t, "amount") + " to your account");
                r.addProperty("transaction_id", str(t, "id"));
                return r;
            }
            case "bank-account-verification": {
                Account a = own(u, str(p, "account_id"));
                JsonObject t = transactions.get(str(p, "transaction_id"));
                if (t == null || !"verification".equals(str(t, "type")) || !a.id.equals(str(t, "account_id"))) return failure("This verification is not valid");
                t.addProperty("status", 2);
                a.verified = true;
                JsonObject r = ok("Your account is verified");
                r.addProperty("bank_symbol", a.bankSymbol);
                return r;
            }
            case "primary-account-details": {
                String who = str(p, "msisdn");
                Account shown = holderOf(who);
                User other = shown == null ? null : users.get(shown.owner);
                if (other == null && (other = find(who)) != null) shown = accounts.get(other.primaryAccountId);
                if (shown == null) return failure("No account found for " + who);
                JsonObject r = ok("");
                JsonObject d = accountJson(shown, other);
                d.addProperty("name", other.name);
                r.add("data", d);
                return r;
            }
            case "profile_info": {
                JsonObject data = profile(u);
                data.addProperty("has_changed_mpin", u.hasChangedMpin);
                Account primary = accounts.get(u.primaryAccountId);
                data.addProperty("encrypted_account_number", primary == null ? "" : b64(primary.accountNumber));
                JsonObject r = ok("");
                r.add("data", data);
                return r;
            }
            case "check-email-status": {
                JsonObject r = ok("");
                r.add("data", profile(u));
                return r;
            }
            case "update-address": {
                JsonObject d = obj(p, "address_details");
                if (!str(d, "pin_code").matches("\\d{6}")) return failure("Enter a valid 6 digit PIN code");
                u.address = d;
                return ok("Address saved");
            }
            case "max-transaction-limit": {
                JsonObject r = ok("");
                JsonObject limits = new JsonObject();
                limits.addProperty("max_daily_transaction_limit", "100000");
                limits.addProperty("max_monthly_transaction_limit", "1000000");
                limits.addProperty("user_defined_daily_transaction_limit", u.dailyLimit);
                limits.addProperty("user_defined_monthly_transaction_limit", u.monthlyLimit);
                r.add("transaction_limits", limits);
                return r;
            }
            case "set-transaction-limit": {
                String daily = str(p, "user_defined_daily_transaction_limit"), monthly = str(p, "user_defined_monthly_transaction_limit");
                if (money(daily) > 10000000L || money(monthly) > 100000000L) return failure("The limit is above the maximum allowed");
                if (money(daily) > money(monthly)) return failure("The daily limit can't be above the monthly limit");
                u.dailyLimit = daily;
                u.monthlyLimit = monthly;
                return ok("Your limits are saved");
            }
            case "referral-code-api": {
                JsonObject r = ok("");
                r.addProperty("referral_code", u.referralCode);
                r.addProperty("referral_code_api", "https://m.wallet.example/invite/" + u.referralCode);
                r.addProperty("message", "Join me on Weltelio with my code " + u.referralCode);
                return r;
            }
            case "update-referral-info": {
                String code = str(obj(p, "referral_info"), "referral_code");
                for (User other : users.values()) {
                    if (code.equalsIgnoreCase(other.referralCode) && other != u) {
                        if (!u.referredBy.isEmpty()) return failure("A referral code is already applied");
                        u.referredBy = other.msisdn;
                        notify(other, "info", "Referral", u.msisdn + " joined with your code", null);
                        return ok("Referral code applied");
                    }
                }
                return failure("This referral code is not valid");
            }
            case "home-banner-details": {
                JsonObject r = ok("");
                JsonObject data = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonObject b : banners) list.add(b);
                data.add("banners", list);
                r.add("data", data);
                return r;
            }
            case "reset-password": {
                u.lockReference = "RST" + (++sequence);
                notify(u, "info", "App lock reset", "Confirm the app lock reset requested on your phone", null);
                JsonObject r = ok("Confirm the reset from the message we sent");
                r.addProperty("reference_id", u.lockReference);
                return r;
            }
            case "check-for-password-reset": {
                if (u.lockReference == null || !u.lockReference.equals(str(p, "reference_id"))) return failure("No such reset request");
                u.lockReference = null;
                return ok("Your app lock is reset");
            }
            case "transaction-logs": {
                JsonObject r = ok("");
                JsonObject details = new JsonObject();
                details.add("transactions", logsOf(u, p.has("filter_params") ? obj(p, "filter_params") : p, true));
                r.add("transaction_details", details);
                return r;
            }
            case "create-transaction-log":
            case "update-transaction-log": {
                JsonObject d = obj(p, "transaction_details");
                String id = str(d, "transaction_uuid");
                // A shop's QR paid through UPI: transaction_uuid names the store payment, the UPI payment gets a log of its own.
                // It and a payment to a person's number are paid into the payee's primary account.
                JsonObject store = null;
                User payee = null;
                if ("qr_pay".equals(str(d, "type")) && op.startsWith("create")) {
                    store = transactions.get(id);
                    if (store == null || !store.has("code") || store.get("status").getAsInt() != 1) return failure("This payment code is not valid");
                    payee = find(str(store, "initiator"));
                    id = "";
                }
                if ("pay".equals(str(d, "type")) && str(d, "receiver_vpa").isEmpty() && op.startsWith("create")) {
                    payee = find(str(d, "receiver_msisdn"));
                    if (payee == null || !payee.confirmed) return failure("This person is not on Weltelio yet");
                }
                Account payeeAccount = payee == null ? null : accounts.get(payee.primaryAccountId);
                if (payee != null && payeeAccount == null) return failure(payee.msisdn + " has no bank account linked yet");
                // A UPI id a Weltelio user holds names its owner as the payee; one nobody here holds has none.
                Account held = "pay_direct".equals(str(d, "type")) && !str(d, "receiver_vpa").isEmpty() && op.startsWith("create") ? holderOf(str(d, "receiver_vpa")) : null;
                if (held != null) {
                    payeeAccount = held;
                    payee = users.get(held.owner);
                }
                if (id.isEmpty() && op.startsWith("create")) id = "UPI" + (++sequence); // a new log is named by the server
                if (id.isEmpty()) return failure("transaction_uuid is missing");
                JsonObject t = transactions.get(id);
                if (t == null) {
                    if (op.startsWith("update")) return failure("No such transaction log");
                    t = newTxn(u, str(d, "type"), str(d, "receiver_msisdn"), money(str(d, "amount")) / 100.0, 1);
                    transactions.remove(str(t, "id"));
                    t.addProperty("id", id);
                    Account from = accounts.get(str(p, "account_id"));
                    if (from != null && from.owner.equals(u.msisdn)) {
                        t.addProperty("initiator_bank", from.bankSymbol);
                        t.addProperty("initiator_account_number", from.accountNumber);
                    }
                    transactions.put(id, t);
                }
                for (Map.Entry<String, JsonElement> e : d.entrySet()) if (!e.getKey().equals("status")) t.add(e.getKey(), e.getValue());
                t.addProperty("transaction_id", id); // the id on the payer's receipt (a shop's QR sends its store payment's)
                if (obj(d, "meta_data").has("receiver_name")) t.addProperty("receiver_name", str(obj(d, "meta_data"), "receiver_name")); // a static QR's payee, by its pn
                if (!t.has("receiver_vpa")) t.addProperty("receiver_vpa", ""); // an update keeps the payee's UPI id
                t.addProperty("mode", "upi");
                t.addProperty("status", statusCode(str(d, "status")));
                JsonObject r = ok("");
                r.addProperty("transaction_id", id);
                r.addProperty("transaction_uuid", id);
                JsonObject details = new JsonObject();
                details.addProperty("virtual_address", str(d, "receiver_vpa"));
                if (payeeAccount != null) {
                    // Its UPI id, or its account number and IFSC.
                    t.addProperty("receiver", payee.msisdn);
                    if (!obj(d, "meta_data").has("receiver_name")) t.addProperty("receiver_name", payee.name);
                    t.addProperty("receiver_bank", payeeAccount.bankSymbol);
                    t.addProperty("receiver_account_number", payeeAccount.accountNumber);
                    details.addProperty("virtual_address", payeeAccount.vpa);
                    details.addProperty("account_number", payeeAccount.accountNumber);
                    details.addProperty("ifsc_code", payeeAccount.ifsc);
                    details.addProperty("mmid", payeeAccount.mmid);
                }
                if (store != null) t.addProperty("qr", str(store, "id"));
                JsonObject paid = t.get("status").getAsInt() == 2 ? transactions.get(str(t, "qr")) : null;
                if (paid != null) {
                    paid.addProperty("status", 2);
                    paid.addProperty("payer", u.msisdn);
                    paid.addProperty("payer_name", u.name);
                }
                if (t.get("status").getAsInt() == 2 && "pay".equals(str(t, "type"))) settleRequest(u.msisdn, str(t, "receiver"), t);
                r.add("account_details", details);
                return r;
            }
            case "upi-check-status": {
                JsonObject t = transactions.get(str(p, "transaction_uuid"));
                if (t == null) return failure("No such transaction");
                JsonObject r = ok("");
                r.addProperty("transaction_status", statusName(t.get("status").getAsInt()));
                r.add("data", t);
                return r;
            }
            case "upi-raise-dispute": {
                JsonObject t = transactions.get(str(p, "transaction_uuid"));
                if (t == null) return failure("No such transaction");
                JsonObject dispute = p.deepCopy();
                dispute.addProperty("ticketNo", "TKT" + (++sequence));
                dispute.addProperty("status", "open");
                u.disputes.add(dispute);
                JsonObject r = ok("Your complaint is registered");
                r.addProperty("ticketNo", str(dispute, "ticketNo"));
                return r;
            }
            case "upi-dispute-status": {
                JsonObject d = obj(p, "transaction_details");
                for (JsonElement e : u.disputes) {
                    JsonObject dispute = e.getAsJsonObject();
                    if (str(dispute, "transaction_uuid").equals(str(d, "transaction_uuid")) || str(dispute, "ticketNo").equals(str(d, "ticketNo"))) {
                        for (Map.Entry<String, JsonElement> f : d.entrySet()) dispute.add("psp_" + f.getKey(), f.getValue());
                        JsonObject r = ok("");
                        r.add("data", dispute);
                        return r;
                    }
                }
                return failure("No complaint for this transaction");
            }
            case "transaction":
                return pay(u, obj(p, "transaction_details"), p, false);
            case "pay-direct":
                return pay(u, obj(p, "payment_details"), p, true);
            case "request-payment":
                return request(u, obj(p, "payment_details"));
            case "remind-request": {
                JsonObject t = transactions.get(str(p, "transaction_id"));
                if (t == null || !u.msisdn.equals(str(t, "initiator"))) return failure("No such request");
                notify(find(str(t, "receiver")), "reminder", "Reminder", u.name + " reminds you of Rs " + str(t, "amount"), t);
                return ok("Reminder sent");
            }
            case "utility-structure":
                return utilityStructure();
            case "utility-extra-fields": {
                JsonObject r = ok("");
                JsonArray fields = new JsonArray();
                for (String[] f : BILL_FIELDS) {
                    if (f[0].equals(str(p, "operator"))) fields.add(field(f[1], f[2], "text", f[3]));
                }
                r.add("mandatory_fields", fields);
                return r;
            }
            case "operator-fetch": {
                String number = normalize(str(p, "msisdn"));
                if (number.length() != 10) return failure("Enter a valid mobile number");
                // The longest series the number starts with names its operator and circle.
                String[] found = null;
                for (String[] s : SERIES) {
                    if (number.startsWith(s[0]) && (found == null || s[0].length() > found[0].length())) found = s;
                }
                if (found == null) return failure("We could not find the operator of this number");
                JsonObject r = ok("");
                JsonObject d = new JsonObject();
                d.addProperty("weltelio_operator", found[1]);
                for (String[] c : CIRCLES) {
                    if (c[1].equals(found[2])) d.addProperty("weltelio_circle", c[0]);
                }
                r.add("data", d);
                return r;
            }
            case "browse-plans": {
                // Plans of the operator for every circle or for the one asked, grouped in table order.
                String operator = str(p, "operator"), circle = str(p, "circle");
                Map<String, JsonArray> groups = new LinkedHashMap<>();
                for (int i = 0; i < PLANS.length; i++) {
                    String[] plan = PLANS[i];
                    if (!plan[0].equals(operator) || !(plan[1].isEmpty() || plan[1].equals(circle))) continue;
                    JsonObject t = new JsonObject();
                    t.addProperty("id", i + 1);
                    t.addProperty("price", Long.parseLong(plan[3]));
                    if (!plan[4].isEmpty()) t.addProperty("talktime", plan[4]);
                    t.addProperty("validity_string", plan[5]);
                    t.addProperty("description", plan[6]);
                    t.addProperty("recharge_mode", plan[7]);
                    if (!groups.containsKey(plan[2])) groups.put(plan[2], new JsonArray());
                    groups.get(plan[2]).add(t);
                }
                JsonArray data = new JsonArray();
                for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
                    JsonObject group = new JsonObject();
                    group.addProperty("name", g.getKey());
                    group.add("topups", g.getValue());
                    data.add(group);
                }
                JsonObject r = ok("");
                r.add("data", data);
                return r;
            }
            case "utility-validate": {
                long amount = money(str(p, "amount"));
                if (amount <= 0) return failure("Enter an amount");
                JsonObject bill = p.deepCopy();
                String ref = "UTL" + (++sequence);
                utilityBills.put(ref, bill);
                JsonObject r = ok("");
                r.addProperty("refcode", ref);
                r.addProperty("amount", rupees(amount));
                return r;
            }
            case "utility-payment": {
                JsonObject bill = utilityBills.get(str(p, "refcode"));
                if (bill == null) return failure("This bill is not valid any more");
                JsonObject details = new JsonObject();
                details.addProperty("mpin", str(p, "mpin"));
                details.addProperty("account_id", str(p, "account_id"));
                details.addProperty("amount", str(bill, "amount"));
                JsonObject r = debit(u, details, p, "utility", str(bill, "type") + " " + str(bill, "operator"));
                if ("success".equals(str(r, "status"))) utilityBills.remove(str(p, "refcode"));
                return r;
            }
            case "initiate-f2f-transaction": {
                JsonObject d = obj(p, "transaction");
                if (money(str(d, "amount")) <= 0) return failure("Enter an amount");
                JsonObject t = newTxn(u, "f2f", "", money(str(d, "amount")) / 100.0, 1);
                t.addProperty("remarks", str(d, "description"));
                t.addProperty("code", String.format(Locale.US, "%06d", random.nextInt(1000000)));
                t.addProperty("category", str(d, "category"));
                JsonObject r = ok("");
                r.addProperty("transaction_id", str(t, "id"));
                r.addProperty("code", str(t, "code"));
                // The request's QR: the payer's app scans qr_code (the id) or types the code.
                JsonObject data = new JsonObject();
                data.addProperty("amount", (int) (money(str(t, "amount")) / 100));
                data.addProperty("qr_code", str(t, "id"));
                data.addProperty("code", str(t, "code"));
                data.addProperty("transaction_id", str(t, "id"));
                data.addProperty("id", str(t, "id"));
                data.addProperty("expiry_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 300000)));
                data.addProperty("description", str(d, "description"));
                r.add("data", data);
                return r;
            }
            case "get-f2f-transaction-info":
            case "check-f2f-transaction-status": {
                JsonObject d = obj(p, "transaction");
                for (JsonObject t : transactions.values()) {
                    // Only the key the app sent identifies it: the payer's side of a store payment has no code.
                    if ("f2f".equals(str(t, "type")) && (d.has("id") ? str(t, "id").equals(str(d, "id")) : str(t, "code").equals(str(d, "code")))) {
                        JsonObject r = ok("");
                        r.add("transaction", t);
                        return r;
                    }
                }
                return failure("No such store payment");
            }
            case "complete-f2f-transaction": {
                JsonObject d = obj(p, "transaction");
                JsonObject t = transactions.get(str(d, "id"));
                if (t == null || !"f2f".equals(str(t, "type")) || t.get("status").getAsInt() != 1) return failure("This payment code is not valid");
                User merchant = find(str(t, "initiator"));
                JsonObject details = new JsonObject();
                details.addProperty("mpin", str(d, "mpin"));
                details.addProperty("account_id", str(d, "account_id"));
                details.addProperty("amount", str(t, "amount"));
                JsonObject r = transfer(u, merchant, details, p, "f2f", str(t, "remarks"));
                if ("success".equals(str(r, "status"))) {
                    t.addProperty("status", 2);
                    t.addProperty("payer", u.msisdn);
                    t.addProperty("payer_name", u.name);
                }
                return r;
            }
            case "update-other-accounts": {
                for (JsonElement e : p.getAsJsonArray("other_accounts")) {
                    if (str(e.getAsJsonObject(), "virtual_address").isEmpty()) return failure("Enter a UPI ID");
                    u.otherAccounts.add(e);
                }
                return ok("Saved");
            }
            case "loan-details":
                return loanDetails(u);
            case "loan-kyc-update": {
                JsonObject k = obj(p, "kyc_params");
                for (String f : new String[]{"name", "mobile_phone", "email", "dob"}) if (str(k, f).isEmpty()) return failure("Enter your " + f.replace('_', ' '));
                if (!str(k, "pan").matches("[A-Za-z]{5}\\d{4}[A-Za-z]")) return failure("Enter a valid PAN");
                own(u, str(p, "account_id"));
                u.kyc = k;
                return ok("Your details are saved");
            }
            case "loan-kyc-proof-update": {
                if (p.get("_image_bytes").getAsInt() == 0) return failure("Attach the document");
                if (p.get("_image_bytes").getAsInt() > 10 * 1024 * 1024) return failure("The document is above 10 MB");
                if (!str(p, "_doc_type").matches("id_proof|address_proof|additional_proof")) return failure("Unknown document type");
                u.kycProofs.add(str(p, "_doc_type"));
                return ok("Document uploaded");
            }
            case "fetch-loan-agreement": {
                if (!u.kyc.has("pan")) return failure("Complete your KYC first");
                JsonObject r = ok("");
                r.addProperty("agreement_content", "Loan agreement between Weltelio lending partner and " + str(u.kyc, "name")
                        + " (PAN " + str(u.kyc, "pan") + ") for up to Rs " + rupees(loanOffer(u)) + ", repayable in 30 days.");
                return r;
            }
            case "loan-user-validation":
                return takeLoan(u, p);
            case "repay-loan":
                return repayLoan(u, p);
            case "upload_bill_image_for_request_and_payment": {
                if (p.get("_image_bytes").getAsInt() == 0) return failure("No image");
                JsonObject t = transactions.get(str(p, "request_id"));
                String url = "https://apps.walletapp.example/api/v10/users/" + u.uuid + "/images/" + (++sequence);
                if (t != null) t.addProperty("bill_image", url);
                JsonObject r = ok("Uploaded");
                r.addProperty("url", url);
                return r;
            }
            case "reset": {
                for (Account a : accountsOf(u)) accounts.remove(a.id);
                u.primaryAccountId = "";
                u.confirmed = false;
                u.deviceHash = null;
                return ok("Your account is reset");
            }
            default:
                throw new Failure(404, "Unknown path " + op);
        }
    }

    private JsonObject pay(User u, JsonObject d, JsonObject p, boolean direct) throws Exception {
        if (!direct) {
            User to = d.has("uuid") ? find(str(d, "uuid")) : d.has("tag_name") ? byName(str(d, "tag_name")) : find(str(d, "msisdn"));
            if (to == null || !to.confirmed) return failure("This person is not on Weltelio yet");
            return transfer(u, to, d, p, "pay", str(d, "remarks"));
        }
        Account target = null;
        for (Account a : accounts.values()) {
            boolean byMmid = d.has("mmid") && str(d, "mmid").equals(a.mmid) && users.get(a.owner).msisdn.equals(normalize(str(d, "msisdn")));
            boolean byNumber = d.has("account_number") && str(d, "account_number").equals(a.accountNumber) && str(d, "ifsc_code").equalsIgnoreCase(a.ifsc);
            if (byMmid || byNumber) target = a;
        }
        if (target == null) return failure("No bank account matches these details");
        JsonObject r = transferTo(u, target, d, p, "pay_direct", str(d, "remarks"));
        return r;
    }

    private JsonObject transfer(User u, User to, JsonObject d, JsonObject p, String type, String remarks) throws Exception {
        Account target = accounts.get(to.primaryAccountId);
        if (target == null) return failure(to.msisdn + " has no bank account linked yet");
        return transferTo(u, target, d, p, type, remarks);
    }

    private JsonObject transferTo(User u, Account target, JsonObject d, JsonObject p, String type, String remarks) throws Exception {
        JsonObject r = debit(u, d, p, type, remarks);
        JsonObject t = transactions.get(str(r, "transaction_id"));
        User to = users.get(target.owner);
        t.addProperty("receiver", to.msisdn); // a failed payment keeps its receiver too
        t.addProperty("receiver_name", to.name);
        t.addProperty("receiver_bank", target.bankSymbol);
        t.addProperty("receiver_account_number", target.accountNumber);
        if (!"success".equals(str(r, "status"))) return r;
        // An account a UPI PSP holds is credited there, so its owner's balance enquiry at the PSP shows it.
        if (target.vpaAccountId.isEmpty() || StubServer.creditElsewhere(BackendServer.class, "", target.vpaAccountId, target.ifsc, money(str(t, "amount"))) == null) {
            target.balancePaise += money(str(t, "amount"));
        }
        r.addProperty("api_message", "Rs " + str(t, "amount") + " sent to " + (to.name.isEmpty() ? to.msisdn : to.name));
        settleRequest(u.msisdn, to.msisdn, t);
        notify(to, "pay", "Money received", (u.name.isEmpty() ? u.msisdn : u.name) + " sent you Rs " + str(t, "amount"), t);
        return r;
    }

    /** The account that holds this UPI id (the last one, if several), or null. */
    private Account holderOf(String vpa) {
        Account found = null;
        for (Account a : accounts.values()) if (vpa.equalsIgnoreCase(a.vpa)) found = a;
        return found;
    }

    /** Paying someone a request of theirs you accepted (PAY), of this amount, settles it: the one PAY was tapped on last. */
    private void settleRequest(String payer, String payee, JsonObject t) {
        JsonObject last = null;
        for (JsonObject asked : transactions.values()) {
            if ("request".equals(str(asked, "type")) && payee.equals(str(asked, "initiator")) && payer.equals(str(asked, "receiver")) && asked.has("accepted")
                    && asked.get("status").getAsInt() == 1 && money(str(asked, "amount")) == money(str(t, "amount"))
                    && (last == null || asked.get("accepted").getAsInt() > last.get("accepted").getAsInt())) {
                last = asked;
            }
        }
        if (last != null) {
            last.addProperty("status", 2);
            last.addProperty("transaction_id", str(t, "id"));
        }
    }

    /** Checks the MPIN, the balance and the limits of the paying account, then takes the money. */
    private JsonObject debit(User u, JsonObject d, JsonObject p, String type, String remarks) throws Exception {
        String accountId = str(d, "account_id").isEmpty() ? str(p, "account_id") : str(d, "account_id");
        Account from = accounts.get(accountId.isEmpty() ? u.primaryAccountId : accountId);
        if (from == null || !from.owner.equals(u.msisdn)) return failure("Choose one of your bank accounts");
        long amount = money(str(d, "amount"));
        JsonObject t = newTxn(u, type, "", amount / 100.0, 3);
        t.addProperty("remarks", remarks);
        t.addProperty("initiator_bank", from.bankSymbol);
        t.addProperty("initiator_account_number", from.accountNumber);
        t.addProperty("category", str(d, "category"));
        t.addProperty("location", str(d, "location"));
        String problem = null;
        if (amount <= 0) problem = "Enter an amount";
        else if (from.mpin == null) problem = "Set your MPIN for this account first";
        else if (!from.mpin.equals(str(d, "mpin"))) problem = "The MPIN you entered is not correct";
        else if (amount > from.balancePaise) problem = "Your balance is not enough for this payment";
        else if (!from.dailyLimit.isEmpty() && spentToday(from) + amount > money(from.dailyLimit)) problem = "This payment is above your daily limit";
        else if (!u.dailyLimit.isEmpty() && spentToday(null, u) + amount > money(u.dailyLimit)) problem = "This payment is above your daily limit";
        JsonObject r = new JsonObject();
        r.addProperty("transaction_id", str(t, "id"));
        JsonObject action = new JsonObject();
        action.addProperty("type", "null");
        action.addProperty("title", "");
        r.add("action_data", action);
        if (problem != null) {
            r.addProperty("status", "failure");
            r.addProperty("api_title", "Payment failed");
            r.addProperty("api_message", problem);
            r.addProperty("message", problem);
            return r;
        }
        from.balancePaise -= amount;
        t.addProperty("status", 2);
        r.addProperty("status", "success");
        r.addProperty("api_title", "Payment successful");
        r.addProperty("api_message", "Rs " + rupees(amount) + " paid");
        r.addProperty("bank_message", "Balance Rs " + rupees(from.balancePaise));
        return r;
    }

    private JsonObject request(User u, JsonObject d) throws Exception {
        JsonArray contacts = d.has("contact_details") ? d.getAsJsonArray("contact_details") : new JsonArray();
        if (contacts.size() == 0) return failure("Choose whom to ask");
        String requestId = "REQ" + (++sequence);
        String firstId = null;
        JsonObject master = null;
        if (contacts.size() > 1) {
            master = newTxn(u, "request", "", 0, 1);
            master.addProperty("request_id", requestId);
            master.addProperty("split_master", true);
            master.addProperty("remarks", str(d, "remarks"));
        }
        for (JsonElement e : contacts) {
            JsonObject c = e.getAsJsonObject();
            User to = c.has("uuid") ? find(str(c, "uuid")) : find(str(c, "msisdn"));
            if (to == null || !to.confirmed) return failure(str(c, "msisdn") + " is not on Weltelio yet");
            if (money(str(c, "amount")) <= 0) return failure("Enter an amount");
            JsonObject t = newTxn(u, "request", to.msisdn, money(str(c, "amount")) / 100.0, 1);
            t.addProperty("request_id", requestId);
            t.addProperty("receiver_name", to.name);
            t.addProperty("remarks", str(d, "remarks"));
            t.addProperty("category", str(d, "category"));
            t.addProperty("source", str(d, "source"));
            if (master != null) {
                t.addProperty("split_of", str(master, "id"));
                master.addProperty("amount", rupees(money(str(master, "amount")) + money(str(t, "amount"))));
            }
            if (firstId == null) firstId = str(t, "id");
            notify(to, contacts.size() > 1 ? "split" : "request", "Money requested",
                    (u.name.isEmpty() ? u.msisdn : u.name) + " asks you for Rs " + str(t, "amount"), t);
        }
        JsonObject r = ok("");
        r.addProperty("request_id", requestId);
        r.addProperty("transaction_id", firstId);
        r.addProperty("api_title", "Request sent");
        r.addProperty("api_message", "Your request is sent");
        return r;
    }

    private long loanOffer(User u) {
        Account primary = accounts.get(u.primaryAccountId);
        return primary == null ? 0 : Math.min(1000000, primary.balancePaise / 1000 * 100);
    }

    /** The offer, the active loan, the history and the KYC prefill, as LoanMainFragment reads them (whole rupees). */
    private JsonObject loanDetails(User u) {
        JsonArray active = new JsonArray(), history = new JsonArray();
        for (JsonElement e : u.loans) {
            JsonObject loan = e.getAsJsonObject();
            if ("credited".equals(str(loan, "loan_status"))) active.add(loan);
            JsonObject h = loan.deepCopy();
            h.addProperty("loan_history_type", 0);
            history.add(h);
            if (!str(loan, "repayment_date").isEmpty()) {
                h = loan.deepCopy();
                h.addProperty("loan_history_type", 1);
                history.add(h);
            }
        }
        JsonObject offer = new JsonObject();
        long amount = loanOffer(u) / 100;
        if (amount > 0 || active.size() > 0) {
            offer.addProperty("is_kyc_required", !u.kyc.has("pan"));
            offer.addProperty("is_kyc_proof_required", !u.kycProofs.contains(new com.google.gson.JsonPrimitive("id_proof"))
                    || !u.kycProofs.contains(new com.google.gson.JsonPrimitive("address_proof")));
            offer.addProperty("is_mpin_required", true);
            offer.addProperty("loan_amount", amount);
            offer.addProperty("loan_tenure", 30);
            offer.addProperty("processing_fee", amount / 100);
            offer.addProperty("loan_interest_amount", amount * 2 / 100);
            offer.addProperty("tax", amount / 100 * 18 / 118);
            offer.addProperty("late_payment_fee", 50);
            offer.addProperty("late_payment_interest", 0.5);
        }
        JsonObject prefill = new JsonObject();
        prefill.addProperty("kyc_email", u.kyc.has("email") ? str(u.kyc, "email") : u.email);
        prefill.addProperty("kyc_dob", u.kyc.has("dob") ? str(u.kyc, "dob") : u.dob);
        prefill.addProperty("kyc_pan", str(u.kyc, "pan"));
        JsonObject data = new JsonObject();
        data.add("eligible_loan_info", offer);
        data.add("active_loans", active);
        data.add("loan_history", history);
        data.add("loan_kyc_prefil_data", prefill);
        JsonObject r = ok("");
        r.add("data", data);
        return r;
    }

    private JsonObject takeLoan(User u, JsonObject p) {
        Account a = accounts.get(str(p, "account_id").isEmpty() ? u.primaryAccountId : str(p, "account_id"));
        if (a == null || !a.owner.equals(u.msisdn)) return failure("Choose one of your bank accounts");
        if (a.mpin == null || !a.mpin.equals(str(p, "encrypted_mpin"))) return failure("The MPIN you entered is not correct");
        if (!u.kyc.has("pan")) return failure("Complete your KYC first");
        if (!u.kycProofs.contains(new com.google.gson.JsonPrimitive("id_proof")) || !u.kycProofs.contains(new com.google.gson.JsonPrimitive("address_proof")))
            return failure("Upload your ID and address proofs first");
        for (JsonElement e : u.loans) if ("credited".equals(str(e.getAsJsonObject(), "loan_status"))) return failure("Repay your active loan first");
        long amount = loanOffer(u) / 100;
        if (amount <= 0) return failure("No loan can be offered right now");
        long fee = amount / 100, tax = fee * 18 / 118, interest = amount * 2 / 100;
        JsonObject loan = new JsonObject();
        loan.addProperty("loan_id", "LN" + (++sequence));
        loan.addProperty("amount", amount);
        loan.addProperty("interest", interest);
        loan.addProperty("processing_fee", fee);
        loan.addProperty("tax", tax);
        loan.addProperty("late_payment_fee", 0);
        loan.addProperty("late_payment_interest", 0.5);
        loan.addProperty("due_date", date(30) + " 23:59:59");
        loan.addProperty("grace_period_exceeded", false);
        loan.addProperty("is_on_grace_period", false);
        loan.addProperty("grace_period", 0);
        loan.addProperty("loan_status", "credited");
        loan.addProperty("loan_status_message", "Due on " + date(30));
        loan.addProperty("credited_date", date(0) + " 00:00:00");
        loan.addProperty("repayment_date", "");
        loan.addProperty("loan_agreement", "Loan " + str(loan, "loan_id") + " to " + str(u.kyc, "name") + " (PAN " + str(u.kyc, "pan") + "), accepted on " + date(0));
        loan.addProperty("account_id", a.id);
        u.loans.add(loan);
        a.balancePaise += amount * 100;
        JsonObject r = ok("Rs " + amount + " is credited to your account");
        r.addProperty("loan_transaction_status", "success");
        r.addProperty("loan_id", str(loan, "loan_id"));
        r.addProperty("title", "Loan credited");
        r.addProperty("amount", String.valueOf(amount));
        r.addProperty("account_id", a.id);
        return r;
    }

    private JsonObject repayLoan(User u, JsonObject p) {
        for (JsonElement e : u.loans) {
            JsonObject loan = e.getAsJsonObject();
            if (!str(loan, "loan_id").equals(str(p, "loan_id"))) continue;
            if (!"credited".equals(str(loan, "loan_status"))) return failure("This loan is already repaid");
            Account a = accounts.get(str(p, "account_id").isEmpty() ? str(loan, "account_id") : str(p, "account_id"));
            if (a == null || !a.owner.equals(u.msisdn)) return failure("Choose one of your bank accounts");
            if (a.mpin == null || !a.mpin.equals(str(p, "encrypted_mpin"))) return failure("The MPIN you entered is not correct");
            long due = loan.get("amount").getAsLong() + loan.get("interest").getAsLong() + loan.get("processing_fee").getAsLong()
                    + loan.get("late_payment_fee").getAsLong();
            if (a.balancePaise < due * 100) return failure("Your balance is not enough to repay Rs " + due);
            a.balancePaise -= due * 100;
            loan.addProperty("loan_status", "repaid");
            loan.addProperty("loan_status_message", "Repaid on " + date(0));
            loan.addProperty("repayment_date", date(0) + " 00:00:00");
            JsonObject r = ok("Your loan is repaid");
            r.addProperty("loan_transaction_status", "success");
            r.addProperty("loan_id", str(loan, "loan_id"));
            r.addProperty("title", "Loan repaid");
            r.addProperty("total_repayment_amount", String.valueOf(due));
            r.addProperty("account_id", a.id);
            return r;
        }
        return failure("No such loan");
    }

    // The utility catalogue the server holds. Service: id, name, type (the app's subtitle), action
    // title, extra_field_set, has_browse_plans, then its fields as key/name/type/format quads.
    private static final String[][] SERVICES = {
            {"PREPAID", "Mobile Prepaid", "prepaid", "Recharge", "false", "true",
                    "msisdn", "Mobile number", "phone", "\\d{10}", "operator", "Operator", "operator", "",
                    "location", "Location", "location", "", "amount", "Amount", "amount", "[1-9]\\d*"},
            {"DTH", "DTH", "dth", "Recharge", "false", "false",
                    "customer_id", "Subscriber ID", "text", "\\d{8,12}", "operator", "Operator", "operator", "",
                    "amount", "Amount", "amount", "[1-9]\\d*"},
            {"BILL_ELECTRICITY", "Electricity Bill", "bill_electricity", "Pay bill", "true", "false",
                    "operator", "Board", "operator", "", "amount", "Amount", "amount", "[1-9]\\d*"}};
    // Operators of each service: service id, name, symbol.
    private static final String[][] OPERATORS = {{"PREPAID", "Airtel", "AIRTEL"}, {"PREPAID", "Vodafone", "VODAFONEPRE"},
            {"PREPAID", "Jio", "JIO"}, {"PREPAID", "BSNL", "BSNL"}, {"DTH", "Tata Sky", "TATASKY"},
            {"DTH", "Dish TV", "DISHTV"}, {"BILL_ELECTRICITY", "BESCOM", "BESCOM"}, {"BILL_ELECTRICITY", "Tata Power", "TATAPOWER"}};
    // Telecom circles: name, id.
    private static final String[][] CIRCLES = {{"Delhi", "DL"}, {"Mumbai", "MU"}, {"Karnataka", "KA"},
            {"Tamil Nadu", "TN"}, {"Kerala", "KL"}};
    // Mobile number series: leading digits, operator symbol, circle id.
    private static final String[][] SERIES = {{"9845", "AIRTEL", "KA"}, {"9900", "AIRTEL", "KA"}, {"9810", "AIRTEL", "DL"},
            {"9820", "VODAFONEPRE", "MU"}, {"9811", "VODAFONEPRE", "DL"}, {"7012", "JIO", "KL"}, {"7021", "JIO", "MU"},
            {"9444", "BSNL", "TN"}, {"9447", "BSNL", "KL"}};
    // Plans: operator, circle id ("" for every circle), group, price, talktime ("" for none), validity,
    // description, recharge mode (R regular, S special).
    private static final String[][] PLANS = {
            {"AIRTEL", "", "Top up", "10", "7.47", "Unlimited", "", "R"},
            {"AIRTEL", "", "Top up", "100", "81.75", "Unlimited", "", "R"},
            {"AIRTEL", "", "Data", "199", "", "28 days", "1 GB a day and unlimited calls", "R"},
            {"AIRTEL", "KA", "Data", "249", "", "28 days", "1.5 GB a day and unlimited calls, Karnataka offer", "R"},
            {"VODAFONEPRE", "", "Top up", "50", "39.37", "Unlimited", "", "R"},
            {"VODAFONEPRE", "", "Data", "219", "", "28 days", "1 GB a day", "R"},
            {"JIO", "", "Data", "149", "", "24 days", "1 GB a day and unlimited calls", "R"},
            {"JIO", "", "Data", "399", "", "84 days", "1.5 GB a day and unlimited calls", "R"},
            {"BSNL", "", "Special", "187", "", "28 days", "2 GB a day on the special tariff", "S"},
            {"BSNL", "", "Top up", "110", "110", "Unlimited", "Full talktime", "R"}};
    // Bill fields an operator asks for: operator symbol, key, name, format.
    private static final String[][] BILL_FIELDS = {{"BESCOM", "customer_id", "Account ID", "\\d{10}"},
            {"TATAPOWER", "customer_id", "Consumer number", "\\d{11}"}, {"TATAPOWER", "billing_unit", "Billing unit", "\\d{4}"}};

    private JsonObject utilityStructure() {
        JsonArray types = new JsonArray(), circles = new JsonArray();
        for (String[] service : SERVICES) {
            JsonObject t = new JsonObject();
            t.addProperty("id", service[0]);
            t.addProperty("name", service[1]);
            t.addProperty("type", service[2]);
            t.addProperty("action_title", service[3]);
            t.addProperty("extra_field_set", Boolean.parseBoolean(service[4]));
            t.addProperty("has_browse_plans", Boolean.parseBoolean(service[5]));
            JsonArray fields = new JsonArray();
            for (int i = 6; i + 3 < service.length; i += 4) fields.add(field(service[i], service[i + 1], service[i + 2], service[i + 3]));
            t.add("field_set", fields);
            JsonArray ops = new JsonArray();
            for (String[] o : OPERATORS) {
                if (!o[0].equals(service[0])) continue;
                JsonArray pair = new JsonArray();
                pair.add(o[1]);
                pair.add(o[2]);
                ops.add(pair);
            }
            t.add("operators", ops);
            types.add(t);
        }
        for (String[] c : CIRCLES) {
            JsonArray pair = new JsonArray();
            pair.add(c[0]);
            pair.add(c[1]);
            circles.add(pair);
        }
        JsonObject data = new JsonObject();
        data.add("utility_types", types);
        data.add("locations", circles);
        data.addProperty("utility_version", "3");
        JsonObject r = ok("");
        r.add("data", data);
        return r;
    }

    private static JsonObject field(String key, String name, String type, String format) {
        JsonObject f = new JsonObject();
        f.addProperty("key", key);
        f.addProperty("name", name);
        f.addProperty("type", type);
        f.addProperty("format", format);
        f.addProperty("message", "Enter a valid " + name.toLowerCase(Locale.US));
        return f;
    }

    // ---- state helpers ----

    private void seed() {
        String[][] table = {
                {"HDFC", "HDFC Bank", "6001", "HDFC0", "4", "true", "true"},
                {"INDUSIND", "IndusInd Bank", "6002", "INDB0", "4", "true", "true"},
                {"ICICI", "ICICI Bank", "6003", "ICIC0", "4", "false", "true"},
                {"SBI", "State Bank of India", "6004", "SBIN0", "6", "false", "false"},
                {"AXIS", "Axis Bank", "6005", "UTIB0", "4", "false", "true"},
                {"KOTAK", "Kotak Mahindra Bank", "6006", "KKBK0", "4", "false", "false"},
                {"FEDBANK", "Federal Bank", "6007", "FDRL0", "4", "true", "false"}};
        for (int i = 0; i < table.length; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("id", String.valueOf(i + 1));
            b.addProperty("bank_symbol", table[i][0]);
            b.addProperty("name", table[i][1]);
            b.addProperty("mmid_prefix", table[i][2]);
            b.addProperty("ifsc_prefix", table[i][3]);
            b.addProperty("default_ifsc", table[i][3] + "000001");
            b.addProperty("ifsc_code", table[i][3] + "000001");
            b.addProperty("mpin_digits", table[i][4]);
            b.addProperty("partner", Boolean.parseBoolean(table[i][5]));
            b.addProperty("upi_enabled", Boolean.parseBoolean(table[i][6]));
            b.addProperty("upi_code", table[i][0].toLowerCase(Locale.US));
            b.addProperty("address", "Mumbai");
            b.addProperty("logo", "");
            banks.add(b);
        }
        String[][] shown = {{"invite", "referral", "Invite friends and earn", "weltelio://invite_friends"},
                {"recharge", "home", "Recharge in two taps", "weltelio://utilities/prepaid"}};
        for (String[] s : shown) {
            JsonObject b = new JsonObject();
            b.addProperty("id", s[0]);
            b.addProperty("type", s[1]);
            b.addProperty("title", s[2]);
            b.addProperty("action_url", s[3]);
            b.addProperty("image_url", "https://apps.walletapp.example/api/v10/users/banners/" + s[0] + ".png");
            banners.add(b);
        }
    }

    private JsonObject bank(String symbol) {
        for (JsonElement b : banks) if (str(b.getAsJsonObject(), "bank_symbol").equals(symbol)) return b.getAsJsonObject();
        return null;
    }

    private User newUser(String msisdn) {
        User n = new User();
        n.msisdn = msisdn;
        n.uuid = UUID.randomUUID().toString();
        n.referralCode = "WEL" + Integer.toString(Math.abs((msisdn + n.uuid).hashCode()) % 1679616, 36).toUpperCase(Locale.US);
        users.put(msisdn, n);
        return n;
    }

    private Account newAccount(User u, String symbol) {
        JsonObject b = bank(symbol);
        if (b == null) throw new IllegalArgumentException("Unknown bank " + symbol);
        Account a = new Account();
        a.id = String.valueOf(++sequence);
        a.owner = u.msisdn;
        a.bankSymbol = symbol;
        a.bankName = str(b, "name");
        a.accountNumber = String.format(Locale.US, "%04d%08d", sequence % 10000, Math.abs((u.msisdn + symbol).hashCode()) % 100000000);
        a.ifsc = str(b, "default_ifsc");
        a.mmid = str(b, "mmid_prefix") + String.format(Locale.US, "%03d", sequence % 1000);
        a.card = "4" + String.format(Locale.US, "%015d", Math.abs((long) (a.accountNumber + "card").hashCode()));
        a.cardExpiry = String.format(Locale.US, "%02d%02d", 1 + sequence % 12, 30 + sequence % 5);
        a.balancePaise = 1000000;
        accounts.put(a.id, a);
        if (u.primaryAccountId.isEmpty()) u.primaryAccountId = a.id;
        return a;
    }

    private List<Account> accountsOf(User u) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (a.owner.equals(u.msisdn)) list.add(a);
        return list;
    }

    private Account own(User u, String id) throws Failure {
        Account a = accounts.get(id);
        if (a == null || !a.owner.equals(u.msisdn)) throw new Failure(200, "No such account");
        return a;
    }

    /** The user's account at that bank the request names (its vpa_account_id or account number), else one there not yet on UPI, else a new one opened there. */
    private Account linked(User u, JsonObject d) throws Failure {
        String symbol = str(d, "bank_symbol");
        Account free = null;
        for (Account a : accountsOf(u)) {
            if (!a.bankSymbol.equals(symbol)) continue;
            if (a.vpaAccountId.equals(str(d, "vpa_account_id")) || a.accountNumber.equals(str(d, "account_number"))) return a;
            if (free == null && a.vpaAccountId.isEmpty()) free = a;
        }
        if (free != null) return free;
        if (bank(symbol) == null) throw new Failure(200, "This bank is not supported yet");
        return newAccount(u, symbol);
    }

    private JsonArray accountArray(User u) {
        JsonArray list = new JsonArray();
        for (Account a : accountsOf(u)) list.add(accountJson(a, u));
        return list;
    }

    private JsonObject accountJson(Account a, User u) {
        JsonObject j = new JsonObject();
        j.addProperty("id", a.id);
        j.addProperty("bank_symbol", a.bankSymbol);
        j.addProperty("bank_name", a.bankName);
        j.addProperty("bank_reg_name", u.name);
        j.addProperty("status", "active");
        j.addProperty("verified", a.verified); // by its test credit (registration's refreshAccountStatus reads it)
        j.addProperty("account_number", a.accountNumber);
        j.addProperty("ifsc_code", a.ifsc);
        j.addProperty("mmid", a.mmid);
        j.addProperty("primary", a.id.equals(u.primaryAccountId));
        j.addProperty("mpin_digits", str(bank(a.bankSymbol), "mpin_digits"));
        j.addProperty("partner", bank(a.bankSymbol).get("partner").getAsBoolean());
        if (!a.dailyLimit.isEmpty()) j.addProperty("user_defined_daily_limit", a.dailyLimit); // none until the user sets them
        if (!a.monthlyLimit.isEmpty()) j.addProperty("user_defined_monthly_limit", a.monthlyLimit);
        JsonObject limits = new JsonObject();
        limits.addProperty("per_transaction_limit", "100000");
        limits.addProperty("daily_transaction_limit", "100000");
        limits.addProperty("monthly_transaction_limit", "1000000");
        j.add("limits", limits);
        j.addProperty("vpa_available", !a.vpa.isEmpty());
        j.addProperty("virtual_address", a.vpa);
        j.addProperty("vpa_account_id", a.vpaAccountId);
        j.addProperty("upi_mpin_status", a.mpin != null || a.upiMpin);
        j.addProperty("debit_card_last_digits", a.card.substring(a.card.length() - 6));
        j.addProperty("debit_card_expiry", a.cardExpiry);
        return j;
    }

    private JsonObject profile(User u) {
        JsonObject data = new JsonObject();
        data.addProperty("name", u.name);
        data.addProperty("email", u.email);
        data.addProperty("email_confirmation_status", "confirmed".equals(u.emailStatus));
        data.addProperty("dob", u.dob);
        data.addProperty("store_name", "");
        data.addProperty("city", str(u.address, "address"));
        data.addProperty("pan", str(u.kyc, "pan"));
        return data;
    }

    private JsonObject newTxn(User u, String type, String receiver, double rupees, int status) {
        JsonObject t = new JsonObject();
        t.addProperty("id", "TXN" + (++sequence));
        t.addProperty("transaction_id", "TXN" + sequence);
        t.addProperty("type", type);
        t.addProperty("transaction_type", type);
        t.addProperty("initiator", u.msisdn);
        t.addProperty("initiator_name", u.name);
        t.addProperty("receiver", receiver);
        t.addProperty("amount", String.format(Locale.US, "%.2f", rupees));
        t.addProperty("status", status);
        t.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        t.addProperty("request_id", str(t, "id"));
        transactions.put(str(t, "id"), t);
        return t;
    }

    /** The user's transactions, newest first, filtered by type, status, date range, accounts and before/after id. */
    private JsonArray logsOf(User u, JsonObject filter, boolean history) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject stored : transactions.values()) {
            if (!u.msisdn.equals(str(stored, "initiator")) && !u.msisdn.equals(str(stored, "receiver"))) continue;
            // A failed payment is its payer's alone (a declined request stays the decliner's too).
            if (!u.msisdn.equals(str(stored, "initiator")) && stored.get("status").getAsInt() == 3 && !"request".equals(str(stored, "type"))) continue;
            // The test credit that verifies a bank account is on the bank's statement: the app's history has no card for it.
            if (history && "verification".equals(str(stored, "type"))) continue;
            // A split's shares are listed inside its master row on the requester's side.
            if (u.msisdn.equals(str(stored, "initiator")) && !str(stored, "split_of").isEmpty()) continue;
            // A request's QR code is no payment: a paid one is listed as the payment made to it.
            if ("f2f".equals(str(stored, "type")) && stored.has("code")) continue;
            JsonObject t = viewOf(u, stored);
            String category = str(filter, "type");
            if (!category.isEmpty() && !"all".equalsIgnoreCase(category) && !inTab(u, t, category)) continue;
            if (filter.has("status") && filter.get("status").isJsonArray() && filter.getAsJsonArray("status").size() > 0) {
                boolean match = false;
                for (JsonElement s : filter.getAsJsonArray("status")) match |= statusCode(s.getAsString()) == (t.get("status").getAsInt() == 9 ? 1 : t.get("status").getAsInt()); // an open split is pending
                if (!match) continue;
            }
            if (filter.has("date_range")) {
                String day = str(t, "created_at").substring(0, 10);
                String start = str(obj(filter, "date_range"), "start_date"), end = str(obj(filter, "date_range"), "end_date");
                if (!start.isEmpty() && day.compareTo(start.substring(0, Math.min(10, start.length()))) < 0) continue;
                if (!end.isEmpty() && day.compareTo(end.substring(0, Math.min(10, end.length()))) > 0) continue;
            }
            // Every account of the user ticked means no bank filter (requests and splits have no account).
            if (filter.has("account_ids") && filter.getAsJsonArray("account_ids").size() > 0 && filter.getAsJsonArray("account_ids").size() < accountsOf(u).size()) {
                boolean match = false;
                for (JsonElement id : filter.getAsJsonArray("account_ids")) {
                    Account a = accounts.get(id.getAsString());
                    match |= a != null && (a.accountNumber.equals(str(t, "initiator_account_number")) || a.accountNumber.equals(str(t, "receiver_account_number")));
                }
                if (!match) continue;
            }
            list.add(0, t);
        }
        JsonArray out = new JsonArray();
        boolean after = filter.has("after_id"), before = filter.has("before_id");
        boolean take = !before;
        for (JsonObject t : list) {
            if (after && str(t, "id").equals(str(filter, "after_id"))) break;
            if (take) out.add(t);
            if (before && str(t, "id").equals(str(filter, "before_id"))) take = true;
            if (out.size() == 20) break;
        }
        return out;
    }

    /** A transaction as the user sees it: its type from their side, a split with its shares. */
    private JsonObject viewOf(User u, JsonObject stored) {
        JsonObject t = stored.deepCopy();
        boolean mine = u.msisdn.equals(str(stored, "initiator"));
        if ("pay".equals(str(stored, "type"))) t.addProperty("type", mine ? "outgoing_payment" : "incoming_payment");
        String payer = str(stored, "initiator_name").isEmpty() ? str(stored, "initiator") : str(stored, "initiator_name");
        if ("pay_direct".equals(str(stored, "type")) && !mine) t.addProperty("type", "incoming_payment"); // a payment to a UPI id, as its payee sees it
        if ("incoming_payment".equals(str(t, "type")) && "upi".equals(str(stored, "mode"))) t.addProperty("mmid", payer); // the payer's name on a UPI card
        if ("request".equals(str(stored, "type"))) t.addProperty("type", mine ? "outgoing_request" : "incoming_request");
        if ("f2f".equals(str(stored, "type")) || "qr_pay".equals(str(stored, "type"))) {
            // A payment to a shop's QR: the payer sees the shop's name, the shop the payer's (in mmid).
            t.addProperty("type", mine ? "merchant_outgoing_payment" : "merchant_incoming_payment");
            t.addProperty("merchant_name", str(stored, "receiver_name"));
            t.addProperty("mmid", payer);
        }
        if (bool(stored, "split_master")) {
            t.addProperty("type", "outgoing_master_split");
            JsonArray shares = new JsonArray();
            boolean allPaid = true;
            for (JsonObject share : transactions.values()) {
                if (!str(stored, "id").equals(str(share, "split_of"))) continue;
                shares.add(viewOf(u, share));
                allPaid &= share.get("status").getAsInt() == 2;
            }
            t.add("split_requests", shares);
            t.addProperty("status", allPaid ? 2 : 9); // 9: the app's title for an open split
        }
        if (mine && str(t, "type").startsWith("outgoing_") && !str(t, "type").endsWith("payment") && t.get("status").getAsInt() % 8 == 1) {
            // An open request of one's own offers a reminder (a split opens its shares).
            JsonObject remind = new JsonObject();
            remind.addProperty("title", "REMIND");
            remind.addProperty("type", "remind");
            JsonArray actions = new JsonArray();
            actions.add(remind);
            t.add("action_data", actions);
        }
        return t;
    }

    /** Whether a transaction (as viewOf shows it) belongs in a history tab: all, paid, received, utilities, requests. */
    private static boolean inTab(User u, JsonObject t, String tab) {
        String type = str(t, "type");
        boolean request = type.contains("request") || type.contains("split");
        switch (tab) {
            case "paid": return u.msisdn.equals(str(t, "initiator")) && !request && !type.equals("utility");
            case "received": return u.msisdn.equals(str(t, "receiver"));
            case "requests": return request;
            case "utilities": return type.equals("utility");
            default: return tab.equalsIgnoreCase(type);
        }
    }

    private long spentToday(Account from) {
        return spentToday(from, null);
    }

    private long spentToday(Account from, User u) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        long sum = 0;
        for (JsonObject t : transactions.values()) {
            if (t.get("status").getAsInt() != 2 || !str(t, "created_at").startsWith(today)) continue;
            if (from != null ? from.accountNumber.equals(str(t, "initiator_account_number")) : u.msisdn.equals(str(t, "initiator")) && t.has("initiator_account_number")) {
                sum += money(str(t, "amount"));
            }
        }
        return sum;
    }

    private void notify(User to, String type, String title, String message, JsonObject t) {
        if (to == null) return;
        JsonObject n = new JsonObject();
        n.addProperty("request_type", type);
        n.addProperty("title", title);
        n.addProperty("message", message);
        if (t != null) {
            n.addProperty("amount", str(t, "amount"));
            n.addProperty("remarks", str(t, "remarks"));
            n.addProperty("transaction_id", str(t, "id"));
            n.addProperty("request_id", str(t, "request_id"));
            n.addProperty("requester", str(t, "initiator"));
        }
        to.notifications.add(n);
    }

    private User find(String key) {
        if (key == null) return null;
        for (User u : users.values()) if (key.equals(u.uuid)) return u;
        return users.get(normalize(key));
    }

    private User byName(String name) {
        for (User u : users.values()) if (name.equalsIgnoreCase(u.name)) return u;
        return null;
    }

    private static String normalize(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static int statusCode(String status) {
        switch (status.toLowerCase(Locale.US)) {
            case "success": case "s": case "2": return 2;
            case "failure": case "failed": case "f": case "3": return 3;
            default: return 1;
        }
    }

    private static String statusName(int code) {
        return code == 2 ? "success" : code == 3 ? "failure" : "pending";
    }

    private static long money(String rupees) {
        try {
            return Math.round(Double.parseDouble(rupees.trim()) * 100);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String rupees(long paise) {
        return String.format(Locale.US, "%d.%02d", paise / 100, paise % 100);
    }

    private static String date(int days) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + days * 86400_000L));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    private static JsonObject ok(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "success");
        r.addProperty("message", message);
        return r;
    }

    private static JsonObject failure(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "failure");
        r.addProperty("message", message);
        return r;
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The parts of a multipart/form-data body by their form name. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
