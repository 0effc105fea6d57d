/*
 * Reads and writes the contacts table of the app's SQLite database as ContactModel objects.
 * Callers must call open() before any other method, because database stays null until then, and
 * close() when done. Rows map to models through the columns array, whose order fixes the cursor
 * indexes read back. Lookups and deletes by phone go through sanitized_phone_number, while updates
 * go through _id.
 */
package in.lantalor.weltelio.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import in.lantalor.weltelio.utils.GeneralUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class ContactStore {

    private WeltelioDatabaseHelper dbHelper;

    /**
     * Order matters: index 5 is sanitized_phone_number and index 6 is mmid, the reverse of the
     * ContactModel constructor's last two parameters. That is why the readers pass getString(6)
     * before getString(5).
     */
    private String[] columns = {"_id", "android_id", "name", "bank_registered_name", "phone_number", "sanitized_phone_number", "mmid" };

    SQLiteDatabase database;

    Context context;

    public ContactStore(Context context) {
        dbHelper = new WeltelioDatabaseHelper(context);
        this.context = context;
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public ContactModel insertContact(long androidId, String name, String bankRegisteredName, String phoneNumber, String sanitizedPhoneNumber, String mmid){
        ContentValues values = new ContentValues();

        values.put("android_id", androidId);
        values.put("name", name);
        values.put("bank_registered_name", bankRegisteredName);
        values.put("phone_number", phoneNumber);
        values.put("mmid", mmid);
        values.put("sanitized_phone_number", sanitizedPhoneNumber);

        // Returns the new row id, or -1 on error, and that value becomes the returned model's id.
        // phone_number and sanitized_phone_number are NOT NULL in the schema, so a null in either
        // fails the insert.
        long insertId = database.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return new ContactModel(insertId, androidId, name, phoneNumber, mmid, sanitizedPhoneNumber);
    }

    public ContactModel insertModel(ContactModel contactModel) {
        return insertContact(contactModel.getAndroidId(), contactModel.getName(), contactModel.getBankRegisteredName(), contactModel.getPhoneNumber(), contactModel.getSanitizedPhoneNumber(), contactModel.getMmid());
    }

    public ArrayList<ContactModel> queryContacts(String orderBy){
        ArrayList<ContactModel> contacts = new ArrayList<>();
        try{
            // An SQLiteException, for example from a missing table, is swallowed. The method then
            // returns the list built so far, which may be empty.
            Cursor cursor = database.query("contacts", columns, null, null, null, null, orderBy);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                contacts.add(new ContactModel(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(6), cursor.getString(5)));
                cursor.moveToNext();
            }
            cursor.close();
        }catch (SQLiteException exception){

        }
        return contacts;
    }

    public Cursor searchContacts(String query){
        // A null or empty query returns every row ordered by name ignoring case. Otherwise it
        // returns rows whose name contains the query, in no set order. % and _ in the query act as
        // LIKE wildcards. The caller owns the returned cursor and must close it.
        if (TextUtils.isEmpty(query)) {
            return database.query("contacts", columns, null, null, null, null, "name COLLATE NOCASE ASC");
        }
        String whereClause = "name LIKE ?";
        return database.query("contacts", columns, whereClause,
                new String[]{"%" + query + "%"}, null, null, null);
    }

    public ArrayList<ContactModel> getAllContacts(){
        return queryContacts("name COLLATE NOCASE ASC");
    }

    public ContactModel getContactByPhone(String phone){
        // The argument goes through GeneralUtils.toE164Number before matching, so it must come out
        // in the same form stored in sanitized_phone_number. String.valueOf turns a null result
        // into the text "null".
        String sanitizedPhone = GeneralUtils.toE164Number(phone);
        String whereclause = "sanitized_phone_number" + " = ?";
        Cursor cursor = database.query("contacts", columns, whereclause, new String[]{String.valueOf(sanitizedPhone)}, null, null, null);

        cursor.moveToFirst();

        ContactModel contact = null;

        // Only the first matching row is read; when there is none, the method returns null.
        while (!cursor.isAfterLast()) {
            contact = new ContactModel(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(6), cursor.getString(5));
            break;
        }

        cursor.close();

        return contact;
    }

    public void updateContact(ContactModel contactModel){
        ContentValues values = new ContentValues();

        values.put("android_id", contactModel.getAndroidId());
        values.put("name", contactModel.getName());
        values.put("bank_registered_name", contactModel.getBankRegisteredName());
        values.put("phone_number", contactModel.getPhoneNumber());
        values.put("mmid", contactModel.getMmid());
        values.put("sanitized_phone_number", contactModel.getSanitizedPhoneNumber());

        // Matches on the model's id. A model not read from this table still has id 0, which no
        // autoincrement row uses, so it updates nothing.
        database.updateWithOnConflict("contacts", values, "_id = ?", new String[]{String.valueOf(contactModel.getId())}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteContactByPhone(String phoneNumber) {
        try{
            // Unlike getContactByPhone, the number is not converted first, so it must already be
            // in sanitized form to match.
            database.delete("contacts", "sanitized_phone_number = ?", new String[]{phoneNumber});
        }catch (SQLException exception){
            Log.e("EXAMPLEPAY", "Exception while deleting contact.", exception);
        }
    }

    /**
     * Drops every stored contact. The schema must stay the same as the one in
     * WeltelioDatabaseHelper.onCreate.
     */
    public void recreateTable(){
        database.execSQL("DROP TABLE IF EXISTS contacts");
        database.execSQL("create table if not exists contacts (_id integer primary key autoincrement, android_id integer,name text," +
                "bank_registered_name text,phone_number text not null, " +
                "sanitized_phone_number text not null, mmid text); " +
                "");
    }
}
