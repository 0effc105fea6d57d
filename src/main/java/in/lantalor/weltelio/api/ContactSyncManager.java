package in.lantalor.weltelio.api;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import in.lantalor.weltelio.AutoSyncContactsReceiver;
import in.lantalor.weltelio.ContactAutoSyncService;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.contacts.ContactsSyncService;
import in.lantalor.weltelio.views.core.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class ContactSyncManager {
    private Context context;

    public ContactSyncManager(Context context) {
        this.context=context;
    }

    /**
     * Builds a map from each phone number, with separators removed, to its row id and sends it to
     * the server. Duplicate numbers keep the last row id seen.
     */
    public ArrayList<ContactModel> loadPhoneContacts(boolean isInvite) throws ApiException {
        // phone number only map
        HashMap<String,Long> numberMap = new HashMap<String, Long>();

        Cursor contactCursor = queryPhoneNumbers();

        // A null cursor from the provider throws here.
        int contactCount = contactCursor.getCount();

        // Contacts found
        if(contactCount > 0){

            // number , contact id map is created for local contacts
            while (contactCursor.moveToNext())
            {
                // Remove separators
                String phoneNo = PhoneNumberUtils.stripSeparators(contactCursor.getString(1));
                numberMap.put(phoneNo,contactCursor.getLong(0));

            }
        }

        contactCursor.close();

        String userId = SessionManager.getInstance(this.context).getSessionToken();

        return UserApi.syncContacts(this.context, userId, numberMap, isInvite);
    }

    public void saveContacts(ArrayList<ContactModel> contactList) {
        ContactStore contactStore = new ContactStore(this.context);

        contactStore.open();
        // The table is emptied before saving, so an empty list leaves no stored contacts.
        contactStore.recreateTable();

        for(ContactModel contactModel : contactList){
            contactStore.insertModel(contactModel);
        }

        contactStore.close();

        // Update sync date
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String date = formatter.format(new Date());
        SessionManager.getInstance(this.context).putString("feluJAKpIm", date);
    }

    private Cursor queryPhoneNumbers() {
        String[] projection = {
                        ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        ContentResolver cr = this.context.getContentResolver();
        Cursor contactCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection, null, null,null);
        return contactCursor;
    }

    public void updateContactNames() {
        ContactStore contactStore = new ContactStore(this.context);
        contactStore.open();

        ArrayList<ContactModel> contacts = contactStore.getAllContacts();

        for (ContactModel contact : contacts) {
            String phoneNumber = contact.getPhoneNumber();

            String localName = lookupDisplayName(phoneNumber);

            // A contact with no local match keeps its existing name.
            if (!TextUtils.isEmpty(localName)) {
                contact.setName(localName);
                contactStore.updateContact(contact);
            }
        }

        contactStore.close();
    }

    public String lookupDisplayName(String phoneNumber) {
        String [] projection = new String [] {
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        Cursor phoneCursor = null;

        String localName = "";

        try {
            phoneCursor = this.context.getContentResolver().query(contactUri, projection, null, null, null);

            if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    localName = phoneCursor.getString(0);
                }

                // The cursor is not closed if the query or read throws.
                phoneCursor.close();
            }

        } catch (IllegalStateException ie) {
            Log.i("WELTELIO", "ERROR WHILE FETCHING CONTACT LOCAL NAME");
        }

        return localName;

    }


    public void startSync() {
        startContactsSyncService();
        GeneralUtils.updateContactCount(this.context);
        startAutoSyncService();
        scheduleSync();
    }

    private void scheduleSync() {
        GregorianCalendar calendar = new GregorianCalendar();

        // One-shot RTC alarm an hour from now. It will not wake the device, and request code 1
        // with FLAG_UPDATE_CURRENT replaces any pending alarm of the same intent.
        Long alarmTime = calendar.getTimeInMillis() + 3600000L;

        Intent alarmIntent = new Intent(this.context, AutoSyncContactsReceiver.class);
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, alarmTime, PendingIntent.getBroadcast(this.context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void startAutoSyncService() {
        Intent intent = new Intent(this.context, ContactAutoSyncService.class);
        this.context.startService(intent);
    }

    private void startContactsSyncService() {
        Intent contactSyncService = new Intent(this.context, ContactsSyncService.class);
        this.context.startService(contactSyncService);
    }

}
