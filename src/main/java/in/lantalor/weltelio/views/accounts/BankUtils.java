/*
 * Filters the account list held by SessionManager by status and flags, maps bank symbols to
 * display names, PIN labels, UPI codes, logos and square icons, and masks account, card and MMID
 * numbers for display. The static methods read SessionManager on every call, so each result
 * reflects whatever is stored at that moment, and bank metadata is parsed again from a session
 * JSON string on every lookup. removeAccount is the only method that writes accounts back. The
 * instance methods rely on the Context captured through getInstance, which keeps only the first
 * Context it receives.
 */
package in.lantalor.weltelio.views.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.weltelio.R;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.core.CoreActivity;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.utilities.UtilityCache;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers mixed with a few instance methods; only the instance methods use appContext, so
 * the static ones work without getInstance ever being called.
 */
public class BankUtils {
    
    /**
     * Shared instance created lazily by getInstance; there is no synchronization, so concurrent
     * first calls could each build an instance.
     */
    static BankUtils instance;
    /**
     * Context used for resource lookups and, in openBankWebsite, cast to CoreActivity; set once
     * and never replaced.
     */
    Context appContext;
    
    /**
     * Public constructor, so callers may bypass the shared instance and supply a different
     * Context.
     */
    public BankUtils(Context context) {
        appContext = context;
    }
    
    /**
     * Lazily creates the shared instance; a Context passed after the first call is ignored, so the
     * first caller's Context serves every later caller.
     */
    public static BankUtils getInstance(Context context){
        if (instance == null){
            instance = new BankUtils(context);
        }
        return instance;
    }
    
    /**
     * Picks the label for the bank's authorization PIN from the bank symbol stored in the session;
     * any symbol not listed falls back to the generic MPIN label.
     */
    public static String getPinLabel(Context context) {
        SessionManager sessionManager = SessionManager.getInstance(context);
        // A switch on a String throws NullPointerException on null, so this key must hold a value
        // before the method is called.
        String bankSymbol = sessionManager.getString("h4RlGkE623");
    
        String authType;
        switch (bankSymbol) {
            case "FEDBANK":
                authType = "PIN";
                break;
            case "INDUSIND":
                authType = "Paylink PIN";
                break;
            case "GBCB":
                authType = "TPIN";
                break;
            case "BOMAHR":
                authType = "MTPIN";
                break;
            default:
                authType = "MPIN";
        }
        return authType;
    }
    
    /**
     * Counts only accounts whose status is "active", because it goes through getActiveAccounts.
     */
    public static int getActiveCount(Context context){
        return getActiveAccounts(context).size();
    }
    
    /**
     * Upper-cases each symbol, so callers comparing against these codes get upper-case values even
     * when the stored symbol is mixed case.
     */
    public static ArrayList<String> getActiveBankCodes(Context context){
        ArrayList<BankAccount> accounts = getActiveAccounts(context);
        ArrayList<String> codes = new ArrayList<>();
        for (BankAccount account : accounts){
            codes.add(account.getBankSymbol().toUpperCase());
        }
        return codes;
    }
    
    /**
     * Deserializes the stored JSON array into BankModel objects on every call; Gson returns null
     * for a null JSON string, which is why each caller null-checks the result.
     */
    public static ArrayList<BankModel> getBankModels(Context context) {
        String bankModelsStr = SessionManager.getInstance(context)
                .getString("jbgjw25&%$sdjdgal");
        Gson gson = new Gson();
        // An anonymous TypeToken subclass keeps the generic List<BankModel> type, which plain
        // class literals lose through erasure.
        Type type = new TypeToken<List<BankModel>>(){}.getType();
        return gson.fromJson(bankModelsStr,type);
    }
    
    /**
     * Linear search of the bank models for a matching symbol; for example "XYZ" with no matching
     * model returns "XYZ" itself, and a null or empty symbol returns "".
     */
    public static String getBankNameFromSymbol(Context context, String bankSymbol){
        ArrayList<BankModel> bankModels = getBankModels(context);
        if (bankModels != null) {
            for (BankModel model : bankModels) {
                // TextUtils.equals treats two nulls as equal, so a null symbol matches a model
                // whose symbol is also null.
                if (TextUtils.equals(bankSymbol, model.getBankSymbol())) {
                    return model.getName();
                }
            }
        }
        return TextUtils.isEmpty(bankSymbol) ? "" : bankSymbol;
    }
    
