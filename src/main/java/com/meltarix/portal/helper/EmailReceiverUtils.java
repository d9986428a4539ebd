package com.meltarix.portal.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.melletix.k9.Account;
import com.meltarix.portal.k9ui.dao.DomainNamesDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for getting or checking e-mail receivers.
 */
public class EmailReceiverUtils {

    private EmailReceiverUtils() {
    }

    /**
     * @param aContext  The activity used to query the contacts.
     * @param contactUri The Uri of the contact the email belongs to.
     * @param name  The name of the concact the e-mail belongs to.
     * @return a List of Strings representing the possible email-contacts  of the supplied contactUri
     */
    public static List<String> getContactEmails(final Activity aContext, final Uri contactUri, String name) {
        // A null contactUri gives an empty list, never null.
        Cursor cursor = null;
        List<String> retval = new ArrayList<>();
        if (contactUri != null) {
            try {
                // The last path segment of the contact Uri is used as the CONTACT_ID filter.
                String id = contactUri.getLastPathSegment();
                cursor = aContext.getContentResolver().query(Email.CONTENT_URI, null,
                        Email.CONTACT_ID + "=?", new String[]{id}, null);
                int emailIdx = cursor.getColumnIndex(Email.DATA);

                while (cursor.moveToNext()) {
                    String email = "\"" + name + "\"" + " <" + cursor.getString(emailIdx) + ">";
                    retval.add(email);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
        return retval;
    }

    /**
     * Reads DISPLAY_NAME from the first row only. Returns an empty string when the cursor is null
     * or has no rows.
     */
    public static String getContactName(Activity aContext, Uri result) {
        Cursor c = aContext.getContentResolver().query(result, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    return c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                }
            } finally {
                c.close();
            }
        }
        return "";
    }

    /**
     * For accounts without Email made in Germany, returns false without querying the domain
     * database.
     */
    public static boolean isMailDomainTrusted(Context context, String eMail, Account account) {
        boolean isValid = false;
        if (EmailMadeInGermanyUtils.isSupportingEmailMadeInGermany(account)) {
            isValid = DomainNamesDatabase.getInstance(context).isTrustedEmail(eMail);
        }
        return isValid;
    }
}
