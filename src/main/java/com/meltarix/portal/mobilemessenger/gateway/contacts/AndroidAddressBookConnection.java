/*
 * Reads the device address book into AddressBookContact objects through three content-resolver
 * queries. queryContacts first builds a map from contact id to contact using the contacts table.
 * attachEmails and attachPhoneNumbers then walk the email and phone data tables and add each row
 * to the contact whose id it carries, so the map must exist before either of them runs. Data rows
 * whose contact id is not in the map are skipped. Phone rows also need the context and the user's
 * country code, which decide which numbers count as mobile and how they are normalised.
 */
package com.meltarix.portal.mobilemessenger.gateway.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.gateway.AddressBookConnection;
import com.meltarix.portal.mobilemessenger.gateway.AddressBookContact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Address Book connection that reads the phone's address book.
 */
public class AndroidAddressBookConnection implements AddressBookConnection {
     private static final String LOGTAG = AndroidAddressBookConnection.class.getSimpleName();

    /**
     * Only these columns are fetched. AndroidAddressBookContact finds each column by name, so the
     * index comments record the order but no code reads by index.
     */
    public static final String[] CONTACTS_PROJECTION = new String[]{
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Contacts.DISPLAY_NAME, // 1
            ContactsContract.Contacts.PHOTO_ID, // 2
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, // 3
            ContactsContract.Contacts.STARRED, // 4
            ContactsContract.Contacts.TIMES_CONTACTED,// 5
    };

    public static final String[] EMAILS_PROJECTION  = new String[]{
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID,      // 0
                    ContactsContract.CommonDataKinds.Email.ADDRESS          // 1
            };

    public static final String[] PHONES_PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,      // 0
                    ContactsContract.CommonDataKinds.Phone.NUMBER           // 1
            };

    private final ContentResolver contentResolver;
    /**
     * Kept because phone normalisation in ContactUtilities falls back to the device
     * configuration's country when no country code is given.
     */
    private final Context context;

    public AndroidAddressBookConnection(final Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * The result follows HashMap iteration, so its order is unspecified. An empty address book or
     * a null contacts cursor gives an empty list.
     */
    @Override
    public List<AddressBookContact> getFullAddressBook(final String userCountryCode) {
        long time;
        time = System.currentTimeMillis();

        final Map<String, AndroidAddressBookContact> contacts = queryContacts();

        time = System.currentTimeMillis() - time;

        time = System.currentTimeMillis();

        attachEmails(contacts);

        time = System.currentTimeMillis() - time;

        time = System.currentTimeMillis();

        attachPhoneNumbers(contacts, userCountryCode);

        time = System.currentTimeMillis() - time;

        final List<AddressBookContact> contactList = new ArrayList<>();

        contactList.addAll(contacts.values());


        return contactList;
    }

    private Map<String, AndroidAddressBookContact> queryContacts() {
        final Map<String, AndroidAddressBookContact> addressMap = new HashMap<>();
        final Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final AndroidAddressBookContact contact = new AndroidAddressBookContact(contentResolver, cursor);
                    // A repeated id replaces the earlier contact in the map.
                    addressMap.put(contact.getId(), contact);
                }
            } finally {
                cursor.close();
            }
        }
        return addressMap;
    }

    private void attachEmails(final Map<String, AndroidAddressBookContact> contacts) {
        final Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, EMAILS_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String contactId = getContactId(cursor);
                    // Rows whose id is absent from the map are ignored. When the contacts cursor
                    // was null the map is empty, so every row is ignored.
                    final AndroidAddressBookContact contact = contacts.get(contactId);
                    if (contact != null) {
                        contact.updateEMail(cursor);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Each phone row is checked and normalised on its own, so a contact can end up with fewer
     * numbers than it has rows.
     */
    private void attachPhoneNumbers(final Map<String, AndroidAddressBookContact> contacts, final String userCountryCode) {
        final Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String contactId = getContactId(cursor);
                    final AndroidAddressBookContact contact = contacts.get(contactId);
                    if (contact != null) {
                        contact.updatePhone(cursor, context, userCountryCode);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The email and phone projections both include the CONTACT_ID column under the same name, so
     * this one helper serves both cursors.
     */
    private static String getContactId(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
    }

}
