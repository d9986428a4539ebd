/*
 * Builds the provider operations for one raw contact and adds them to a shared BatchOperation,
 * which later applies them together. A new contact starts with a raw contact insert, and every
 * data row added after it points to that insert by its index in the batch. An existing contact's
 * rows carry its raw contact id instead. The add methods go through insert, which drops rows with
 * no text or photo value, while the update and delete methods queue their operation as given.
 * Every operation this class queues targets a uri marked as coming from a sync adapter.
 */
package com.meltarix.portal.k9ui.sync.contacts.platform;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Queues the provider operations that insert or update one raw contact and its data rows. Rows without a value are
 * not written.
 */
public class ContactOperations {

    private final BatchOperation batchOperation;
    /**
     * Raw contact id of an existing contact; 0 for a new one, whose id only comes into being when
     * the batch runs.
     */
    private final long rawContactId;
    /**
     * Index of the raw contact insert in the batch, for a new contact.
     */
    private final int backReference;
    /**
     * Chooses, in insert, between the back reference and the literal rawContactId.
     */
    private final boolean isNewContact;

    protected ContactOperations(long rawContactId, int backReference, boolean isNewContact, BatchOperation batchOperation) {
        this.rawContactId = rawContactId;
        this.backReference = backReference;
        this.isNewContact = isNewContact;
        this.batchOperation = batchOperation;
    }

    /**
     * Queues the insert of a new raw contact of the account with the given server id as its source id.
     */
    public static ContactOperations createNewContact(Context context, String sourceId, Account account, BatchOperation batchOperation) {
        // The batch size before the raw contact insert is the index that insert will get: with
        // three operations already queued it becomes index 3, and each data row reads the new id
        // from that result. The batch must not be executed between this call and the data inserts,
        // because execute clears the list and the index would then point elsewhere.
        ContactOperations operations = new ContactOperations(0, batchOperation.size(), true, batchOperation);
        operations.insertRawContact(sourceId, account);
        return operations;
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
        // The back reference 0 is never read, because isNewContact is false.
        return new ContactOperations(rawContactId, 0, false, batchOperation);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri, boolean isSyncOperation) {
        return ContentProviderOperation.newDelete(asSyncAdapter(uri, isSyncOperation));
    }

