package in.lantalor.weltelio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;

import in.lantalor.weltelio.PhoneBook;
import in.lantalor.weltelio.RegisteredUser;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;
import in.lantalor.weltelio.views.contacts.ContactNameResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** J18: the phone's contacts are synced with the server, and those it knows are stored with their local names and photos. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @Test
    public void syncStoresTheContactsTheServerKnowsWithTheirNamesAndPhotos() throws Exception {
        String friend = RegisteredUser.setUp();
        RegisteredUser.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PhoneBook.install().add(7, "Ravi", friend.substring(0, 5) + " " + friend.substring(5), png.toByteArray())
                .add(8, "Stranger", "9000000001", null);

        ContactSyncManager manager = new ContactSyncManager(app);
        manager.saveContacts(manager.loadPhoneContacts(true));

        ContactStore store = new ContactStore(app);
        store.open();
        ArrayList<ContactModel> stored = store.getAllContacts();
        store.close();
        assertEquals(1, stored.size());
        assertEquals("Ravi", stored.get(0).getName());
        assertEquals("+91" + friend, stored.get(0).getSanitizedPhoneNumber());
        assertEquals("Test User", stored.get(0).getBankRegisteredName());
        assertEquals("Ravi", ContactNameResolver.getInstance(app).resolveName(friend, friend));
        assertNotNull(new ContactPhotoLoader(app).getBitmap(friend));
    }
}
