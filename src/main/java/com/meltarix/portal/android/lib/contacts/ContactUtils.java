package com.meltarix.portal.android.lib.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.util.Io;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to get data from the contacts.
 */
public class ContactUtils {

    /**
     * ContactID if no contact exist.
     */
    public static final long NO_CONTACT_ID = -1;

    private static final Map<String, Integer> specialContactPictureMap;

    static {
        Map<String, Integer> map = new HashMap<>();
        map.put("gmx@lotto24.de", R.drawable.ic_notification_lotto);
        map.put("web.de@lotto24.de", R.drawable.ic_notification_lotto);
        specialContactPictureMap = Collections.unmodifiableMap(map);
    }

    private ContactUtils() {

    }

    /**
     * Returns the contact id for an email address.
     *
     * @param context The current context.
     * @param emailAddress The email address to get the contact id for.
     *
     * @return The contact id for the email address, or NO_CONTACT_ID if none was found.
     */
    private static long getContactIdByEmailAddress(final Context context, final String emailAddress) {

        final String[] projection = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID };
        final String selection = ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?";
        final String[] selectionArgs = new String[] { emailAddress };

        long contactId = NO_CONTACT_ID;

        final ContentResolver resolver = context.getContentResolver();
        // Exact match on the address column. If several contacts share the address, only the first
        // row's contact id is used.
        final Cursor contactCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, selection, selectionArgs, null);
        if (contactCursor != null) {
            if (contactCursor.moveToFirst()) {
                contactId = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            }
            // The cursor is closed whether or not a row was found.
            contactCursor.close();
        }

        return contactId;
    }

    /**
     * Get the photo of the contact with an email address.
     *
     * @param context the current context.
     * @param emailAddress Email address of the contact
     * @return Photo of the contact, or null if there is none or READ_CONTACTS is not granted.
     */
    public static Bitmap getContactPhotoByEmailAddress(final Context context, final String emailAddress) {

        Bitmap photo = null;

        // Keys in the special map are lower-case, so the lookup lowercases the address. These
        // addresses get a bundled drawable even without READ_CONTACTS. emailAddress must not be
        // null.
        if (specialContactPictureMap.containsKey(emailAddress.toLowerCase())) {
            photo = BitmapFactory.decodeResource(context.getResources(),
                    specialContactPictureMap.get(emailAddress.toLowerCase()));
        } else {
            // Without READ_CONTACTS the contacts provider is never queried and the result is null.
            int state = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
            if (state == PackageManager.PERMISSION_GRANTED) {
                long contactId = getContactIdByEmailAddress(context, emailAddress);
                InputStream contactPhotoInput = null;

                if (contactId != NO_CONTACT_ID) {
                    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    contactPhotoInput = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactPhotoUri);
                }

                if (contactPhotoInput != null) {
                    // decodeStream can still return null for undecodable data. The stream is
                    // closed either way.
                    photo = BitmapFactory.decodeStream(contactPhotoInput);
                    Io.closeQuietly(contactPhotoInput);
                }
            }
        }
        return photo;
    }
}
