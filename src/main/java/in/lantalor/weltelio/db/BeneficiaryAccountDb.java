package in.lantalor.weltelio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import in.lantalor.weltelio.core.security.AesHelper;
import in.lantalor.weltelio.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stores beneficiary rows in the "beneficiary_accounts" table with every text column encrypted
 * through AesHelper's alternate key. Each public method opens the helper's database and closes it
 * again, so an instance holds no connection between calls.
 */
public class BeneficiaryAccountDb {

    private WeltelioDatabaseHelper helper;
    Context                      context;
    SQLiteDatabase               database;

    /**
     * Public constructor
     */
    public BeneficiaryAccountDb(Context context) {
        this.helper = new WeltelioDatabaseHelper(context);
        this.context = context;
    }

    /**
     * Open database connection
     */
    private void openDatabase() {
        database = helper.getWritableDatabase();
    }

    /**
     * Close database connection
     */
    private void closeDatabase() {
        // This closes the helper, not only this method's handle, so any other caller holding the
        // same helper's database loses it as well.
        helper.close();
    }

    // Database fields
    private String[] columns = { "_id",
            "own_bank",
            "own_account_number",
            "own_bank_ifsc",
            "own_phonenumber",
            "own_mmid",
            "virtual_address",
            "bank_registered_name",
            "own_account_nickname",
            "own_account_uuid" };

    /**
     * Query entire table
     *
     * @return The cursor for further processing
     */
    private Cursor queryAll() {
        return (database.query("beneficiary_accounts", columns,
                              null, null,
                              null, null, null));
    }

    /**
     * @return actual count of rows
     */
    public long countAccounts() {
        openDatabase();
        long count = DatabaseUtils.queryNumEntries(database, "beneficiary_accounts");
        closeDatabase();
        return count;
    }

    /**
     * Check contact list
     *
     * @param list The list to check
     * @return True if list null or empty false otherwise
     */
    private boolean isListEmpty(ArrayList<?> list) {
        // Returns true for null as well as for an empty list, so callers can skip work without a
        // separate null check.
        return list == null || list.size() <= 0;
    }

    /**
     * Encrypt input string or return null
     *
     * @param source input string
     * @return null or encrypted string
     */
    private static String encryptOrNull(String source) {
        // Null passes through unencrypted, so a missing field is stored as SQL NULL rather than as
        // ciphertext.
        return (source == null) ? null : AesHelper.encryptWithAltKey(source);
    }

    /**
     * Decrypt input string or return null
     *
     * @param source input string
     * @return null or decrypted string
     */
    private static String decryptOrNull(String source) {
        return (source == null) ? null : AesHelper.decryptWithAltKey(source);
    }

    /**
     * Build encrypted DB values from a @ContactModel
     *
     * @param beneficiary The source
     * @return The values or null when the source is null
     */
    private static ContentValues toContentValues(ContactModel beneficiary) {
        // Column names do not match the getters they store. For example "own_account_number" holds
        // getOwnBankName() and "own_account_uuid" holds getAccountNumber(). toBeneficiary reverses
        // exactly these pairings, so the two methods must change together.
        ContentValues values = null;
        if (beneficiary != null) {
            values = new ContentValues();
            values.put("own_account_number",
                       encryptOrNull(beneficiary.getOwnBankName()));
            values.put("own_bank_ifsc",
                       encryptOrNull(beneficiary.getOwnBankIfsc()));
            values.put("own_bank",
                       encryptOrNull(beneficiary.getVirtualAddress()));
            values.put("own_phonenumber",
                       encryptOrNull(beneficiary.getPhoneNumber()));
            values.put("own_mmid",
                       encryptOrNull(beneficiary.getMmid()));
            values.put("virtual_address",
                       encryptOrNull(beneficiary.getOwnAccountUuid()));
            values.put("bank_registered_name",
                       encryptOrNull(beneficiary.getBankRegisteredName()));
            values.put("own_account_nickname",
                       encryptOrNull(beneficiary.getName()));
            values.put("own_account_uuid",
                       encryptOrNull(beneficiary.getAccountNumber()));
        }
        return values;
    }

