/*
 * Applies a server address-book change set to Android's contacts provider for one account.
 * syncContacts walks the change sets and finds each contact's raw contact by account and server id
 * through lookupRawContact. It then chooses delete, update or insert, and every resulting provider
 * operation is queued on one shared BatchOperation, which is run once it holds 50 or more and
 * again at the end. Inserts write every field of the Contact through ContactOperations. Updates
 * read the existing data rows, update single-valued rows in place, and delete photo and
 * multi-valued rows before re-adding them from the Contact.
 */
package com.meltarix.davsync.syncservice.legacy.platform;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.meltarix.davsync.syncservice.legacy.AddressbookChangeSet;
import com.meltarix.davsync.syncservice.legacy.ChangeSet;
import com.meltarix.davsync.syncservice.legacy.data.Address;
import com.meltarix.davsync.syncservice.legacy.data.Contact;
import com.meltarix.davsync.syncservice.legacy.data.Email;
import com.meltarix.davsync.syncservice.legacy.data.Messenger;
import com.meltarix.davsync.syncservice.legacy.data.Phone;
import com.meltarix.davsync.syncservice.legacy.data.Url;

import timber.log.Timber;

/**
 * This class provides methods for updating the contacts on the Android device.
 */
public class ContactManager {

    /**
     * Synchronize raw contacts
     *
     * @param context         The context used to access the resolver
     * @param account         The owning account
     * @param contactsChanges The contact changes to apply
     */
    public static void syncContacts(Context context, Account account, AddressbookChangeSet contactsChanges) {
        // Only a SecurityException is caught, which the log treats as missing contacts permission.
        // It ends the whole run after logging, and operations queued but not yet run are dropped
        // with the local batch.
        try {
            // A null change set is logged and ignored, so no query or write happens.
            if (contactsChanges == null) {
                Timber.d("In SyncContacts - null contacts, returning");
                return;
            }
            ContentResolver resolver = context.getContentResolver();
            BatchOperation batchOperation = new BatchOperation(resolver);
            for (ChangeSet<Contact> changeSet : contactsChanges) {
                // No-op change sets are skipped before the lookup, so they cost no provider query.
                if (changeSet.isNoOp()) {
                    continue;
                }
                String serverId = changeSet.id();
                // Zero means no raw contact in this account has this server id as its source id,
                // and that value drives the branch chosen below.
                long rawContactId = ContactManager.lookupRawContact(resolver, account, serverId);
                // A delete for a contact that is not on the device is simply dropped.
                if (changeSet.isDelete()) {
                    if (rawContactId != 0) {// if those deleted are on this mobile too then delete
                        ContactManager.deleteContact(context, rawContactId, batchOperation);
                    }

                } else if (rawContactId != 0) {// if assigned id/rawContactId exists i.e. it's an update to an existing contact
                    ContactManager.updateContact(context, resolver, changeSet, rawContactId, batchOperation);
                } else { // else id does not exist i.e. it's a new contact from the server
                    ContactManager.addContact(context, account, changeSet, batchOperation);
                }
                // Execute the batch in chunks of 50 operations
                if (batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }
            // Runs whatever remains, including a tail of fewer than 50 operations.
            batchOperation.execute();
        } catch (SecurityException se) {
            Timber.e(se, "No permission to access contacts");
        }
    }

    /**
     * Queues a new raw contact tied to the server id and account, then its data rows. Salutation
     * defaults to an empty string rather than null. Note, photo and birthday are added only when
     * present, while name, nickname and organization are passed even when their values are null.
     */
    private static void addContact(Context context, Account account, ChangeSet<Contact> changeSet, BatchOperation batchOperation) {
        //Create our RawContact
        ContactOperations contactOp = ContactOperations.createNewContact(context, changeSet.id(), account, batchOperation);
        String salutation = "";
        if (changeSet.rawData().getSalutation() != null) {
            salutation = changeSet.rawData().getSalutation();
        }
        contactOp.addName(changeSet.rawData().getFirstName(), changeSet.rawData().getName(), salutation);
        contactOp.addNick(changeSet.rawData().getShortName());
        contactOp.addOrganization(changeSet.rawData().getCompany(), changeSet.rawData().getPosition(), changeSet.rawData().getTitle(), CommonDataKinds.Organization.TYPE_WORK);
        if (changeSet.rawData().getComment() != null) {
            contactOp.addNote(changeSet.rawData().getComment());
        }
        if (changeSet.rawData().getPicture() != null) {
            contactOp.addPhoto(changeSet.rawData().getPicture());
        }
        if (changeSet.rawData().getBirthday() != null) {
            contactOp.addBirthday(changeSet.rawData().getBirthday());
        }
        addAllPhones(contactOp, changeSet.rawData());
        addAllVoips(contactOp, changeSet.rawData());
        addAllEmails(contactOp, changeSet.rawData());
        addAllUrls(contactOp, changeSet.rawData());
        addAllMessengers(contactOp, changeSet.rawData());
        addAllLocations(contactOp, changeSet.rawData());
    }

    /**
     * Queues one postal row per vCard address, with street, city, country, postal code, mapped
     * type and preferred flag. An empty address list adds nothing.
     */
    private static void addAllLocations(ContactOperations contactOp, Contact contact) {
        if (contact.getAddresses() != null) {
            for (Address address : contact.getAddresses().getAddresses()) {
                String street = address.getStreet();
                String city = address.getCity();
                String country = address.getCountry();
                String postalCode = address.getPostalCode();
                int type = address.getType();
                boolean preferred = address.isPreferred();
                contactOp.addPostal(street, city, country, postalCode, type, preferred);
            }
        }
    }

    /**
     * Queues one email row per vCard email, in vCard order, with the mapped Android type and
     * preferred flag.
     */
    private static void addAllEmails(ContactOperations contactOp, Contact contact) {
        if (contact.getEmails() != null) {
            for (Email email : contact.getEmails().getEmail()) {
                String address = email.getValue();
                int type = email.getType();
                boolean preferred = email.isPreferred();
                contactOp.addEmail(address, type, preferred);
            }
        }
    }

    private static void addAllVoips(ContactOperations contactOp, Contact contact) {
        if (contact.getVoips() != null) {
            for (Phone voip : contact.getVoips().getPhone()) {
                String number = voip.getValue();
                int type = CommonDataKinds.Phone.TYPE_OTHER;
                boolean preferred = voip.isPreferred();
                contactOp.addPhone(number, type, preferred);
            }
        }
    }

    /**
     * Queues one phone row per vCard telephone, using Phone.getType to map fax, cell and plain
     * types to Android constants.
     */
    private static void addAllPhones(ContactOperations contactOp, Contact contact) {
        if (contact.getPhones() != null) {
            for (Phone phone : contact.getPhones().getPhone()) {
                String number = phone.getValue();
                int type = phone.getType();
                boolean preferred = phone.isPreferred();
                contactOp.addPhone(number, type, preferred);
            }
        }
    }

    /**
     * Every URL is stored as a website row of TYPE_OTHER, and URL type parameters are not read.
     */
    private static void addAllUrls(ContactOperations contactOp, Contact contact) {
        if (contact.getUrls() != null) {
            for (Url url : contact.getUrls().getUrls()) {
                String uri = url.getValue();
                int type = CommonDataKinds.Website.TYPE_OTHER;
                contactOp.addWebsite(uri, type);
            }
        }
    }

    /**
     * Queues one IM row per IMPP property. The protocol comes from the scheme and label and is -1
     * for unknown schemes, and the IM type is always TYPE_OTHER.
     */
    protected static void addAllMessengers(ContactOperations contactOp, Contact contact) {
        if (contact.getMessengers() != null) {
            for (Messenger messenger : contact.getMessengers().getMessengers()) {
                String messengerHandle = messenger.getMessenger();
                int protocol = messenger.getProtocol();
                int messengerType = CommonDataKinds.Im.TYPE_OTHER;
                contactOp.addMessenger(messengerHandle, protocol, messengerType);
            }
        }
    }

    /**
     * Reconciles an existing raw contact with the server copy in one pass over its data rows.
     * Name, nickname, organization, note and birthday rows are updated in place and marked as
     * seen, while photo, phone, website, IM, postal and email rows are queued for deletion. After
     * the pass, unseen single-valued kinds are added, then the photo and all multi-valued sections
     * are re-added from the Contact.
     */
    private static void updateContact(Context context, ContentResolver resolver, ChangeSet<Contact> changeSet, long rawContactId, BatchOperation batchOperation) {
        // Reads every data row of this raw contact, with its id, MIME type and the first three
        // data columns (see DataQuery).
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[]{String.valueOf(rawContactId)}, null);
        ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, batchOperation);
        // These flags record which single-valued kinds already had a row, so the add step after
        // the loop does not create a second row beside one just updated.
        boolean hasFirstName = false;
        boolean hasNick = false;
        boolean hasOrganization = false;
        boolean hasComment = false;
        boolean hasBirthday = false;
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String mimeType = c.getString(1);
                // Each row is addressed by its own data URI, so an update or delete touches only
                // that row.
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                if (mimeType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    String salutation = "";
                    if (changeSet.rawData().getSalutation() != null) {
                        salutation = changeSet.rawData().getSalutation();
                    }
                    contactOp.updateName(uri, changeSet.rawData().getFirstName(), changeSet.rawData().getName(), salutation);
                    hasFirstName = true;
                } else if (CommonDataKinds.Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contactOp.updateNick(uri, changeSet.rawData().getShortName());
                    hasNick = true;
                } else if (mimeType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    contactOp.updateOrganization(uri, changeSet.rawData().getCompany(), changeSet.rawData().getPosition(), changeSet.rawData().getTitle(), CommonDataKinds.Organization.TYPE_WORK);
                    hasOrganization = true;
                } else if (mimeType.equals(CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    contactOp.updateNote(uri, changeSet.rawData().getComment());
                    hasComment = true;
                } else if (mimeType.equals(CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
                    // Only the birthday Event row (type in DATA2, index 3) is updated.
                    if (c.getInt(3) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                        // Other event types, such as anniversaries, are left untouched and leave
                        // hasBirthday false.
                        contactOp.updateBirthday(uri, changeSet.rawData().getBirthday());
                        hasBirthday = true;
                    }
                } else if (mimeType.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // Photo rows are always deleted. The current photo, if any, is re-added after
                    // the loop, so a photo removed on the server disappears from the device.
                    contactOp.delete(uri);
                } else if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) ||
                        mimeType.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE) ||
                        mimeType.equals(CommonDataKinds.Im.CONTENT_ITEM_TYPE) ||
                        mimeType.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) ||
                        mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    // multi-valued rows are removed here and re-added from the contact data below
                    contactOp.delete(uri);
                }
            }
            // A name row is added only when a given name exists. A contact with only a family name
            // and no existing name row therefore gets no name row.
            if ((changeSet.rawData().getFirstName() != null) && !hasFirstName) {
                String salutation = "";
                if (changeSet.rawData().getSalutation() != null) {
                    salutation = changeSet.rawData().getSalutation();
                }
                contactOp.addName(changeSet.rawData().getFirstName(), changeSet.rawData().getName(), salutation);
            }
            // Nickname and organization rows are added whenever they are missing, even when the
            // values are null, just as addContact does.
            if (!hasNick) {
                contactOp.addNick(changeSet.rawData().getShortName());
            }
            if (!hasOrganization) {
                contactOp.addOrganization(changeSet.rawData().getCompany(), changeSet.rawData().getPosition(), changeSet.rawData().getTitle(), CommonDataKinds.Organization.TYPE_WORK);
            }
            // Unlike the nickname, note and birthday are added only when the server has a value.
            if ((changeSet.rawData().getComment() != null) && !hasComment) {
                contactOp.addNote(changeSet.rawData().getComment());
            }
            if ((changeSet.rawData().getBirthday() != null) && !hasBirthday) {
                contactOp.addBirthday(changeSet.rawData().getBirthday());
            }
            //Now as we removed'em all we add unprocessed.
            if (changeSet.rawData().getPicture() != null) {
                contactOp.addPhoto(changeSet.rawData().getPicture());
            }
            // Every existing row of these kinds was queued for deletion in the loop, so each
            // section is re-added in full from the vCard.
            addAllPhones(contactOp, changeSet.rawData());
            addAllVoips(contactOp, changeSet.rawData());
            addAllEmails(contactOp, changeSet.rawData());
            addAllUrls(contactOp, changeSet.rawData());
            addAllMessengers(contactOp, changeSet.rawData());
            addAllLocations(contactOp, changeSet.rawData());
        } catch (Exception e) {
            Timber.e(e, "Error while updating contacts");
        } finally {
            // Closes the cursor whichever way the method exits.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Request the deletion of the contact with the specified rawContactId.
     *
     * @param context       The context used to access the resolver
     * @param rawContactId  The {@code RawContact._Id} value
     * @param batchOperation Allow us to batch together several operations
     */
    public static void deleteContact(Context context, long rawContactId,
                                     BatchOperation batchOperation) {
        // This only queues the delete; the raw contact is removed when syncContacts runs the
        // batch.
        batchOperation.add(ContactOperations.newDeleteCpo(ContentUris.withAppendedId(
                RawContacts.CONTENT_URI, rawContactId), true).build());
    }

    /**
     * Returns the RawContact id for a sourceId, or zero if sourceId does not
     * exist in the current account.
     *
     */
    public static long lookupRawContact(ContentResolver resolver, Account account, String serverId) {
        // Stays 0 when the cursor is null or empty, and callers read 0 as "not on this device".
        long rawContactId = 0;
        Cursor c = resolver.query(RawContacts.CONTENT_URI, UserIdQuery.PROJECTION,
                UserIdQuery.SELECTION,
                new String[]{account.type, account.name, serverId},
                null);
        try {
            // Only the first row is read. No sort order is given, so if several raw contacts in
            // this account share the server id, the one returned depends on the provider's row
            // order.
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(UserIdQuery.COLUMN_RAW_CONTACT_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactId;
    }

    /**
     * updateContact reads these columns by index: 0 is the row id, 1 the MIME type, and 3 is
     * DATA2, which holds the event type for Event rows.
     */
    private interface DataQuery {
        String SELECTION = Data.RAW_CONTACT_ID + "=?";
        String[] PROJECTION = {
                Data._ID,
                Data.MIMETYPE,
                Data.DATA1,
                Data.DATA2,
                Data.DATA3
        };
    }

    /**
     * Matches raw contacts on account type, account name and SOURCE_ID compared against the server
     * id, and lookupRawContact fills the three placeholders in that order.
     */
    private interface UserIdQuery {
        String SELECTION = RawContacts.ACCOUNT_TYPE + "=? and " +
                RawContacts.ACCOUNT_NAME + "=? AND " +
                RawContacts.SOURCE_ID + "=?";
        String[] PROJECTION = {
                RawContacts._ID
        };
        int COLUMN_RAW_CONTACT_ID = 0;
    }
}