    /**
     * Reverse lookup from a UPI bank code to the app's bank symbol; when nothing matches, the
     * input code is returned unchanged, so callers cannot tell a hit from a miss by the result
     * alone.
     */
    public static String getSymbolFromUpiCode(Context context, String upiBankCode){
        ArrayList<BankModel> bankModels = getBankModels(context);
        if (bankModels != null) {
            for (BankModel model : bankModels) {
                if (TextUtils.equals(upiBankCode, model.getUpiBankCode())) {
                    return model.getBankSymbol();
                }
            }
        }
        // Fallback echoes the UPI code, or "" when it is null or empty.
        return TextUtils.isEmpty(upiBankCode) ? "" : upiBankCode;
    }
    
    /**
     * Forward lookup from bank symbol to UPI code; on a miss it returns the symbol rather than a
     * UPI code.
     */
    public static String getUpiCodeFromSymbol(Context context, String bankSymbol){
        ArrayList<BankModel> bankModels = getBankModels(context);
        if (bankModels != null) {
            for (BankModel model : bankModels) {
                if (TextUtils.equals(bankSymbol, model.getBankSymbol())) {
                    return model.getUpiBankCode();
                }
            }
        }
        return TextUtils.isEmpty(bankSymbol) ? "" : bankSymbol;
    }
    
    /**
     * Returns the symbol of a primary active account, or "" when none is primary.
     */
    public static String getDefaultBankCode(Context context){
        ArrayList<BankAccount> accounts = getActiveAccounts(context);
        String defaultCode = "";
        for (BankAccount account : accounts) {
            // The loop does not stop at a match, so when several accounts are primary the last
            // one's symbol is kept, whereas getDefaultAccount returns the first.
            defaultCode = account.isPrimary() ? account.getBankSymbol() : defaultCode;
        }
        return defaultCode;
    }
    
    /**
     * Returns the first active account flagged primary, or null if no active account is primary.
     */
    public static BankAccount getDefaultAccount(Context context){
        BankAccount defaultAccount = null;
        for (BankAccount account: getActiveAccounts(context)){
            if(account.isPrimary()){
                defaultAccount = account;
                break;
            }
        }
        return defaultAccount;
    }
    
    /**
     * Matches on bank id among active accounts only; an inactive account with the same id yields
     * null.
     */
    public static BankAccount getAccountById(Context context, String id){
        if (id != null) {
            for (BankAccount account : getActiveAccounts(context)) {
                String bankId = account.getBankId();
                // Accounts with a null bank id are skipped rather than compared.
                if (bankId != null && bankId.equals(id)) {
                    return account;
                }
            }
        }
        return null;
    }
    
    /**
     * Despite the parameter name, the lookup compares against each active account's MMID; a null
     * identifier returns null without reading the session.
     */
    public static BankAccount getAccountByIdentifier(Context context, String identifier) {
        if (identifier != null) {
            for (BankAccount account : getActiveAccounts(context)) {
                // Calling equals on the identifier keeps an account with a null MMID from
                // throwing.
                if (identifier.equals(account.getMmid())) {
                    return account;
                }
            }
        }
        return null;
    }
    
