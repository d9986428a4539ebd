/*
 * Holds one address-book contact. Identity, display name, photo URI, star flag and contact count
 * are read from a contacts-table row in the constructor. Phone numbers and emails are added
 * afterwards, one data row per update call. Both are kept in sets, so entries that become
 * identical after normalisation collapse into one. The getters return fresh lists in set iteration
 * order.
 */
package com.meltarix.portal.mobilemessenger.gateway.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.gateway.AddressBookContact;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AndroidAddressBookContact implements AddressBookContact {

    private final String id;
    private final String name;
    private final String image;
    private final boolean starred;
    private final int timesContacted;
    private final Set<String> numbers;
    private final Set<String> emails;

    public AndroidAddressBookContact(final ContentResolver contentResolver, final Cursor cursor) {
        id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        // Photo lookup runs its own resolver queries while the contacts cursor stays on the
        // current row.
        image = queryImageUri(contentResolver, cursor);
        // STARRED is stored as an integer, and only the value 1 counts as starred.
        starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) == 1;
        timesContacted = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
        numbers = new HashSet<>();
        emails = new HashSet<>();
    }

    /**
     * A null PHOTO_ID is treated as 0, which means there is no photo row. With a photo id, the
     * contact lookup URI of that data row is used. If that gives nothing, or there is no photo id,
     * PHOTO_THUMBNAIL_URI is used, and if neither yields a value the result is null. Any exception
     * is reported to analytics, and the value found so far, possibly null, is returned.
     */
    private String queryImageUri(final ContentResolver contentResolver, final Cursor cursor) {
        String imageUri = null;
        final int columnIndexPhotoId = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
        final long photoId;
        if (cursor.isNull(columnIndexPhotoId)) {
            photoId = 0L;
        } else {
            photoId = cursor.getLong(columnIndexPhotoId);
        }
        try {
            // the photo id lookup is tried first, the thumbnail uri is the fallback
            if (photoId != 0L) {
                final Uri dataUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                final Uri contactLookupUri = ContactsContract.Data.getContactLookupUri(contentResolver, dataUri);
                if (contactLookupUri != null) {
                    imageUri = contactLookupUri.toString();
                }
            }
            if (imageUri == null) {
                final String localUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                if (localUri != null) {
                    imageUri = localUri;
                }
            }
        } catch (Exception e) {
            AnalyticsTrackerInstance.trackException(e);
        }
        return imageUri;
    }

    /**
     * Empty numbers, non-mobile numbers and numbers that fail sanitising are dropped. Accepted
     * numbers are stored in E.164, so under country DE "0151 2345678" and "+49 151 2345678" both
     * become "+491512345678" and are kept once.
     */
    public void updatePhone(final Cursor cursor, final Context context, final String userCountryCode) {
        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (!TextUtils.isEmpty(number) && ContactUtilities.isMobilePhoneNumber(context, number, userCountryCode)) {
            number = ContactUtilities.sanitizePhone(number, context, userCountryCode);
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
    }

    public void updateEMail(final Cursor cursor) {
        final String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
        if (!TextUtils.isEmpty(email)) {
            emails.add(sanitizeEmail(email));
        }
    }

    protected String sanitizeEmail(final String email) {
        return email.toLowerCase();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public boolean isStarred() {
        return starred;
    }

    @Override
    public int getTimesContacted() {
        return timesContacted;
    }

    @Override
    public List<String> getNumbers() {
        // Returns a new list on each call, so changing it leaves the stored set untouched.
        return new ArrayList<>(numbers);
    }

    @Override
    public List<String> getEmails() {
        return new ArrayList<>(emails);
    }

}
