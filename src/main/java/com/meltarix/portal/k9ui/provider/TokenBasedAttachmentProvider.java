/*
 * Hands out content uris whose last segment is a random token and serves viewer reads by mapping
 * that token back to a stored target uri. A create method records the token and target in a shared
 * static map; openFile, getType and query resolve it through target. Targets on the mail
 * provider's authority are attachment rows, read from the attachment table. Any other target is
 * forwarded to the content resolver.
 */
package com.meltarix.portal.k9ui.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.melletix.k9.Account;
import com.melletix.k9.provider.AttachmentProvider;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.database.MailProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets viewer apps read one attachment through a uri with a random token, so no other attachment
 * can be reached by guessing: content://&lt;package&gt;.tokenattachmentprovider/&lt;token&gt;. A
 * token stands either for a downloaded attachment (its row in the attachment table) or for an
 * attachment of an account's local store.
 */
public class TokenBasedAttachmentProvider extends ContentProvider {

    private static final String AUTHORITY_SUFFIX = ".tokenattachmentprovider";

    /**
     * Static so that tokens created through any instance resolve in the instance the system runs;
     * concurrent because provider calls arrive on binder threads.
     */
    private static final Map<String, Uri> TOKENS = new ConcurrentHashMap<>();

    private static Uri createTokenUri(Context context, Uri target) {
        // A random UUID, so one issued token gives no hint of any other.
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, target);
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + AUTHORITY_SUFFIX)
                .appendPath(token).build();
    }

    /**
     * @param attachmentRowId the row id of the attachment in the attachment table, as single path
     *                        segment
     */
    public Uri createAuthorizedUriForLocalAttachment(Context context, Uri attachmentRowId) {
        // For row id 42 the target is the attachment table uri with "/42" appended; attachmentRow
        // later reads that last segment back as the _id.
        return createTokenUri(context, Uri.withAppendedPath(MailProvider.getAttachmentUri(context),
                attachmentRowId.toString()));
    }

    public Uri createAuthorizedUriForAttachment(Context context, Account account, long attachmentId) {
        return createTokenUri(context, AttachmentProvider.getAttachmentUri(account, attachmentId));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Uri target(Uri uri) throws FileNotFoundException {
        // An unknown token throws FileNotFoundException; getType and query turn that into null.
        Uri target = TOKENS.get(uri.getLastPathSegment());
        if (target == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return target;
    }

    private boolean isAttachmentRow(Uri target) {
        // This authority check picks the branch: local-store uris from AttachmentProvider fail it
        // and go through the resolver.
        return target.getAuthority().equals(MailProvider.getAuthority(getContext()));
    }

    /**
     * name, content type, size and local path of an attachment row, or null.
     */
    private String[] attachmentRow(Uri target) {
        // Column order matters: callers read row[1] as content type, row[2] as size and row[3] as
        // the local path uri.
        Cursor cursor = getContext().getContentResolver().query(MailProvider.getAttachmentUri(getContext()),
                new String[] { "name", "content_type", "size", "local_path_uri" }, "_id=?",
                new String[] { target.getLastPathSegment() }, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3) };
        } finally {
            // Runs on the early null return too, and tolerates a null cursor.
            Io.closeQuietly(cursor);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Uri target = target(uri);
        if (!isAttachmentRow(target)) {
            // Opened read-only whatever mode the caller asked for.
            return getContext().getContentResolver().openFileDescriptor(target, "r");
        }
        String[] row = attachmentRow(target);
        // A row with no local_path_uri has no file behind it, so it reports not found like a
        // missing row.
        if (row == null || row[3] == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(Uri.parse(row[3]).getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            Uri target = target(uri);
            if (!isAttachmentRow(target)) {
                return getContext().getContentResolver().getType(target);
            }
            String[] row = attachmentRow(target);
            return row == null ? null : row[1];
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            Uri target = target(uri);
            if (!isAttachmentRow(target)) {
                // Only the projection is passed on; the caller's selection and sort order are
                // dropped.
                return getContext().getContentResolver().query(target, projection, null, null, null);
            }
            String[] row = attachmentRow(target);
            if (row == null) {
                return null;
            }
            // Always these two columns, whatever projection was asked for; the size goes in as the
            // string stored in the row.
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { row[0], row[2] });
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, update and delete all throw, so nothing can change an attachment through a token
        // uri.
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
