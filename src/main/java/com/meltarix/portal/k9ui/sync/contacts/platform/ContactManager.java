/*
 * Writes contacts from the Coms service into the Android Contacts Provider for one account.
 * syncContacts looks up each contact's raw contact by account type and source id, using the
 * contact's URI as the key. A found contact goes through updateContact and a missing one through
 * addContact. Both queue their writes through ContactOperations into one shared BatchOperation,
 * which is executed whenever it holds 50 or more operations and once more at the end. On update,
 * name, organization, note and birthday rows are changed in place. Photo, phone, email, website,
 * IM and postal rows are deleted and re-added by the same addAll helpers used for new contacts.
 * PRIVATE and BUSINESS classifiers map to home and work types, and anything else maps to an
 * "other" type.
 */
package com.meltarix.portal.k9ui.sync.contacts.platform;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.meltarix.portal.coms.rest.data.Address;
import com.meltarix.portal.coms.rest.data.BaseCEP;
import com.meltarix.portal.coms.rest.data.Contact;
import com.meltarix.portal.coms.rest.data.Contacts;
import com.meltarix.portal.coms.rest.data.Email;
import com.meltarix.portal.coms.rest.data.Messenger;
import com.meltarix.portal.coms.rest.data.Phone;
import com.meltarix.portal.coms.rest.data.Url;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Class for managing contacts sync related operations
 *
 */
public class ContactManager {

    /**
     * Compared with Classifier.name(); a null classifier or any other name keeps the default
     * "other" type chosen by each helper.
     */
    private static final String NAME_BUSINESS = "BUSINESS";
    private static final String NAME_PRIVATE = "PRIVATE";

    /**
     * Matched exactly, case-sensitive, against Messenger.getMessenger() in addAllMessengers to
     * pick an Im protocol constant.
     */
    private static final String IM_AOL = "AOL";
    private static final String IM_1UND1 = "1&1MM";
    private static final String IM_WEBDEMM = "WEBDEMM";
    private static final String IM_GMXMM = "GMXMM";
    protected static final String IM_GTALK = "GTALK";
    private static final String IM_YAHOO = "YAHOO";
    private static final String IM_JABBER = "JABBER";
    private static final String IM_SKYPE = "SKYPE";
    private static final String IM_ICQ = "ICQ";
    private static final String IM_WINDOWSLIVE = "WLIVE";

    /**
     * Synchronize a Contacts to the platform Contacts Provider.
     */
    public static void syncContacts(Context context, Account account, Contacts contacts) {
        try {
            // A null batch ends the sync before the content resolver is touched, so nothing is
            // written.
            if (contacts == null) {
                Timber.d("In SyncContacts - null contacts, returning");
                return;
            }

            final ContentResolver contentResolver = context.getContentResolver();

            final BatchOperation batchOperation = new BatchOperation(contentResolver);

            for (Contact contact : contacts.getContact()) {

                // The contact's URI is the key that links a server contact to its local raw
                // contact.
                final String contactId = contact.getUri();

                // One query per contact. The match uses account type, not account name, so raw
                // contacts of any account of the same type can match.
                long rawContactId = lookupRawContact(contentResolver, account, contactId);
                if (rawContactId != 0) {
                    updateContact(context, contentResolver, contact, rawContactId, batchOperation);
                } else {
                    addContact(context, account, contact, batchOperation);
                }

                // Execute the pending operations in batches of 50
                if (batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }
            // Flushes whatever is left, including batches under 50 and the whole batch when fewer
            // than 50 operations were ever queued.
            batchOperation.execute();
        } catch (SecurityException e) {
            // A missing contacts permission is logged and swallowed. Batches already executed
            // before the exception stay applied, and the caller gets no signal of the failure.
            Timber.e(e, "No permission to access contacts");
        }
    }

    /**
     * Returns a {@link HashSet} of all contact source ids for contacts which belong to the type of the specified account.
     */
    public static Set<String> getAllContactSourceIds(ContentResolver contentResolver, Account account) {
        // Every raw contact of the account type is included, regardless of account name. Rows
        // whose SOURCE_ID is null add a null entry to the set.
        final HashSet<String> ids = new HashSet<String>();
        try {
            final Cursor c = contentResolver.query(RawContacts.CONTENT_URI, new String[]{RawContacts.SOURCE_ID}, RawContacts.ACCOUNT_TYPE + "=?", new String[]{account.type}, null);
            // A null cursor or a SecurityException both leave the set empty, so callers cannot
            // tell "no contacts" from "query failed".
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        ids.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
            }
        } catch (SecurityException e) {
            Timber.e(e, "No permission to access contacts");
        }
        return ids;
    }

