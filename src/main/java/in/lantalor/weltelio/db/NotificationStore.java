/*
 * Stores NotificationModel rows in notification_table, writing only type, data and status, and
 * returns cursors newest first. open() must run before any other call, and the caller closes each
 * returned cursor. Status 0 marks a row unread; markAllRead sets every row to 1.
 */
package in.lantalor.weltelio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NotificationStore {

    private String[] columns = { "_id", "type", "data", "status" };

    private WeltelioDatabaseHelper dbHelper;

    private SQLiteDatabase database;

    public NotificationStore(Context context) {
        this.dbHelper = new WeltelioDatabaseHelper(context);
    }

    public void open() {
        this.database = this.dbHelper.getWritableDatabase();
    }

    public void close() {
        this.dbHelper.close();
    }

    public NotificationModel insertNotification(NotificationModel notificationModel) {
        ContentValues values = new ContentValues();

        values.put("type", notificationModel.getType());
        values.put("data", notificationModel.getData());
        values.put("status", notificationModel.getStatus());

        // insert returns the new row id, or -1 on error; either value is copied into the same
        // model, which is then returned.
        long insertId = database.insert("notification_table", null, values);
        notificationModel.setId(insertId);
        return notificationModel;
    }

    public NotificationModel updateNotification(NotificationModel notificationModel) {
        ContentValues values = new ContentValues();
        values.put("type", notificationModel.getType());
        values.put("data", notificationModel.getData());
        values.put("status", notificationModel.getStatus());
        // Matches on the model's id; a model that was never inserted has id 0 and updates no row.
        String whereClause = "_id = " + notificationModel.getId();
        database.update("notification_table", values, whereClause, null);
        return notificationModel;
    }

    public void deleteNotification(NotificationModel notificationModel) {
        database.delete("notification_table", "_id = ?", new String[]{String.valueOf(notificationModel.getId())});
    }

    public int countUnread() {
        // The cursor is closed on both return paths.
        Cursor rawQuery = database.rawQuery("SELECT COUNT(*) FROM notification_table WHERE status = 0", null);
        try {
            rawQuery.moveToFirst();
            if (!rawQuery.isAfterLast()) {
                return rawQuery.getInt(0);
            }
            return 0;
        } finally {
            rawQuery.close();
        }
    }
    public void markAllRead() {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        database.update("notification_table", values, null, null);
    }

    public Cursor getAllNotifications() {
        // Ordered by descending _id, so with autoincrement ids the latest inserts come first.
        return database.query("notification_table", columns, null, null, null, null, "_id DESC");
    }

    public Cursor queryNotifications(String limit) {
        // limit is the SQL LIMIT text, for example "20" for the twenty newest rows; null means no
        // limit.
        return database.query("notification_table", columns, null, null, null, null, "_id DESC", limit);
    }
}
