/*
 * Downloads the full body of one stored mail over the REST API, saves it to a per-mail file and
 * records that file in the local mail row. doCommand reads the mail's account, download flag, body
 * URI and PGP type through getMailCursor, and returns early when the body is already on disk.
 * Otherwise it trims the stored URI to the form the communicator takes, then requests the
 * plain-text body for PGP mails or the HTML body for all others. A 200 reply is streamed to the
 * file by persistBody using the reply's content type. A failure inside the try block, including a
 * thrown exception, yields false.
 */
package com.meltarix.portal.commands.mail.rest;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.melletix.k9.AccountUnavailableException;
import com.melletix.k9.MailApplication;
import com.melletix.k9.helper.BodyFileHelper;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.network.MailCommunicator;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit.client.Header;
import retrofit.client.Response;

import timber.log.Timber;

public class DownloadBodyRestCommand extends AsyncCommand<Boolean> {

    MailCommunicator communicator;

    private final long mailId;
    private final String accountUuid;

    public DownloadBodyRestCommand(String accountUuid, long mailId) {
        // Dependency injection runs first; doCommand then reassigns communicator from
        // getCommunicator for this account.
        ComponentProvider.getApplicationComponent().inject(this);
        this.mailId = mailId;
        this.accountUuid = accountUuid;
    }

    @Override
    protected Boolean doCommand() throws AccountUnavailableException {
        Timber.d("Start DownloadBodyRestCommand");
        communicator = getCommunicator(accountUuid);
        Cursor c = null;
        try {
            c = getMailCursor();
            if (c == null || !c.moveToFirst()) {
                return false;
            }
            final long accountId = c.getLong(c.getColumnIndex("account_id"));
            final boolean bodyDownloaded = c.getInt(c.getColumnIndex("body_downloaded")) == 1;
            final String mailBodyUri = c.getString(c.getColumnIndex("mailBodyURI"));
            final String pgpType = c.getString(c.getColumnIndex("pgpType"));
            final File body = BodyFileHelper.getNewFileForMailBody(MailApplication.app, accountId, mailId);

            // Both checks are needed: a flag of 1 with the file gone from disk, or a file on disk
            // without the flag, leads to a new download.
            if (bodyDownloaded && body.exists()) {
                return true;
            }
            if (TextUtils.isEmpty(mailBodyUri)) {
                return false;
            }
            String cleanMailBodyUri = cleanMailBodyUri(mailBodyUri);
            final Response response;
            // PGP bodies are fetched as text, and the same flag is passed on to persistBody so the
            // file is saved as PGP content.
            final boolean isPGPMailBody = isPGPType(pgpType);
            if (isPGPMailBody) {
                response = communicator.getFullTextBody(cleanMailBodyUri);
            } else {
                response = communicator.getFullHtmlBody(cleanMailBodyUri);
            }
            if (response.getStatus() != 200) {
                return false;
            }
            persistBody(response, body, isPGPMailBody);
        } catch (Exception e) {
            Timber.e(e, "Body could not be downloaded");
            return false;
        } finally {
            Io.closeQuietly(c);
        }

        return true;
    }

    protected Cursor getMailCursor() {
        return MailProviderClient.getMail(mailId, new String[]{
                "body_downloaded",
                "account_id",
                "mailBodyURI",
                "pgpType"
        });
    }

    /**
     * Null counts as non-PGP; a type containing either "pgp/mime" or "pgp/inline" anywhere counts
     * as PGP.
     */
    private boolean isPGPType(String pgpType) {
        return pgpType != null ? (pgpType.contains("pgp/mime") || pgpType.contains("pgp/inline")) : false;
    }

    private void persistBody(Response response, File body, boolean isPgpMailBody) throws IOException {
        boolean hasImages = BodyFileHelper.saveToFile(response.getBody().in(), body, getContentType(response.getHeaders()), isPgpMailBody);
        Uri bodyFileUri = Uri.fromFile(body);
        // Stores the file URI, a downloaded flag of 1 and whether saveToFile reported images, so
        // the next run takes the early true return while the file exists.
        MailProviderClient.updateMailHTMLBody(mailId, bodyFileUri.toString(), 1, hasImages);
    }

    /**
     * Removes every occurrence of the three fragments, in this order. Example: "../Mail/abc/Body"
     * becomes "Mail/abc/Body", then "Mail/abc", then "abc".
     */
    private String cleanMailBodyUri(String mailBodyUri) {
        return mailBodyUri.replace("../", "").replace("/Body", "").replace("Mail/", "");
    }

    private String getContentType(List<Header> headers) {
        for (Header header : headers) {
            // The header name is matched case-insensitively. Without a match, HTML in UTF-8 is
            // assumed.
            if ("Content-Type".equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }

        return "text/html;charset=utf-8";
    }

    @Override
    public String toString() {
        return "DownloadBodyRestCommand for " + mailId;
    }

}