    /**
     * Take a Contact object and create a new contact in the platform contacts.
     *
     * @param context
     *         the context
     * @param account
     *         the account the contact belongs to
     * @param contact
     *         the Coms contact
     *
     */
    private static void addContact(Context context, Account account, Contact contact, BatchOperation batchOperation) {

        // The same getUri value that syncContacts passes to lookupRawContact is handed to
        // createNewContact.
        final ContactOperations contactOp = ContactOperations.createNewContact(context, contact.getUri(), account, batchOperation);

        // A missing salutation is sent as the UNKNOWN constant's string, so addName never receives
        // a null salutation.
        String salutation = Contact.Salutation.UNKNOWN.toString();
        if (contact.getSalutation() != null) {
            salutation = contact.getSalutation().toString();
        }

        // Unlike updateContact, a name row is added here even when the first name is null.
        contactOp.addName(contact.getFirstName(), contact.getName(), contact.getShortName(), salutation, contact.getTitle());

        // Both company and position are required, so a contact with only a company gets no
        // organization row.
        if (contact.getCompany() != null && contact.getPosition() != null) {
            contactOp.addOrganization(contact.getCompany(), contact.getPosition(), Organization.TYPE_WORK);
        }

        if (contact.getComment() != null) {
            contactOp.addNote(contact.getComment());
        }

        if (contact.getPicture() != null) {
            contactOp.addPhoto(contact.getPicture());
        }

        if (contact.getBirthday() != null) {
            contactOp.addBirthday(contact.getBirthday());
        }

        // Phone-type rows are queued in this order: phones, mobiles, faxes, VoIPs, then emails,
        // URLs, messengers and addresses.
        addAllPhones(contactOp, contact);
        addAllMobilePhones(contactOp, contact);
        addAllFaxes(contactOp, contact);
        addAllVoips(contactOp, contact);
        addAllEmails(contactOp, contact);
        addAllUrls(contactOp, contact);
        addAllMessengers(contactOp, contact);
        addAllLocations(contactOp, contact);
    }

