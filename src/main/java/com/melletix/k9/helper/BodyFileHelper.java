package com.melletix.k9.helper;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.MailApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Mail bodies are kept as files in "bodies" of the app's files directory, one subdirectory per
 * account; the mail database holds their file URIs.
 */
public final class BodyFileHelper {
    private BodyFileHelper() {
    }

    /**
     * A file URI string (or a plain path) as URI; null for null or empty text.
     */
    public static Uri getUriFromString(String uriString) {
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        return uri.getScheme() == null ? Uri.fromFile(new File(uriString)) : uri;
    }

    public static File getFileFromFileUri(Uri uri) {
        return new File(uri.getPath());
    }

    /**
     * A new, not yet existing file for a body of the account.
     */
    public static File getNewFile(Context context, long accountId) {
        return new File(getAccountDirectory(context, accountId), UUID.randomUUID().toString());
    }

    /**
     * The file that holds the downloaded body of a mail; the same mail always gets the same file.
     */
    public static File getNewFileForMailBody(MailApplication app, long accountId, long mailId) {
        return new File(getAccountDirectory(app, accountId), "mail_" + mailId);
    }

    private static File getAccountDirectory(Context context, long accountId) {
        File dir = new File(new File(context.getFilesDir(), "bodies"), String.valueOf(accountId));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Timber.e("Could not create body directory %s", dir);
        }
        return dir;
    }

    /**
     * Stores a downloaded body. Encrypted bodies are kept as they are for the decryption; others
     * are sanitized and stored as HTML.
     *
     * @return whether the stored HTML shows images
     */
    public static boolean saveToFile(InputStream in, File file, String contentType, boolean isPgp) throws IOException {
        if (!isPgp) {
            return HtmlSanitizer.sanitizeStreamAndSaveHTMLToFile(in, file, contentType);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            IOUtils.copy(in, out);
        } finally {
            out.close();
        }
        return false;
    }

    /**
     * The content of a body file as UTF-8 text; null when it cannot be read.
     */
    public static String getDataFromFileUri(MailApplication app, Uri fileUri) {
        InputStream in = null;
        try {
            in = new FileInputStream(getFileFromFileUri(fileUri));
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Timber.e(e, "Could not read body %s", fileUri);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
