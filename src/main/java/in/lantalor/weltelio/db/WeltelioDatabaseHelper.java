/*
 * Defines the SQLite schema of weltelio.db, version 18, for the stores in this package. onCreate
 * builds each table if it is missing. onUpgrade drops three tables, adds tables according to the
 * old version, then runs onCreate again, which recreates two of the dropped tables empty. Every
 * table other than the three dropped ones keeps its rows across an upgrade.
 */
package in.lantalor.weltelio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class WeltelioDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
     * opened.
     */
    private static final int DATABASE_VERSION = 18;
    private static final String DATABASE_NAME = "weltelio.db";

    public WeltelioDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // onUpgrade also calls this method, when contacts usually exists already, so creation is
        // skipped whenever sqlite_master lists the table.
        final Cursor cursor = database.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='contacts'", null);
        if (cursor.getCount() == 0) {
            database.execSQL("create table if not exists contacts (_id integer primary key autoincrement, android_id integer,name text," +
                    "bank_registered_name text,phone_number text not null, " +
                    "sanitized_phone_number text not null, mmid text); " +
                    "");
        }
        cursor.close();
        database.execSQL("create table if not exists account_info (_id integer primary key, name text,phone_number text,bank text,mmid text," +
                "profile_pic text,api_uuid text" + ",registration_id text);");
        database.execSQL("create table if not exists transaction_log (_id integer primary key autoincrement, type text," +
                "transaction_contact_name text,transaction_contact_id integer,amount integer," +
                "timestamp text,transaction_status text);");

        database.execSQL("create table if not exists notification_table (_id integer primary key autoincrement, type text,data text,status integer);");

        database.execSQL("create table if not exists beneficiary_accounts (_id integer primary key autoincrement, " +
                "own_account_uuid text," +
                "own_bank text," +
                "own_account_number text," +
                "own_bank_ifsc text," +
                "own_phonenumber text," +
                "own_mmid text," +
                "virtual_address text," +
                "bank_registered_name text," +
                "own_account_nickname text" +
                ");");

        database.execSQL("create table if not exists recharge_data (_id integer primary key autoincrement, recharge_type text, recharge_meta text);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs on every upgrade whatever oldVersion is, so these tables lose their rows each time.
        // own_accounts is not recreated anywhere here.
        database.execSQL("DROP TABLE IF EXISTS account_info");
        database.execSQL("DROP TABLE IF EXISTS transaction_log");
        database.execSQL("DROP TABLE IF EXISTS own_accounts");
        Log.i("DB Upgrade","Old:" +oldVersion);
        Log.i("DB Upgrade","New:" +newVersion);
        // Example: upgrading from version 10 skips the notification_table step (10 is not below 9)
        // but creates recharge_data and beneficiary_accounts. Tables that already exist are left
        // as they are.
        if (oldVersion<9){
            database.execSQL("create table if not exists notification_table (_id integer primary key autoincrement, type text,data text,status integer);");
        }
        if (oldVersion<12){
            database.execSQL("create table if not exists recharge_data (_id integer primary key autoincrement, recharge_type text, recharge_meta text);");
        }
        if (oldVersion<18){
            database.execSQL("create table if not exists beneficiary_accounts (_id integer primary key autoincrement, " +
                    "own_account_uuid text," +
                    "own_bank text," +
                    "own_account_number text," +
                    "own_bank_ifsc text," +
                    "own_phonenumber text," +
                    "own_mmid text," +
                    "virtual_address text," +
                    "bank_registered_name text," +
                    "own_account_nickname text" +
                    ");");
        }

        // Recreates account_info and transaction_log after the drops above, and adds any table
        // still missing, including contacts.
        onCreate(database);
    }
}