    /**
     * Decrypt DB values to create @ContactModel
     *
     * @return @ContactModel instance, or null when the nickname is missing or only one of
     *         account number and IFSC is set
     */
    private static ContactModel toBeneficiary(ContentValues values) {
        // The result is null for null input and also for rows that fail the nickname or account
        // and IFSC check below. Callers must skip null results.
        ContactModel item = null;
        if (values != null) {
            item = new ContactModel();
            // Every beneficiary read back from this table is marked favourite.
            item.setFavourite(true);

            //beneficiary id
            Long id = values.getAsLong("_id");
            // A missing _id becomes 0, and deleteAccount then deletes only a row whose _id is 0.
            item.setId(id == null ? 0 : id);

            //account uuid
            String accountNumber = decryptOrNull(values.getAsString("own_account_uuid"));
            item.setAccountNumber(accountNumber);

            //nickname
            String nickname = decryptOrNull(values.getAsString("own_account_nickname"));

            //bank account number and IFSC
            String bankAccount = decryptOrNull(values.getAsString("own_account_number"));
            String ifsc = decryptOrNull(values.getAsString("own_bank_ifsc"));

            //account number and IFSC must be both set or both empty
            if (TextUtils.isEmpty(nickname) || (!TextUtils.isEmpty(bankAccount) && TextUtils.isEmpty(ifsc)) ||
                    (!TextUtils.isEmpty(ifsc) && TextUtils.isEmpty(bankAccount))) {
                item = null;
            } else {
                item.setName(nickname);
                item.setOwnBankName(bankAccount);
                item.setOwnBankIfsc(ifsc);

                //bank
                String bankVpa = decryptOrNull(values.getAsString("own_bank"));
                item.setVirtualAddress(bankVpa);

                //mmid
                String mmid = decryptOrNull(values.getAsString("own_mmid"));
                item.setMmid(mmid);

                //phone number
                String phoneNumber = decryptOrNull(values.getAsString("own_phonenumber"));
                item.setPhoneNumber(phoneNumber);
                // The E.164 form is derived from the stored number on every read and is never
                // written back.
                item.setSanitizedPhoneNumber(GeneralUtils.toE164Number(phoneNumber));

                //bank registered name
                String bankRegisteredName = decryptOrNull(values.getAsString("bank_registered_name"));
                item.setBankRegisteredName(bankRegisteredName);

                //virtual address
                String virtualAddress = decryptOrNull(values.getAsString("virtual_address"));
                // The "virtual_address" column feeds setOwnAccountUuid, which mirrors
                // toContentValues line 128.
                item.setOwnAccountUuid(virtualAddress);
            }
        }
        return item;
    }

    /**
     * Save @ContactModel to DB
     *
     * @param beneficiary The item to insert
     * @return The item inserted
     */
    private ContactModel insertAccount(ContactModel beneficiary) {
        ContentValues values = toContentValues(beneficiary);
        if (values != null) {
            // insert's returned row id is ignored, so a failed insert is not reported and the
            // input object is returned either way.
            database.insert("beneficiary_accounts", null, values);
        }
        return beneficiary;
    }

    /**
     * Delete @ContactModel from DB
     *
     * @param beneficiary The item to delete
     */
    private void deleteAccount(ContactModel beneficiary) {
        database.delete("beneficiary_accounts",
                        "_id = ?",
                        new String[]{String.valueOf(beneficiary.getId())});
    }

    /**
     * Update @ContactModel DB record that has same account uuid as the input item
     *
     * @param beneficiary The item to update
     */
    private void updateAccount(ContactModel beneficiary) {
        // Rows are matched by the encrypted getAccountNumber() value stored in "own_account_uuid".
        // This only matches if encryption gives the same ciphertext each time for the same input.
        ContentValues values = toContentValues(beneficiary);
        String vpaEncrypted = encryptOrNull(beneficiary.getAccountNumber());
        if (values != null) {
            // This opens and closes the database on its own. When it is called from updateAll,
            // this inner close also ends the connection the outer loop opened.
            openDatabase();
            database.update("beneficiary_accounts", values,
                            "own_account_uuid = ?",
                            new String[]{String.valueOf(vpaEncrypted)});
            closeDatabase();
        }
    }

    /**
     * Load @ContactModels that have no own account uuid
     *
     * @returns The list of @ContactModels
     */
    private ArrayList<ContactModel> loadAllAccounts() {
        return (loadAccounts(false));
    }