    protected final void insertRawContact(String sourceId, Account account) {
        // Account type and name tie the raw contact to the sync account, and the source id ties it
        // to the server's record.
        batchOperation.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, true))
                .withValue(RawContacts.SOURCE_ID, sourceId)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .build());
    }

    public ContactOperations addName(String firstName, String lastName, String shortName, String salutation, String title) {
        // Only first name, last name and title reach the row, with title stored as the name
        // prefix; shortName and salutation are not written.
        return insert(StructuredName.CONTENT_ITEM_TYPE, nameValues(firstName, lastName, title));
    }

    public ContactOperations addNick(String nickName) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Nickname.NAME, nickName);
        return insert(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, values);
    }

    public ContactOperations addOrganization(String company, String position, int type) {
        // Because no separate title is passed, organizationValues stores position as the job
        // title.
        return insert(Organization.CONTENT_ITEM_TYPE, organizationValues(company, position, null, type));
    }

    public ContactOperations addNote(String note) {
        ContentValues values = new ContentValues();
        values.put(Note.NOTE, note);
        return insert(Note.CONTENT_ITEM_TYPE, values);
    }

    /**
     * Downloads the picture; a picture that can't be loaded is left out.
     */
    public ContactOperations addPhoto(String pictureUrl) {
        // The download runs on the calling thread and blocks until the whole picture is read or
        // fails.
        byte[] photo = download(pictureUrl);
        if (photo != null) {
            ContentValues values = new ContentValues();
            values.put(Photo.PHOTO, photo);
            insert(Photo.CONTENT_ITEM_TYPE, values);
        }
        return this;
    }

    public ContactOperations addBirthday(Date birthday) {
        return insert(Event.CONTENT_ITEM_TYPE, birthdayValues(birthday));
    }

    public ContactOperations addPostal(String street, String city, String country, String postalCode, int type) {
        return insert(StructuredPostal.CONTENT_ITEM_TYPE, postalValues(street, city, country, postalCode, type));
    }

    public ContactOperations addEmail(String email, int type) {
        ContentValues values = new ContentValues();
        values.put(Email.ADDRESS, email);
        values.put(Email.TYPE, type);
        return insert(Email.CONTENT_ITEM_TYPE, values);
    }

    public ContactOperations addPhone(String number, int type) {
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        return insert(Phone.CONTENT_ITEM_TYPE, values);
    }

    public ContactOperations addWebsite(String url, int type) {
        ContentValues values = new ContentValues();
        values.put(Website.URL, url);
        values.put(Website.TYPE, type);
        return insert(Website.CONTENT_ITEM_TYPE, values);
    }

    public ContactOperations addMessenger(String handle, int protocol, int type) {
        ContentValues values = new ContentValues();
        values.put(Im.DATA, handle);
        values.put(Im.PROTOCOL, protocol);
        values.put(Im.TYPE, type);
        return insert(Im.CONTENT_ITEM_TYPE, values);
    }

    /**
     * Unlike the add methods, updates are queued even when every value is empty, so empty values
     * overwrite the stored ones.
     */
    public ContactOperations updateName(Uri uri, String firstName, String lastName, String shortName, String salutation, String title) {
        return update(uri, nameValues(firstName, lastName, title));
    }

    public ContactOperations updateOrganization(Uri uri, String company, String position, int type) {
        return update(uri, organizationValues(company, position, null, type));
    }

    public ContactOperations updateNote(Uri uri, String note) {
        ContentValues values = new ContentValues();
        values.put(Note.NOTE, note);
        return update(uri, values);
    }

    public ContactOperations updateBirthday(Uri uri, Date birthday) {
        return update(uri, birthdayValues(birthday));
    }

    public ContactOperations delete(Uri uri) {
        batchOperation.add(newDeleteCpo(uri, true).build());
        return this;
    }

    protected static ContentValues nameValues(String firstName, String lastName, String prefix) {
        ContentValues values = new ContentValues();
        values.put(StructuredName.GIVEN_NAME, firstName);
        values.put(StructuredName.FAMILY_NAME, lastName);
        // An empty prefix becomes null, so the column holds no empty string.
        values.put(StructuredName.PREFIX, TextUtils.isEmpty(prefix) ? null : prefix);
        return values;
    }

    protected static ContentValues organizationValues(String company, String position, String title, int type) {
        ContentValues values = new ContentValues();
        values.put(Organization.COMPANY, company);
        // With no title, position becomes the title and the job description stays null; with a
        // title, position goes to the job description instead.
        values.put(Organization.JOB_DESCRIPTION, title == null ? null : position);
        // Both callers here pass null as title, so position always ends up as the title.
        values.put(Organization.TITLE, title == null ? position : title);
        values.put(Organization.TYPE, type);
        return values;
    }

    protected static ContentValues postalValues(String street, String city, String country, String postalCode, int type) {
        ContentValues values = new ContentValues();
        values.put(StructuredPostal.STREET, street);
        values.put(StructuredPostal.CITY, city);
        values.put(StructuredPostal.COUNTRY, country);
        values.put(StructuredPostal.POSTCODE, postalCode);
        values.put(StructuredPostal.TYPE, type);
        return values;
    }

    private static ContentValues birthdayValues(Date birthday) {
        ContentValues values = new ContentValues();
        // The date is written as year-month-day with US locale digits. A null date leaves
        // START_DATE null, and since the event type is an Integer, insert then drops the whole
        // row, while updateBirthday still queues it.
        values.put(Event.START_DATE, birthday == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
        values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
        return values;
    }

    /**
     * Queues a data row insert, unless the row holds no value at all.
     */
    protected final ContactOperations insert(String mimeType, ContentValues values) {
        // Rows holding only type columns are dropped: addEmail(null, type) yields a null address
        // and an Integer type, neither counts, and nothing is queued.
        if (isEmpty(values)) {
            return this;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI, true))
                .withValues(values)
                .withValue(Data.MIMETYPE, mimeType);
        // A new contact links through the back reference, since its raw contact id does not exist
        // until the batch is applied.
        if (isNewContact) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, backReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
        }
        batchOperation.add(builder.build());
        return this;
    }

    protected final ContactOperations update(Uri uri, ContentValues values) {
        // There is no emptiness check here, and the uri alone selects the row to change.
        batchOperation.add(ContentProviderOperation.newUpdate(asSyncAdapter(uri, true)).withValues(values).build());
        return this;
    }

    /**
     * Whether no text value is set; type columns alone don't count.
     */
    private static boolean isEmpty(ContentValues values) {
        for (String key : values.keySet()) {
            Object value = values.get(key);
            // A non-empty String counts as a value, and so does any byte array, even an empty one;
            // Integers such as type columns and nulls do not.
            if (value instanceof String ? !TextUtils.isEmpty((String) value) : value instanceof byte[]) {
                return false;
            }
        }
        return true;
    }

    private static Uri asSyncAdapter(Uri uri, boolean isSyncOperation) {
        // Adds the CALLER_IS_SYNCADAPTER query parameter set to true; when isSyncOperation is
        // false the uri is returned unchanged.
        return isSyncOperation ? uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build() : uri;
    }

    private byte[] download(String pictureUrl) {
        // Try-with-resources closes the stream on success and failure alike. Any IO or runtime
        // error, such as a malformed or null url, returns null, which addPhoto treats as no
        // picture.
        try (InputStream in = new URL(pictureUrl).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KiB chunks until read returns -1, so the whole picture is held in memory.
            for (int read; (read = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Can't load contact picture %s", pictureUrl);
            return null;
        }
    }
}
