/*
 * Queues contacts-provider inserts and updates for one raw contact into a shared BatchOperation,
 * filling ContentValues from vCard fields. A new contact starts with createNewContact, which
 * queues the raw contact row before any data rows; an existing contact is addressed by its id
 * through updateExistingContact. The add methods insert data rows by MIME type, and the update
 * methods rewrite the data row at a given URI.
 */
package com.meltarix.davsync.syncservice.legacy.platform;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

/**
 * Contact operations with the values of a vCard: the name prefix as salutation, a title beside the position, and
 * preferred entries marked primary.
 */
public final class ContactOperations extends com.meltarix.portal.k9ui.sync.contacts.platform.ContactOperations {

    /**
     * Private, so instances come only from the two factories, which set the id, back-reference and
     * new-contact flag together.
     */
    private ContactOperations(long rawContactId, int backReference, boolean isNewContact, BatchOperation batchOperation) {
        super(rawContactId, backReference, isNewContact, batchOperation);
    }

    public static ContactOperations createNewContact(Context context, String sourceId, Account account, BatchOperation batchOperation) {
        // The batch size is read before insertRawContact queues its operation, so it is that
        // operation's index and becomes the back-reference; with three operations already queued,
        // the new raw contact is operation 3.
        ContactOperations operations = new ContactOperations(0, batchOperation.size(), true, batchOperation);
        operations.insertRawContact(sourceId, account);
        return operations;
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batchOperation) {
        // The raw contact id is already known, so the back-reference is left at zero.
        return new ContactOperations(rawContactId, 0, false, batchOperation);
    }

    public void addName(String firstName, String lastName, String salutation) {
        insert(StructuredName.CONTENT_ITEM_TYPE, nameValues(firstName, lastName, salutation));
    }

    public void addOrganization(String company, String position, String title, int type) {
        insert(Organization.CONTENT_ITEM_TYPE, organizationValues(company, position, title, type));
    }

    public void addPostal(String street, String city, String country, String postalCode, int type, boolean preferred) {
        // Postal, email and phone rows all pass through primary, so each carries IS_PRIMARY 1 when
        // preferred and 0 otherwise.
        insert(StructuredPostal.CONTENT_ITEM_TYPE, primary(postalValues(street, city, country, postalCode, type), preferred));
    }

    public void addEmail(String email, int type, boolean preferred) {
        ContentValues values = new ContentValues();
        values.put(Email.ADDRESS, email);
        values.put(Email.TYPE, type);
        insert(Email.CONTENT_ITEM_TYPE, primary(values, preferred));
    }

    public void addPhone(String number, int type, boolean preferred) {
        ContentValues values = new ContentValues();
        values.put(Phone.NUMBER, number);
        values.put(Phone.TYPE, type);
        insert(Phone.CONTENT_ITEM_TYPE, primary(values, preferred));
    }

    public void updateName(Uri uri, String firstName, String lastName, String salutation) {
        // Writes only the columns put into the values to the existing data row at the URI; other
        // columns of that row keep their contents.
        update(uri, nameValues(firstName, lastName, salutation));
    }

    public void updateNick(Uri uri, String nickName) {
        ContentValues values = new ContentValues();
        values.put(Nickname.NAME, nickName);
        // Only the nickname text is set; the row's other nickname columns are left as they are.
        update(uri, values);
    }

    public void updateOrganization(Uri uri, String company, String position, String title, int type) {
        update(uri, organizationValues(company, position, title, type));
    }

    private static ContentValues primary(ContentValues values, boolean preferred) {
        // Changes the given values in place and returns the same object, so a freshly built
        // ContentValues can be wrapped inline.
        values.put(Data.IS_PRIMARY, preferred ? 1 : 0);
        return values;
    }
}