    /**
     * Sort list of @ContactModel items with @NameComparator
     *
     * @param list Source input
     * @return The list of @ContactModel sorted
     */
    private ArrayList<ContactModel> sortAccounts(ArrayList<ContactModel> list) {
        // The list is sorted in place with NameComparator, and the same list is returned.
        if (!isListEmpty(list))
            Collections.sort(list, new NameComparator());
        return (list);
    }

    /**
     * Delete all @ContactModel rows from beneficiary accounts table
     *
     * @param beneficiaries The items to delete
     */
    public void deleteAll(ArrayList<ContactModel> beneficiaries) {
        openDatabase();
        // A null list throws here. Unlike the other bulk methods, this one has no empty check.
        for (ContactModel item : beneficiaries) {
            deleteAccount(item);
        }
        closeDatabase();
    }

    /**
     * Insert all @ContactModel rows to beneficiary accounts table
     *
     * @param beneficiaries The items to insert
     */
    public void insertAll(ArrayList<ContactModel> beneficiaries) {
        if (!isListEmpty(beneficiaries)) {
            openDatabase();
            for (ContactModel item : beneficiaries) {
                insertAccount(item);
            }
            closeDatabase();
        }
    }

    /**
     * Update all @ContactModel rows to beneficiary accounts
     *
     * @param beneficiaries The items to update
     */
    public void updateAll(ArrayList<ContactModel> beneficiaries) {
        if (!isListEmpty(beneficiaries)) {
            openDatabase();
            for (ContactModel item : beneficiaries) {
                updateAccount(item);
            }
            closeDatabase();
        }
    }

    /**
     * Update each @ContactModel already stored with the same account number, insert the others
     *
     * @param beneficiaries The items to insert or update
     */
    public void saveAll(ArrayList<ContactModel> beneficiaries) {
        if (!isListEmpty(beneficiaries)) {
            // All stored rows are loaded, including those with an own account uuid.
            ArrayList<ContactModel> accounts = loadAccounts(true);
            if (isListEmpty(accounts)) {
                insertAll(beneficiaries);
            } else {
                for (ContactModel item : beneficiaries) {
                    boolean found = false;
                    for(ContactModel account:accounts){
                        // Items are matched on account number, the same key updateAccount uses.
                        found = !TextUtils.isEmpty(item.getAccountNumber()) &&
                                TextUtils.equals(item.getAccountNumber(), account.getAccountNumber());
                        if(found){
                            break;
                        }
                    }
                    if (found) {
                        updateAccount(item);
                    } else {
                        openDatabase();
                        insertAccount(item);
                        closeDatabase();
                    }
                }
            }
        }
    }

    /**
     * Search a beneficiary item by account number
     */
    public ContactModel findByAccountNumber(String accountNumber){
        ContactModel beneficiary = null;
        if (accountNumber != null) {
            // The lookup compares ciphertext with ciphertext, so it relies on encryption being
            // deterministic. The parameter is compared against the column that toContentValues
            // fills from getOwnBankName().
            String accountEncrypted = encryptOrNull(accountNumber);
            openDatabase();
            // Query by account number
            Cursor cursor = database.query("beneficiary_accounts", columns,
                                    "own_account_number = ?",
                                    new String[]{String.valueOf(accountEncrypted)}, null, null, null);
            // Move to the first element
            cursor.moveToFirst();
            // Is there any element?
            if (!cursor.isAfterLast()) {
                // Build Beneficiary item
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // Only the first matching row is used, and it may still come back null if it fails
                // toBeneficiary's checks.
                beneficiary = toBeneficiary(values);
            }
            // Be sure to close cursor
            cursor.close();
            closeDatabase();
        }
        return (beneficiary);
    }

    /**
     *
     * @return cursor row count
     */
    public int getRowCount() {
        openDatabase();
        // This cursor is never closed before the helper is closed.
        Cursor cursor = queryAll();
        int count = cursor.getCount();
        closeDatabase();
        return count;
    }