    /**
     * The base filter that the other helpers in this class build on; a null Context yields an
     * empty list instead of a session read.
     */
    public static ArrayList<BankAccount> getActiveAccounts(Context context){
        ArrayList<BankAccount> accounts = new ArrayList<>();
        if (context != null) {
            for (BankAccount account : SessionManager.getInstance(context)
                    .getAccounts()) {
                // The literal is the receiver, so an account with a null status is simply
                // excluded.
                if ("active".equals(account.getStatus())) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }
    
    /**
     * Active accounts that are neither primary nor already have a VPA, i.e. the ones still
     * eligible to be chosen; unlike getActiveAccounts this does not guard against a null Context.
     */
    public static ArrayList<BankAccount> getSelectableAccounts(Context context){
        ArrayList<BankAccount> accounts = new ArrayList<>();
        for (BankAccount account : SessionManager.getInstance(context).getAccounts()){
            if ("active".equals(account.getStatus()) && !account.isPrimary() && !account.isVpaAvailable()){
                accounts.add(account);
            }
        }
        return accounts;
    }
    
    /**
     * Active accounts that are partners or have a VPA; an account with both flags appears once,
     * since each account is tested once.
     */
    public static ArrayList<BankAccount> getLinkedAccounts(Context context) {
        ArrayList<BankAccount> accounts = new ArrayList<>();
        for (BankAccount account : SessionManager.getInstance(context).getAccounts()) {
            if ("active".equals(account.getStatus()) && (account.isPartner() || account.isVpaAvailable())) {
                accounts.add(account);
            }
        }
        return accounts;
    }
    
    /**
     * Size of the same filter as getLinkedAccounts, recomputed from the session on each call.
     */
    public static int getLinkedCount(Context context){
        return getLinkedAccounts(context).size();
    }
    
    /**
     * Active accounts flagged as partner, regardless of VPA or primary status.
     */
    public static ArrayList<BankAccount> getPartnerAccounts(Context context){
        ArrayList<BankAccount> accounts = new ArrayList<>();
        for (BankAccount account : SessionManager.getInstance(context).getAccounts()){
            if ("active".equals(account.getStatus()) && account.isPartner()){
                accounts.add(account);
            }
        }
        return accounts;
    }
    
    /**
     * Active accounts with a VPA; getLinkedAccounts is a superset of this list.
     */
    public static ArrayList<BankAccount> getVpaAccounts(Context context){
        ArrayList<BankAccount> accounts = new ArrayList<>();
        for (BankAccount account : SessionManager.getInstance(context).getAccounts()){
            if ("active".equals(account.getStatus()) && account.isVpaAvailable()){
                accounts.add(account);
            }
        }
        return accounts;
    }
    
    public static int getVpaAccountCount(Context context){
        return getVpaAccounts(context).size();
    }
    
    /**
     * Deletes the account with the given bank id from the stored list, saves the list and reports
     * the deletion to AccountTracker; bankId must be non-null, because equals is called on it.
     */
    public static void removeAccount(Context context, String bankId){
        ArrayList<BankAccount> accounts = SessionManager
                .getInstance(context)
                .getAccounts();
        int accountToRemove = -1;
        String bankName = "";
        // The loop runs to the end, so if two accounts share the id, the last one is the one
        // removed and the only one removed.
        for (int i = 0; i < accounts.size(); i++){
            if(bankId.equals(accounts.get(i).getBankId())){
                accountToRemove = i;
                bankName = accounts.get(i).getBankName();
            }
        }
        // Unknown id: nothing is saved and nothing is tracked.
        if (accountToRemove < 0) {
            return;
        }
        // remove(int) removes by index; the int type matters here, because remove(Object) would be
        // a different overload.
        accounts.remove(accountToRemove);
        
        // Writes the reduced list back so the removal lasts beyond this call.
        SessionManager
                .getInstance(context)
                .saveAccounts(accounts);
    
        // Tracking runs after the save and uses the name captured before removal, since the
        // account object is no longer in the list.
        AccountTracker.getInstance(context).trackAccountDeleted(bankName);
    }
    
    /**
     * Clears the utility cache and resets a stored integer counter to 0; the two steps are
     * independent, and neither touches the account list.
     */
    public static void clearBankData(Context context) {
        new UtilityCache(context).clearCache();
        SessionManager.getInstance(context).putInt("tuinseoyrvi_til", 0);
    }
    
    /**
     * Chooses the "change PIN" text resource for a bank symbol; the first two cases share one
     * string, and unlisted symbols get the generic MPIN text. A null symbol throws in the switch.
     */
    public static String getChangePinText(String bankSymbol, Context context) {
        String changePinText;
        switch (bankSymbol) {
            
            case "FEDBANK":
                changePinText = context.getString(R.string.manage_weltelio_pin);
                break;
            case "INDUSIND":
                changePinText = context.getString(R.string.manage_weltelio_pin);
                break;
            case "GBCB":
                changePinText = context.getString(R.string.change_tpin);
                break;
            case "BOMAHR":
                changePinText = context.getString(R.string.change_mtpin);
                break;
            default:
                changePinText = context.getString(R.string.change_mpin);
        }
        return changePinText;
    }
    
    /**
     * Keeps only the last three characters behind a fixed mask; for example "123456789" gives
     * "XXXX X789", while a short value like "12" gives "XXXX X12".
     */
    public static String maskAccountNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            String xxxx = "XXXX";
            String last3OrDefault = number;
            // Values of three characters or fewer skip getLastThreeDigits and are shown whole
            // after the mask.
            if(number.length() > 3) {
                last3OrDefault = getLastThreeDigits(number);
            }
            return xxxx + " X" + last3OrDefault;
        }
        // Null or empty input yields the fully masked placeholder.
        return "XXXX XXXX";
    }
    
