package in.lantalor.weltelio.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {

    @Test
    public void storedRequestIsReadBackWithItsTextAndCountsAsUnreadUntilMarked() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationStore store = new NotificationStore(context);
        store.open();
        NotificationModel model = new NotificationModel();
        model.setType("request");
        model.setData("{\"contact_name\":\"Asha\",\"amount\":\"250\",\"remarks\":\"lunch\"}");
        store.insertNotification(model);

        Cursor cursor = store.queryNotifications("10");
        cursor.moveToFirst();
        NotificationModel read = NotificationModel.fromCursor(cursor);
        cursor.close();
        assertEquals("Asha requested ₹250 for lunch", read.getMessage(context.getResources()));
        assertEquals(1, store.countUnread());
        store.markAllRead();
        assertEquals(0, store.countUnread());
        store.close();
    }
}