    /**
     * Retrieve beneficiary accounts from DB into array list of @ContactModels and sort them
     *
     * @param self if false only accounts without own account uuid are kept
     * @return Sorted array list
     */
    public ArrayList<ContactModel> loadAccounts(boolean self) {
        ArrayList<ContactModel> beneficiaries = new ArrayList<>();
        // Open DB connection
        openDatabase();
        // Get the cursor with DB rows
        Cursor cursor = queryAll();
        // Is in not empty
        if (cursor.getCount() > 0) {
            // The cursor starts before the first row, so moveToNext visits every row, including
            // the first.
            while (cursor.moveToNext()) {
                // Extract values from DB
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // Build beneficiary instance
                ContactModel beneficiary = toBeneficiary(values);
                // Add to the array list while we are at it
                if (beneficiary != null && (self || TextUtils.isEmpty(beneficiary.getOwnAccountUuid())))
                    beneficiaries.add(beneficiary);
            }
        }
        // Close cursor
        cursor.close();
        // Close DB connection
        closeDatabase();
        return (sortAccounts(beneficiaries));
    }

    /**
     * Retrieve all beneficiary VPA accounts from DB into array list of @ContactModels and sort them
     *
     * @return Sorted array list
     */
    public ArrayList<ContactModel> getVirtualAddressAccounts() {
        ArrayList<ContactModel> beneficiaries = new ArrayList<>();
        // Open DB connection
        openDatabase();
        // Get the cursor with DB rows
        Cursor cursor = queryAll();
        // Is in not empty
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // Extract values from DB
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                // Build beneficiary instance
                ContactModel beneficiary = toBeneficiary(values);
                // Add to the array list while we are at it
                if (beneficiary != null && !TextUtils.isEmpty(beneficiary.getOwnAccountUuid())) {
                    // The own account uuid is copied into the phone number field of the returned
                    // objects, and this replaces the decrypted phone number.
                    beneficiary.setPhoneNumber(beneficiary.getOwnAccountUuid());
                    beneficiaries.add(beneficiary);
                }
            }
        }
        // Close cursor
        cursor.close();
        // Close DB connection
        closeDatabase();
        return (sortAccounts(beneficiaries));
    }

    /**
     * Search accounts whose nick name (or, when self is true, own account uuid) contains the keyword
     *
     * @param query  Search keyword
     * @param self if true all accounts are searched by nick name and own account uuid, otherwise
     *             only accounts without own account uuid by nick name
     * @return @ContactModels that had matches
     */
    public ArrayList<ContactModel> searchAccounts(String query, boolean self) {
        // When the query is empty, the full loadAccounts(self) list is returned unfiltered.
        ArrayList<ContactModel> matches = loadAccounts(self);
        if (!TextUtils.isEmpty(query)) {
            ArrayList<ContactModel> accounts = matches;
            matches = new ArrayList<>();
            for (ContactModel item : accounts) {
                String name = item.getName();
                String account = item.getOwnAccountUuid();
                // Items with an empty name never match, even if their account value would.
                if (!TextUtils.isEmpty(name)) {
                    if (self) {
                        // Matching is a case-insensitive substring test using the default locale's
                        // toLowerCase.
                        if (name.toLowerCase().contains(query.toLowerCase()) ||
                                (!TextUtils.isEmpty(account) && account.toLowerCase().contains(query.toLowerCase()))) {
                            matches.add(item);
                        }
                    } else {
                        if (name.toLowerCase().contains(query.toLowerCase())) {
                            matches.add(item);
                        }
                    }
                }
            }
        }
        return (matches);
    }

    /**
     * Search all accounts whose nick name or own account uuid contains the keyword
     *
     * @param query  Search keyword
     * @return @ContactModels that had matches
     */
    public ArrayList<ContactModel> searchAccountsByNickname(String query) {
        ArrayList<ContactModel> matches = loadAccounts(true);
        if (!TextUtils.isEmpty(query)) {
            ArrayList<ContactModel> accounts = matches;
            matches = new ArrayList<>();
            for (ContactModel item : accounts) {
                String name = item.getName();
                String account = item.getOwnAccountUuid();
                if (!TextUtils.isEmpty(name)) {
                    if(name.toLowerCase().contains(query.toLowerCase()) || (!TextUtils.isEmpty(account) && account.toLowerCase().contains(query.toLowerCase()))){
                        matches.add(item);
                    } else{
                        // This branch repeats the name test that already failed above, so it never
                        // adds an item.
                        if(name.toLowerCase().contains(query.toLowerCase())){
                            matches.add(item);
                        }
                    }
                }
            }
        }
        return (matches);
    }
}