    private static void addAllLocations(ContactOperations contactOp, Contact contact) {
        if (contact.getAddresses() != null) {
            for (Address location : contact.getAddresses().getAddress()) {

                final String street = location.getStreet();
                final String locality = location.getCity();
                final String country = location.getCountry();
                final String postalCode = location.getPostalCode();

                // PRIVATE gives TYPE_HOME and BUSINESS gives TYPE_WORK. The two checks are
                // exclusive because name() has one value. Any other or null classifier stays
                // TYPE_OTHER.
                int adrType = StructuredPostal.TYPE_OTHER;
                BaseCEP.Classifier classifier = location.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    adrType = StructuredPostal.TYPE_HOME;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    adrType = StructuredPostal.TYPE_WORK;
                }

                contactOp.addPostal(street, locality, country, postalCode, adrType);
            }
        }
    }

    private static void addAllEmails(ContactOperations contactOp, Contact contact) {
        if (contact.getEmails() != null) {
            // Each email gets its own row; duplicates in the server list produce duplicate rows.
            for (Email email : contact.getEmails().getEmail()) {

                final String emailValue = email.getValue();

                int eType = CommonDataKinds.Email.TYPE_OTHER;
                BaseCEP.Classifier classifier = email.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    eType = CommonDataKinds.Email.TYPE_HOME;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    eType = CommonDataKinds.Email.TYPE_WORK;
                }

                contactOp.addEmail(emailValue, eType);
            }
        }
    }

    private static void addAllVoips(ContactOperations contactOp, Contact contact) {
        if (contact.getVoips() != null) {
            for (Phone phone : contact.getVoips().getPhone()) {

                final String phoneValue = phone.getValue();

                // The classifier is not read for VoIP numbers, so they are stored like
                // unclassified plain phones and cannot be told apart from them afterwards.
                int pType = CommonDataKinds.Phone.TYPE_OTHER;
                contactOp.addPhone(phoneValue, pType);
            }
        }
    }

    private static void addAllFaxes(ContactOperations contactOp, Contact contact) {
        if (contact.getFaximiles() != null) {
            for (Phone phone : contact.getFaximiles().getPhone()) {

                final String phoneValue = phone.getValue();

                // Faxes default to TYPE_OTHER_FAX rather than TYPE_OTHER, so an unclassified fax
                // stays a fax type.
                int pType = CommonDataKinds.Phone.TYPE_OTHER_FAX;
                BaseCEP.Classifier classifier = phone.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    pType = CommonDataKinds.Phone.TYPE_FAX_HOME;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    pType = CommonDataKinds.Phone.TYPE_FAX_WORK;
                }

                contactOp.addPhone(phoneValue, pType);
            }
        }
    }

    private static void addAllMobilePhones(ContactOperations contactOp, Contact contact) {
        if (contact.getMobilePhones() != null) {

            for (Phone phone : contact.getMobilePhones().getPhone()) {

                final String phoneValue = phone.getValue();

                // An unclassified mobile number becomes TYPE_OTHER, not TYPE_MOBILE. Example:
                // classifier null gives TYPE_OTHER, PRIVATE gives TYPE_MOBILE and BUSINESS gives
                // TYPE_WORK_MOBILE.
                int pType = CommonDataKinds.Phone.TYPE_OTHER;
                BaseCEP.Classifier classifier = phone.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    pType = CommonDataKinds.Phone.TYPE_MOBILE;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    pType = CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                }

                contactOp.addPhone(phoneValue, pType);
            }
        }
    }

    private static void addAllPhones(ContactOperations contactOp, Contact contact) {
        if (contact.getPhones() != null) {
            for (Phone phone : contact.getPhones().getPhone()) {

                final String phoneValue = phone.getValue();

                // PRIVATE maps to TYPE_HOME and BUSINESS to TYPE_WORK; any other classifier or
                // none gives TYPE_OTHER.
                int pType = CommonDataKinds.Phone.TYPE_OTHER;
                BaseCEP.Classifier classifier = phone.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    pType = CommonDataKinds.Phone.TYPE_HOME;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    pType = CommonDataKinds.Phone.TYPE_WORK;
                }

                contactOp.addPhone(phoneValue, pType);
            }
        }
    }

    private static void addAllUrls(ContactOperations contactOp, Contact contact) {
        if (contact.getUrls() != null) {
            for (Url url : contact.getUrls().getUrl()) {

                final String urlValue = url.getValue();

                // Same classifier mapping as emails, using the Website type constants.
                int uType = Website.TYPE_OTHER;
                BaseCEP.Classifier classifier = url.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    uType = Website.TYPE_HOME;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    uType = Website.TYPE_WORK;
                }

                contactOp.addWebsite(urlValue, uType);
            }
        }
    }

    protected static void addAllMessengers(ContactOperations contactOp, Contact contact) {
        if (contact.getMessengers() != null) {

            for (Messenger messenger : contact.getMessengers().getMessenger()) {

                int msgType = Im.TYPE_OTHER;
                BaseCEP.Classifier classifier = messenger.getClassifier();
                if (classifier != null && classifier.name().equals(NAME_PRIVATE)) {
                    msgType = Im.TYPE_HOME;
                }

                if (classifier != null && classifier.name().equals(NAME_BUSINESS)) {
                    msgType = Im.TYPE_WORK;
                }

                // Stays -1 when the service name matches none of the constants, and -1 is passed
                // on unchanged. Several names (1&1MM, WEBDEMM, GMXMM, JABBER) all map to
                // PROTOCOL_JABBER. A null service name throws NullPointerException at the first
                // equals call.
                int msger = -1;
                //set all proper variables from list of msgers
                if (messenger.getMessenger().equals(IM_AOL)) {
                    msger = Im.PROTOCOL_AIM;
                }
                if (messenger.getMessenger().equals(IM_1UND1)) {
                    msger = Im.PROTOCOL_JABBER;
                }
                if (messenger.getMessenger().equals(IM_WEBDEMM)) {
                    msger = Im.PROTOCOL_JABBER;
                }
                if (messenger.getMessenger().equals(IM_GMXMM)) {
                    msger = Im.PROTOCOL_JABBER;
                }
                if (messenger.getMessenger().equals(IM_GTALK)) {
                    msger = Im.PROTOCOL_GOOGLE_TALK;
                }
                if (messenger.getMessenger().equals(IM_YAHOO)) {
                    msger = Im.PROTOCOL_YAHOO;
                }
                if (messenger.getMessenger().equals(IM_JABBER)) {
                    msger = Im.PROTOCOL_JABBER;
                }
                if (messenger.getMessenger().equals(IM_SKYPE)) {
                    msger = Im.PROTOCOL_SKYPE;
                }
                if (messenger.getMessenger().equals(IM_ICQ)) {
                    msger = Im.PROTOCOL_ICQ;
                }
                if (messenger.getMessenger().equals(IM_WINDOWSLIVE)) {
                    msger = Im.PROTOCOL_NETMEETING;
                }

                // The service name string itself is passed as the first argument, together with
                // the derived protocol and type.
                contactOp.addMessenger(messenger.getMessenger(), msger, msgType);
            }
        }
    }

    /**
     * Update contact.
     */
    private static void updateContact(Context context, ContentResolver resolver, Contact contact, long rawContactId, BatchOperation batchOperation) {
        // Loads every data row of the raw contact. The projection order (id, mimetype, DATA1,
        // DATA2, DATA3) fixes the column indexes used below.
        final Cursor c = resolver.query(Data.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION, new String[]{String.valueOf(rawContactId)}, null);

        final ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId, batchOperation);

        // These flags record whether an existing row was updated in place, so the add step after
        // the loop does not insert a second row of the same kind.
        boolean hasName = false;
        boolean hasOrganization = false;
        boolean hasNote = false;
        boolean hasBirthday = false;

        try {
            while (c.moveToNext()) {
                final long id = c.getLong(DataQuery.COLUMN_ID);
                final String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, id);
                // Each existing name row is overwritten with the server values. If several name
                // rows exist, all of them are updated.
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {

                    String salutation = Contact.Salutation.UNKNOWN.toString();
                    if (contact.getSalutation() != null) {
                        salutation = contact.getSalutation().toString();
                    }

                    contactOp.updateName(uri, contact.getFirstName(), contact.getName(), contact.getShortName(), salutation, contact.getTitle());
                    hasName = true;
                } else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    // Existing organization rows are updated even when company or position is
                    // null. A new organization row is added only when both are present.
                    contactOp.updateOrganization(uri, contact.getCompany(), contact.getPosition(), Organization.TYPE_WORK);
                    hasOrganization = true;
                } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                    // The note is overwritten with the comment even when the comment is null.
                    contactOp.updateNote(uri, contact.getComment());
                    hasNote = true;
                } else if (mimeType.equals(Event.CONTENT_ITEM_TYPE) && c.getInt(3) == Event.TYPE_BIRTHDAY) {
                    // Only the birthday Event row (type in DATA2, index 3) is updated.
                    contactOp.updateBirthday(uri, contact.getBirthday());
                    // Birthday rows are updated even when the server birthday is null. Event rows
                    // of any other type match no branch and are left untouched.
                    hasBirthday = true;
                } else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                    // Delete the photo - it is inserted again below if the contact has a picture
                    contactOp.delete(uri);
                } else if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    // Phone, website, IM, postal and email rows are replaced rather than matched.
                    // Each is deleted here and re-created from the server lists after the loop, so
                    // local edits to these kinds are lost and the rows get new ids.
                    contactOp.delete(uri);
                } else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
                    contactOp.delete(uri);
                } else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                    contactOp.delete(uri);
                } else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    contactOp.delete(uri);
                } else if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    contactOp.delete(uri);
                }
            }

            // Unlike addContact, a missing name row is added only when the first name is non-null.
            // A contact with only a last name and no existing name row gets no name row here.
            if (contact.getFirstName() != null && !hasName) {
                String salutation = Contact.Salutation.UNKNOWN.toString();
                if (contact.getSalutation() != null) {
                    salutation = contact.getSalutation().toString();
                }
                contactOp.addName(contact.getFirstName(), contact.getName(), contact.getShortName(), salutation, contact.getTitle());
            }

            if (contact.getCompany() != null && contact.getPosition() != null && !hasOrganization) {
                contactOp.addOrganization(contact.getCompany(), contact.getPosition(), Organization.TYPE_WORK);
            }

            if (contact.getComment() != null && !hasNote) {
                contactOp.addNote(contact.getComment());
            }

            if (contact.getBirthday() != null && !hasBirthday) {
                contactOp.addBirthday(contact.getBirthday());
            }

            // The old photo row was deleted in the loop, so the picture is inserted again whenever
            // the contact has one.
            if (contact.getPicture() != null) {
                contactOp.addPhoto(contact.getPicture());
            }

            // Re-adds all deleted multi-valued rows, using the same helpers and classifier mapping
            // as addContact.
            addAllPhones(contactOp, contact);
            addAllMobilePhones(contactOp, contact);
            addAllFaxes(contactOp, contact);
            addAllVoips(contactOp, contact);
            addAllEmails(contactOp, contact);
            addAllUrls(contactOp, contact);
            addAllMessengers(contactOp, contact);
            addAllLocations(contactOp, contact);

        } catch (Exception e) {
            // Any failure, including a NullPointerException from a null cursor, is logged.
            // Operations queued before the failure are not removed here, and syncContacts goes on
            // with the next contact.
            Timber.e(e, "Error while updating contacts");
        } finally {
            // The cursor is closed on every path, but only once and only when it is non-null.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    public static void deleteContact(Context context, long personId, BatchOperation batchOperation) {
        // The delete is only queued; it takes effect when the caller executes the batch.
        batchOperation.add(ContactOperations.newDeleteCpo(ContentUris.withAppendedId(RawContacts.CONTENT_URI, personId), true).build());
    }


    /**
     * Constants for a query to find a contact given a sync ID.
     */
    private interface UserIdQuery {

        /**
         * Database projection containing the raw contact ID.
         */
        String[] PROJECTION = {RawContacts._ID};

        /**
         * Database column containing the raw contact ID.
         */
        int COLUMN_ID = 0;

        /**
         * Selection criteria for a record based on account type and sync ID.
         */
        String SELECTION = RawContacts.ACCOUNT_TYPE + "= ? AND " + RawContacts.SOURCE_ID + "=?";
    }

    /**
     * Constants for a query to get contact data for a given rawContactId
     */
    private interface DataQuery {

        /**
         * Database projection containing the data row ID, mime type and data columns.
         */
        String[] PROJECTION = {Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3,};

        /**
         * Database column containing the data row ID.
         */
        int COLUMN_ID = 0;

        /**
         * Index into DataQuery.PROJECTION. updateContact also reads index 3 (DATA2) for the event
         * type, so reordering the projection breaks both reads.
         */
        int COLUMN_MIMETYPE = 1;

        /**
         * Selection criteria for the data rows of a raw contact.
         */
        String SELECTION = Data.RAW_CONTACT_ID + "=?";

    }


    /**
     * Find the local platform raw contact id for the given Coms contact id.
     *
     * @return the raw contact id, or 0 if not found
     */
    public static long lookupRawContact(ContentResolver resolver, Account account, String contactId) {
        // Zero means "not found", and syncContacts relies on that to choose addContact.
        long rawContactId = 0;
        final Cursor c = resolver.query(RawContacts.CONTENT_URI, UserIdQuery.PROJECTION, UserIdQuery.SELECTION, new String[]{account.type, contactId}, null);
        try {
            // If several raw contacts share the same account type and source id, only the first
            // row returned is used.
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(UserIdQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactId;
    }
}
