/*
 * Serves attachments from an account's local store by reading the first two path segments of each
 * URI. The first segment is looked up as an account uuid and the second is parsed as a long
 * attachment id. The account's LocalStore and that id are returned as a two-element array, which
 * openFile and info read by position. openFile opens the store's file read-only, while getType and
 * query use the store's attachment info: index 0 is the name, 1 the MIME type and 2 the size. A
 * URI that does not resolve makes openFile throw FileNotFoundException and makes getType and query
 * return null.
 */
package com.melletix.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LocalStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves the attachments kept in an account's local store, read-only, as
 * content://&lt;package&gt;.attachmentprovider/&lt;account uuid&gt;/&lt;attachment id&gt;.
 */
public class AttachmentProvider extends ContentProvider {

    public static Uri getAttachmentUri(Account account, long attachmentId) {
        return new Uri.Builder().scheme("content").authority(MailApplication.app.getPackageName() + ".attachmentprovider")
                .appendPath(account.getUuid()).appendPath(String.valueOf(attachmentId)).build();
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up here, because stores are looked up for each request.
        return true;
    }

    /**
     * The local store and attachment id the URI names, or null.
     */
    private Object[] resolve(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Segments beyond the second are ignored, so /abc/42/x still resolves to attachment 42.
        if (segments.size() < 2) {
            return null;
        }
        // An unknown uuid gives a null account, and the method then returns null.
        Account account = Preferences.getPreferences(getContext()).getAccount(segments.get(0));
        try {
            // Index 0 holds the store and index 1 the Long id; the casts in openFile and info
            // depend on this order.
            return account == null ? null : new Object[]{LocalStore.getLocalInstance(account), Long.parseLong(segments.get(1))};
        } catch (MessagingException | NumberFormatException e) {
            // A non-numeric id such as "x" and a store that fails to open both end here, and
            // callers cannot tell the two apart.
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Object[] attachment = resolve(uri);
        if (attachment == null) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = ((LocalStore) attachment[0]).getAttachmentFile((Long) attachment[1]);
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String[] info = info(uri);
        return info == null ? null : info[1];
    }

    /**
     * Name and size of the attachment, for apps that show or store it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] info = info(uri);
        if (info == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // A single row is returned. The projection is ignored, so both columns are always present,
        // with the size taken from info[2].
        cursor.addRow(new Object[]{info[0], info[2]});
        return cursor;
    }

    private String[] info(Uri uri) {
        Object[] attachment = resolve(uri);
        return attachment == null ? null : ((LocalStore) attachment[0]).getAttachmentInfo((Long) attachment[1]);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write operation throws instead of returning 0 or null.
        throw new UnsupportedOperationException("Attachments are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Attachments are read-only");
    }
}