    /**
     * Callers must pass at least three characters; substring indexes from length - 3, and
     * maskAccountNumber checks the length before calling.
     */
    public static String getLastThreeDigits(String value) {
        if (!TextUtils.isEmpty(value)) {
            return value.substring(value.length() - 3, value.length());
        }
        return "XXX";
    }
    
    /**
     * Builds a card-style mask from maskAccountNumber; for example "123456789" becomes "XXXX  XXXX
     * XXXX X789", with two spaces after the first group.
     */
    public static String maskCardNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            String builder = "XXXX" + " " +
                    " " +
                    "XXXX" +
                    " " +
                    maskAccountNumber(number);
            return builder;
        }
        
        // Null or empty input gives four masked groups with the leading space and double spacing
        // shown.
        return " XXXX  XXXX  XXXX  XXXX";
    }
    
    /**
     * Prefixes the last four characters with XXXX; "123456789" gives "XXXX6789" and "1234" gives
     * "XXXX1234". Null or empty input is returned as is, so the result may be null.
     */
    public static String maskAccountSuffix(String number) {
        if (!TextUtils.isEmpty(number)) {
            return "XXXX" + getLastFourOrDefault(number);
        }
        return number;
    }
    
    /**
     * Values longer than four characters are cut to their last four; values of one to four
     * characters are returned whole, and null or empty gives "XXXX".
     */
    public static String getLastFourOrDefault(String number) {
        if(!TextUtils.isEmpty(number)) {
            // The strict > 4 check keeps getLastFourDigits from being called on a value shorter
            // than four characters.
            if(number.length() > 4) {
                return getLastFourDigits(number);
            }
            return number;
        }
        return "XXXX";
    }
    
    /**
     * Requires at least four characters; getLastFourOrDefault guards the length before calling.
     */
    public static String getLastFourDigits(String value) {
        if (!TextUtils.isEmpty(value)) {
            return value.substring(value.length() - 4, value.length());
        }
        return "XXXX";
    }
    
    /**
     * Returns "XXXX" plus the last three characters, e.g. "7654321" gives "XXXX321"; non-empty
     * input shorter than three characters makes substring throw.
     */
    public static String maskWithLastThree(String data) {
        if (!TextUtils.isEmpty(data)) {
            String mask = "XXXX";
            return mask + data.substring(data.length() - 3, data.length());
        }
        return "XXXXXXX";
    }
    
    /**
     * When visible is true, the MMID goes through maskWithLastThree; when false, it is shown in
     * full. A null MMID with visible false prints the text "null".
     */
    public static String formatMmid(String mmid, boolean visible) {
        if (visible) {
            return "MMID: " + maskWithLastThree(mmid);
        }
        
        return "MMID: " + mmid;
    }
    
    /**
     * Maps a bank symbol to a display name; unknown symbols get the default label, and a null
     * symbol throws in the switch.
     */
    public static String getBankFullName(String bankCode) {
        String fullName;
        switch (bankCode) {
            case "HDFC":
                fullName = "HDFC Bank";
                break;
            case "BARB":
                fullName = "Bank of Baroda";
                break;
            case "CSB":
                fullName = "Catholic Syrian Bank";
                break;
            case "ANDHRA":
                fullName = "Andhra Bank";
                break;
            case "PMCB":
                fullName = "PMC Bank";
                break;
            case "BHARAT":
                fullName = "Bharat Bank";
                break;
            case "FEDBANK":
                fullName = "Federal Bank";
                break;
            case "BOMAHR":
                fullName = "Bank of Maharashtra";
                break;
            case "GBCB":
                fullName = "Greater Bank";
                break;
            case "VBANK":
                fullName = "Virtual Bank";
                break;
            case "BKID":
                fullName = "Bank Of India";
                break;
            case "SRCB":
                fullName = "Saraswat Bank";
                break;
            case "YESB":
                fullName = "Yes Bank";
                break;
            case "INDUSIND":
                fullName = "IndusInd Bank";
                break;
            default:
                fullName = "Connect Your Bank";
        }
        return fullName;
    }
    
    /**
     * Opens the bank's web page through the CoreActivity that appContext must be, so the shared
     * instance has to be created from that activity; symbols without a case do nothing.
     */
    public void openBankWebsite(BankAccount account) {
        switch (account.getBankSymbol()) {
            case "HDFC":
                ((CoreActivity) appContext).openWebPage("http://www.hdfcbank.com/offers");
                break;
            case "BARB":
                ((CoreActivity) appContext).openWebPage("http://www.bankofbaroda.com");
                break;
            case "ANDHRA":
                ((CoreActivity) appContext).openWebPage("http://www.andhrabank.in/");
                break;
            case "CSB":
                ((CoreActivity) appContext).openWebPage("http://www.csb.co.in/");
                break;
            case "BHARAT":
                ((CoreActivity) appContext).openWebPage("http://bharatbank.com");
                break;
            case "PMCB":
                ((CoreActivity) appContext).openWebPage("http://www.pmcbank.com/");
                break;
            case "FEDBANK":
                ((CoreActivity) appContext).openWebPage("http://federalbank.co.in/");
                break;
            case "BOMAHR":
                ((CoreActivity) appContext).openWebPage("http://www.bankofmaharashtra.in/");
                break;
            case "GBCB":
                ((CoreActivity) appContext).openWebPage("http://www.greaterbank.com/Main/index.aspx");
                break;
            case "VBANK":
                ((CoreActivity) appContext).openWebPage("http://paylink.example");
                break;
            case "BKID":
                ((CoreActivity) appContext).openWebPage("http://www.bankofindia.co.in/");
                break;
            case "SRCB":
                ((CoreActivity) appContext).openWebPage("http://www.saraswatbank.com/ ");
                break;
            case "INDUSIND":
                ((CoreActivity) appContext).openWebPage("http://www.indusind.com");
                break;
        }
    }

    /**
     * Loads the logo drawable for a bank symbol, falling back to the app's generic bank drawable,
     * then sets its bounds so the logo is no taller than the view.
     */
    public Drawable getBankLogo(String bank, View view) {
        Drawable drawable;

        switch (bank) {
            // Several symbols fall through to one drawable, so aliases of a bank share a logo.
            case "HDFC":
            case "HDFCPAY":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_hdfc_logo);
                break;
            case "BARB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bank_of_baroda_logo);
                break;
            case "CSB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_csb_logo);
                break;
            case "ANDHRA":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_andhra_bank_logo);
                break;
            case "BOMAHR":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bomh_logo);
                break;
            case "INDUSIND":
            case "INDB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_indusind_logo);
                break;
            case "PMCB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_pmc_logo);
                break;
            case "BHARAT":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bharat_logo);
                break;
            case "FEDBANK":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_federal_logo);
                break;
            case "GBCB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_greater_bank_logo);
                break;
            case "VBANK":
                drawable = appContext.getResources().getDrawable(R.drawable.virtual_bank_logo);
                break;
            case "BKID":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_boi_logo);
                break;
            case "SRCB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_saraswat_logo);
                break;
            case "UTIB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_axis_logo);
                break;
            case "CNRB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_canara_bank_logo);
                break;
            case "ICICI":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_icici_logo);
                break;
            case "UCBA":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_uco_logo);
                break;
            case "UNION":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_union_logo);
                break;
            case "PNB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_punjab_logo);
                break;
            case "SIB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_south_indian_logo);
                break;
            case "IBKL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_idbi_logo);
                break;
            case "YESB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_yes_bank_logo);
                break;
            case "TJSB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_tjsb_logo);
                break;
            case "UTBI":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_ubi_logo);
                break;
            case "DCBL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_dcb_logo);
                break;
            case "SBI":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_sbi_logo);
                break;
            case "KKBK":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_kotak_logo);
                break;
            case "CENTRAL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_cbi_bank_logo);
                break;
            case "ORBC":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_oriental_logo);
                break;
            case "ALLA":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_allahabad_bank_logo);
                break;
            case "VIJB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_vijaya_logo);
                break;
            case "KARNTKB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_karnataka_logo);
                break;
            case "HSBC":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_hsbc_logo);
                break;
            case "SCBL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_standard_chartered_logo);
                break;
            case "RATN":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_rbl_logo);
                break;
            case "IDFC":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_idfc_logo);
                break;
            default:
                drawable = appContext.getResources().getDrawable(R.drawable.ic_weltelio_bank);
                break;
        }

        //resize drawable
        if (drawable != null) {
            // Only a drawable taller than the view is scaled down; view.getHeight() is 0 until the
            // view has been laid out.
            if (drawable.getIntrinsicHeight() > view.getHeight()) {
                // The width is divided by the same factor to keep the aspect ratio: a 200x120 logo
                // in a 60-pixel view gives scale 2.0 and bounds 0,0,100,60.
                float scale = drawable.getIntrinsicHeight() / (float) view.getHeight();
                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() / scale), view.getHeight());
            } else {
                // Drawables that already fit keep their natural size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
        return drawable;
    }
    
    /**
     * Same lookup as getBankLogo but for square icons, with no resizing; the bounds are left as
     * the resource loads them.
     */
    public Drawable getBankSquareIcon(String bank) {
        Drawable drawable;
        switch (bank) {
            case "HDFC":
            case "HDFCPAY":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_hdfc_square);
                break;
            case "BARB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bank_of_baroda_square);
                break;
            case "INDUSIND":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_indusind_square);
                break;
            case "BKID":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_boi_square);
                break;
            case "CSB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_csb_square);
                break;
            case "ANDHRA":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_andhra_square);
                break;
            case "BOMAHR":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bomh_square);
                break;
            case "FEDBANK":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_federal_square);
                break;
            case "PMCB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_pmc_square);
                break;
            case "BHARAT":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bharat_square);
                break;
            case "GBCB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_greater_square);
                break;
            case "SRCB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_saraswat_square);
                break;
            case "VBANK":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_stanchart_square);
                break;
            case "UTIB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_axis_bank_square);
                break;
            case "CNRB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_canara_square);
                break;
            case "ICICI":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_icici_square);
                break;
            case "UCBA":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_uco_square);
                break;
            case "UNION":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_union_square);
                break;
            case "PNB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_pnb_square);
                break;
            case "SIB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_sib_square);
                break;
            case "IBKL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_idbi_square);
                break;
            case "YESB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_yes_bank_square);
                break;
            case "TJSB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_tjsb_square);
                break;
            case "UTBI":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_ubi_square);
                break;
            case "DCBL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_dcb_square);
                break;
            case "INDB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_indusind_square);
                break;
            case "SBI":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_sbi_square);
                break;
            case "KKBK":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_kotak_square);
                break;
            case "CENTRAL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_cbi_square);
                break;
            case "ORBC":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_obc_square);
                break;
            case "ALLA":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_allahabad_bank_square);
                break;
            case "VIJB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_vijaya_square);
                break;
            case "KARNTKB":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_karnataka_square);
                break;
            case "HSBC":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_hsbc_square);
                break;
            case "SCBL":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_stanchart_square);
                break;
            case "RATN":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_rbl_square);
                break;
            case "IDFC":
                drawable = appContext.getResources().getDrawable(R.drawable.ic_idfc_square);
                break;
            // Unmatched symbols fall back to a generic bank icon, which differs from the fallback
            // in getBankLogo.
            default:
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bank_icon);
                break;
        }
        return drawable;
    }
    
    /**
     * Returns drawable resource ids, not Drawables, one per account in list order, so index i
     * lines up with accounts.get(i); the mapping is kept separately from getBankSquareIcon, so a
     * new symbol must be added to both.
     */
    public static int[] getBankSquareIcons(List<BankAccount> accounts) {
        // The array is sized from the list up front, so an empty list gives an empty array.
        int[] icons = new int[accounts.size()];
        int i = 0;
        for (BankAccount account: accounts) {
            switch (account.getBankSymbol()) {
                case "HDFC":
                    icons[i] = R.drawable.ic_hdfc_square;
                    break;
                case "BARB":
                    icons[i] = R.drawable.ic_bank_of_baroda_square;
                    break;
                case "INDUSIND":
                    icons[i] = R.drawable.ic_indusind_square;
                    break;
                case "BKID":
                    icons[i] = R.drawable.ic_boi_square;
                    break;
                case "CSB":
                    icons[i] = R.drawable.ic_csb_square;
                    break;
                case "ANDHRA":
                    icons[i] = R.drawable.ic_andhra_square;
                    break;
                case "BOMAHR":
                    icons[i] = R.drawable.ic_bomh_square;
                    break;
                case "FEDBANK":
                    icons[i] = R.drawable.ic_federal_square;
                    break;
                case "PMCB":
                    icons[i] = R.drawable.ic_pmc_square;
                    break;
                case "BHARAT":
                    icons[i] = R.drawable.ic_bharat_square;
                    break;
                case "GBCB":
                    icons[i] = R.drawable.ic_greater_square;
                    break;
                case "SRCB":
                    icons[i] = R.drawable.ic_saraswat_square;
                    break;
                case "VBANK":
                    icons[i] = R.drawable.virtual_bank_logo;
                    break;
                case "UTIB":
                    icons[i] = R.drawable.ic_axis_bank_square;
                    break;
                case "CNRB":
                    icons[i] = R.drawable.ic_canara_square;
                    break;
                case "ICICI":
                    icons[i] = R.drawable.ic_icici_square;
                    break;
                case "UCBA":
                    icons[i] = R.drawable.ic_uco_square;
                    break;
                case "UNION":
                    icons[i] = R.drawable.ic_union_square;
                    break;
                case "PNB":
                    icons[i] = R.drawable.ic_pnb_square;
                    break;
                case "SIB":
                    icons[i] = R.drawable.ic_sib_square;
                    break;
                case "IBKL":
                    icons[i] = R.drawable.ic_idbi_square;
                    break;
                case "YESB":
                    icons[i] = R.drawable.ic_yes_bank_square;
                    break;
                case "TJSB":
                    icons[i] = R.drawable.ic_tjsb_square;
                    break;
                case "UTBI":
                    icons[i] = R.drawable.ic_ubi_square;
                    break;
                case "DCBL":
                    icons[i] = R.drawable.ic_dcb_square;
                    break;
                case "INDB":
                    icons[i] = R.drawable.ic_indusind_square;
                    break;
                case "HDFCPAY":
                    icons[i] = R.drawable.ic_hdfc_square;
                    break;
                case "SBI":
                    icons[i] = R.drawable.ic_sbi_square;
                    break;
                case "KKBK":
                    icons[i] = R.drawable.ic_kotak_square;
                    break;
                case "CENTRAL":
                    icons[i] = R.drawable.ic_cbi_square;
                    break;
                case "ORBC":
                    icons[i] = R.drawable.ic_obc_square;
                    break;
                case "ALLA":
                    icons[i] = R.drawable.ic_allahabad_bank_square;
                    break;
                case "VIJB":
                    icons[i] = R.drawable.ic_vijaya_square;
                    break;
                case "KARNTKB":
                    icons[i] = R.drawable.ic_karnataka_square;
                    break;
                case "HSBC":
                    icons[i] = R.drawable.ic_hsbc_square;
                    break;
                case "SCBL":
                    icons[i] = R.drawable.ic_stanchart_square;
                    break;
                case "RATN":
                    icons[i] = R.drawable.ic_rbl_square;
                    break;
                case "IDFC":
                    icons[i] = R.drawable.ic_idfc_square;
                    break;
                // Unknown symbols get the app's generic bank drawable id.
                default:
                    icons[i] = R.drawable.ic_weltelio_bank;
                    break;
            }
            // The index is advanced after each account, including the default case, keeping the
            // positions aligned.
            i++;
        }
        return icons;
    }
    
    /**
     * Cycles through three placeholder bank icons by position, e.g. position 7 becomes 7 % 3 = 1
     * and gets the second icon; negative positions match no case and return null.
     */
    public Drawable getBankPlaceholderIcon(int position) {
        Drawable drawable = null;
        // Positions 0 to 2 skip the modulo, since they already map directly.
        if (position > 2){
            position = position % 3;
        }
        switch (position) {
            case 0:
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bank1);
                break;
            case 1:
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bank2);
                break;
            case 2:
                drawable = appContext.getResources().getDrawable(R.drawable.ic_bank3);
                break;
        }

        return drawable;
    }
    
}
