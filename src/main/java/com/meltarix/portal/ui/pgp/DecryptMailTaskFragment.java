/*
 * Headless fragment that decrypts one stored mail on a background task and reports the outcome to
 * a listener. The task reads the mail row and decrypts its body file with the account's key and
 * the given password. It turns the result into sanitized HTML, writes any decrypted attachments to
 * the cache directory and records them in the mail database. The fragment retains its instance, so
 * the task survives activity recreation. onAttach and setListener keep the task's callback
 * pointing at the current listener. When the task finishes, it reports through that callback and
 * removes the fragment.
 */
package com.meltarix.portal.ui.pgp;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.melletix.k9.MailApplication;
import com.melletix.k9.helper.BodyFileHelper;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.helper.HtmlSanitizer;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.meltarix.android.pgp.controller.crypto.CancelledInterface;
import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.model.CryptoResult;
import com.meltarix.android.pgp.model.DecryptStreamResult;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.k9ui.activity.MailComposeActivity;
import com.meltarix.portal.ui.MailViewActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * This headless fragment is responsible for decrypting the mail.
 */
public class DecryptMailTaskFragment extends Fragment {
    public static final String TAG = "DecryptMailTaskFragment";

    /**
     * Prefix of the temporary files that hold decrypted attachments in the app cache directory.
     */
    public static final String SECURE_ATTACHMENT = "secure_attachment";

    private static final String PRIVATE_KEY_PASSWORD = "private_key_password";

    private static final String MAIL_ID = "mail_id";

    /**
     * Set by onAttach or setListener and cleared in onDetach. The task holds its own copy in
     * decryptionTaskCallback.
     */
    protected OnDecryptionTaskListener mListener;

    /**
     * Holds the running task across activity recreation, since the fragment retains its instance.
     */
    private DecryptingTask decryptingTask;

    /**
     * Use this factory method to create a new instance of this fragment using the provided mailId.
     *
     * @param mailId
     *            the id of the mail that should get decrypted
     * @param privateKeyPassword
     *            the password of the private key
     * @return A new instance of fragment DecryptMailTaskFragment.
     */
    public static DecryptMailTaskFragment newInstance(long mailId, String privateKeyPassword) {
        DecryptMailTaskFragment fragment = new DecryptMailTaskFragment();

        Bundle args = new Bundle();
        args.putLong(MAIL_ID, mailId);
        args.putString(PRIVATE_KEY_PASSWORD, privateKeyPassword);
        fragment.setArguments(args);
        // Retaining the instance keeps this fragment and its running task alive when the host
        // activity is recreated. The password stays in the arguments bundle.
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (getArguments() != null) {
            long mailId = getArguments().getLong(MAIL_ID);
            String privateKeyPassword = getArguments().getString(PRIVATE_KEY_PASSWORD);
            // With no password and no task yet, the listener is asked for the password. false
            // marks this as the first request rather than a retry.
            if (privateKeyPassword == null && decryptingTask == null) {
                Timber.w("Private key password is missing. Dismissing decrypting task fragment.");
                mListener.onAskForPrivateKeyPassword(false);
            } else {
                startDecrypting(mailId, privateKeyPassword);
            }
        } else {
            // Without arguments there is no mail to decrypt, so the fragment removes itself.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public void startDecrypting(long mailId, String privateKeyPassword) {
        // The callback is set before execute so that the result reaches the current listener. The
        // listener hears about the start only after the task has been queued.
        decryptingTask = new DecryptingTask();
        decryptingTask.setDecryptionTaskCallback(mListener);
        decryptingTask.execute(mailId, privateKeyPassword);
        if (mListener != null) {
            mListener.onMailDecryptionStarted();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The listener is the current fragment of a MailViewActivity, or else the compose
            // fragment of a MailComposeActivity. Any other host fails the cast and ends in the
            // catch below, as does a listener that does not implement the interface.
            mListener = (OnDecryptionTaskListener) (activity instanceof MailViewActivity ?
                    ((MailViewActivity)activity).getCurrentFragment() :
                    ((MailComposeActivity)activity).getMessageComposeFragment());

            // After reattachment, the retained task is pointed at the new listener so its result
            // does not go to the old one.
            if (decryptingTask != null) {
                decryptingTask.setDecryptionTaskCallback(mListener);
            }

        } catch (ClassCastException e) {
            Timber.e(e, "Used in wrong context, must implement OnFragmentInteractionListener");
            throw new ClassCastException(
                    activity.toString()
                            + " must implement OnFragmentInteractionListener");
        }
    }

    public void setListener(OnDecryptionTaskListener listener) {
        mListener = listener;
        if (decryptingTask != null) {
            decryptingTask.setDecryptionTaskCallback(mListener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void cancelDecryption() {
        if (decryptingTask != null && !decryptingTask.isCancelled()) {
            // cancel(true) may interrupt the worker thread. A cancelled task skips onPostExecute,
            // so no callback runs and the fragment is not removed by the task.
            decryptingTask.cancel(true);
        }
    }

    /**
     * This Interface Defines callbacks for the listener of the decryption.
     */
    public interface OnDecryptionTaskListener {

        void onMailDecryptionStarted();

        void onMailDecrypted(long mailId, String decryptedMessageBody, int signatureStatus);

        void onAskForPrivateKeyPassword(boolean askForPasswordRetry);

        void onDecryptionError(int resultCode, String bodyAsText);
    }

    /**
     * The task passes itself to CryptoManager.decrypt as the CancelledInterface argument.
     */
    protected class DecryptingTask extends AsyncTask<Object, Void, CryptoResult> implements CancelledInterface {

        private String privateKeyPassword;

        private String sanitizedBodyString;

        private File bodyFile;

        private long mailId;

        /**
         * Null means the integrity check has not run yet. After the first run it caches that
         * single outcome.
         */
        private Boolean intact;

        private OnDecryptionTaskListener decryptionTaskCallback;

        public DecryptingTask() {}

        @Override
        protected CryptoResult doInBackground(Object... objects) {

            // The order must match execute(mailId, privateKeyPassword) in startDecrypting. The
            // boxed Long is unboxed here.
            mailId = (long)objects[0];
            privateKeyPassword = (String)objects[1];

            CryptoResult result = null;
            DecryptStreamResult decryptStreamResult = null;
            InputStream encryptedStream = null;
            String[] projection = { "_id", "body",
                    "pgpType", "account_id", "from_column" };

            Cursor mailCursor = MailProviderClient.getMail(mailId, projection);
            try {
                // Only the first row is used. A null cursor, an empty cursor or a cancelled task
                // leaves the result null.
                if (mailCursor != null && mailCursor.moveToNext() && !isCancelled()) {

                    String bodyFilePath = mailCursor.getString(mailCursor.getColumnIndex("body"));
                    String pgpType = mailCursor.getString(mailCursor.getColumnIndex("pgpType"));
                    long accountId = mailCursor.getLong(mailCursor.getColumnIndex("account_id"));
                    String from = mailCursor.getString(mailCursor.getColumnIndex("from_column"));
                    String senderAddress = getEmailAddress(from);

                    Timber.d("Decryption of mail " + mailId + " from  " + senderAddress + " started");

                    Uri uri = BodyFileHelper.getUriFromString(bodyFilePath);
                    if (uri == null) {
                        // A null result here becomes a generic failure in onPostExecute.
                        return result;
                    }
                    bodyFile = BodyFileHelper.getFileFromFileUri(uri);
                    CryptoManager cryptoManager;
                    if (isCancelled()) {
                        // decryption was cancelled
                        return null;
                    }
                    cryptoManager = new CryptoManager();
                    cryptoManager.setDebug(false);  // keep the crypto internal debugging disabled in production

                    encryptedStream = new FileInputStream(bodyFile);
                    // The key is chosen by the mail's account id. The sender address parsed from
                    // the From column is passed along with the password.
                    decryptStreamResult = cryptoManager
                            .decrypt(MailApplication.app, encryptedStream,
                                    KeyManager.fromAccountId(accountId), privateKeyPassword.toCharArray(),
                                    senderAddress, this);

                    if (isCancelled()) {
                        // decryption was cancelled
                        return decryptStreamResult;
                    }
                    // For pgp/mime this call has already run the integrity check. The check on the
                    // next condition reuses the cached outcome instead of reading the stream
                    // again.
                    String body = handleDecryptedResult(decryptStreamResult, pgpType);
                    result = decryptStreamResult;

                    // Result code 1 means success. A success whose integrity check fails is
                    // replaced by a failed result with code 13, and its unverified body is not
                    // passed on.
                    if(decryptStreamResult.getResultCode() == 1 && !isIntact(decryptStreamResult)){
                        // Example: code 1 with a failed check becomes code 13. sanitizedBodyString
                        // stays null, so onDecryptionError receives a null body.
                        result = DecryptStreamResult.createFailedResult(13);
                    } else {
                        // For failed codes, this body is either the sanitized content of the
                        // encrypted file or null.
                        sanitizedBodyString = body;
                    }

                }
            } catch (Exception e) {
                Timber.e(e, "Error on decrypting!");
                // Any exception, including a failed integrity check, gives a generic failed
                // result. The body may stay null.
                result = DecryptStreamResult.createFailedResult();

            } finally {
                // Runs on every path, including the early returns above, so the cursor and both
                // streams are closed.
                Io.closeQuietly(mailCursor);
                Io.closeQuietly(decryptStreamResult);
                Io.closeQuietly(encryptedStream);
            }
            return result;
        }

        protected String getEmailAddress(String from) {
            String senderAddress = from;
            Address[] addresses = Address.parseUnencoded(from);
            if (addresses.length > 0) {
                senderAddress = addresses[0].getAddress();
            }
            return senderAddress;
        }

        /**
         * The integrity check reads the rest of the packet and can run only once, so its outcome is
         * kept for the second ask.
         */
        private boolean isIntact(DecryptStreamResult decryptStreamResult) throws PrettyGoodException {
            if (intact == null) {
                intact = decryptStreamResult.verifyIntegrity();
            }
            return intact;
        }

        /**
         * This method will decide which type of handling is necessary according to the type the message is encrypted
         * with. In the case that the decryption was not successful and the error is not recoverable, the method will
         * return the sanitized content of the encrypted body file.
         *
         * @param decryptStreamResult
         *            {@link DecryptStreamResult} comprising all the information a result after decrypting
         * @param pgpType
         *            {@link String} encrypted with
         * @return {@link String} message
         * @throws IOException
         * @throws MessagingException
         * @throws PrettyGoodException
         */
        protected String handleDecryptedResult(DecryptStreamResult decryptStreamResult, String pgpType)
                throws IOException, MessagingException, PrettyGoodException {

            String body = null;
            // Success needs both result code 1 and a non-null result stream.
            if (decryptStreamResult.getResultCode() == 1 &&
                    decryptStreamResult.getResult() != null && !isCancelled()) {

                // An empty or unknown pgpType leaves the body null while the result can still be a
                // success, so onMailDecrypted then gets a null body.
                if (TextUtils.isEmpty(pgpType)) {
                    Timber.w("Cannot determine the kind of PGP");
                } else if (pgpType.contains("pgp/inline")) {
                    // Inline PGP: the whole decrypted stream is read as text, turned into an HTML
                    // fragment, then sanitized.
                    body = HtmlSanitizer.sanitize(HtmlConverter.textToHtmlFragment(IOUtils.toString(decryptStreamResult.getResult())));
                } else if (pgpType.contains("pgp/mime")) {
                    body = getBodyFromMimeMessage(decryptStreamResult);
                } else {
                    Timber.w("Cannot determine the kind of PGP");
                }
            } else {
                Timber.w("ResultStream null or not successfully decrypted.");
                int decryptResult = decryptStreamResult.getResultCode();
                // Fallback: the encrypted body file itself is shown, sanitized, unless the code is
                // 12 or 8, the task was cancelled, or the file is missing.
                if (isNotRecoverableError(decryptResult) && !isCancelled() && isBodyFileValid()) {
                    FileInputStream s = new FileInputStream(bodyFile);
                    try {
                        body = HtmlSanitizer.sanitize(IOUtils.toString(s));
                    } finally {
                        Io.closeQuietly(s);
                    }
                }
            }
            return body;
        }

        private boolean isBodyFileValid() {
            return bodyFile != null && bodyFile.exists();
        }

        private boolean isNotRecoverableError(int decryptResult) {
            // Codes 12 and 8 are the only ones that skip the fallback body.
            return decryptResult != 12
                    && decryptResult != 8;
        }

        protected String getBodyFromMimeMessage(DecryptStreamResult decryptStreamResult)
                throws IOException, MessagingException, PrettyGoodException {

            if (isCancelled()) {
                return null;
            }

            String body;
            // The decrypted stream is parsed as a MIME message. collectParts sorts its parts into
            // displayable ones and attachments, which reads the stream through.
            MimeMessage message = new MimeMessage(decryptStreamResult.getResult());
            List<Part> viewables = new ArrayList<Part>();
            List<Part> attachments = new ArrayList<Part>();
            MimeUtility.collectParts(message, viewables, attachments);
            // The message has been read, so its integrity is known. Nothing of a modified one is kept.
            if (!isIntact(decryptStreamResult)) {
                // Returning here, before any attachment is stored, writes nothing of a modified
                // message to the cache or the database. doInBackground then replaces the result
                // with code 13.
                return null;
            }

            String mimeType = message.getContentTypeOfBodyForDisplaying();
            // Plain text is HTML-escaped and wrapped. Any other content is treated as HTML and
            // sanitized.
            if (mimeType != null && mimeType.contains("text/plain")) {
                String escapedBody = escapeHtml(message);
                if (!TextUtils.isEmpty(escapedBody)) {
                    escapedBody = HtmlSanitizer.wrapToHtml(escapedBody);
                }
                body = escapedBody;
            } else {
                String bodyContent = message.getBodyAsHtmlForDisplaying();
                if (!TextUtils.isEmpty(bodyContent)) {
                    bodyContent = HtmlSanitizer.sanitize(bodyContent);
                }
                body = bodyContent;
            }

            // Attachments get descending negative ids: three attachments receive -1, -2 and -3.
            long id = -1;
            for (Part part : attachments) {
                storeDecryptedAttachments(id, part);
                id--;
            }

            // mark the mail as having attachments
            if (attachments.size() > 0) {
                // The flag is set once, after all attachments have been stored.
                MailProviderClient.updateAttachmentFlag(mailId, true);
            }

            return body;
        }

        /**
         * Decrypted plain text message body will be escaped from HTML content.
         *
         * @return the HTML encoded String
         */
        private String escapeHtml(MimeMessage message) {
            String content = message.getBodyAsHtmlForDisplaying();
            content = TextUtils.htmlEncode(content);
            // Example: "a<b\r\nc" becomes "a&lt;b<br>c". The pair \r\n is replaced first so that
            // it yields one <br>, not two.
            return content.replace("\r\n", "<br>").replace("\n", "<br>");
        }

        /**
         * Storing decrypted attachments in a temporary file in cache directory.
         */
        protected void storeDecryptedAttachments(long id, Part part)
                throws MessagingException, IOException {
            // A cancelled task writes no file and no database row.
            if (isCancelled()) {
                return;
            }

            OutputStream out = null;
            InputStream i = null;

            try {
                String disposition = part.getDisposition();
                String dispositionHeader = MimeUtility.unfoldAndDecode(disposition);
                // The file name comes from the filename parameter of the decoded
                // Content-Disposition header.
                String name = MimeUtility.getHeaderParameter(dispositionHeader, "filename");
                String type = part.getMimeType();
                File outputDirectory = MailApplication.app.getCacheDir();
                // File.createTempFile with a null suffix gives a unique ".tmp" file with this
                // prefix in the cache directory.
                File tempFile = File.createTempFile(SECURE_ATTACHMENT, null, outputDirectory);
                out = new FileOutputStream(tempFile);
                i = part.getBody().getInputStream();
                IOUtils.copy(i, out);
                // The database row is written only after the whole body has been copied, so the
                // recorded length is the final size.
                saveAttachmentInDatabase(id, dispositionHeader, name, type, tempFile);
            } finally {
                Io.closeQuietly(out);
                Io.closeQuietly(i);
            }

        }

        /**
         * Add information about the decrypted attachment to the database.
         */
        protected void saveAttachmentInDatabase(long id, String disposition, String name, String type, File tempFile) {

            // The file URI of the temporary copy is recorded together with the mail id, name,
            // type, size and negative id.
            Uri result = MailProviderClient.addAttachment(Uri.fromFile(tempFile).toString(), "", mailId, name, type,
                    tempFile.length(), id, disposition, "", 2, false, null);
            long attId;
            if (result != null) {
                // The last path segment of the returned URI is parsed as the row id.
                attId = Long.parseLong(result.getLastPathSegment());
            } else {
                // With no URI returned, the row is looked up by mail id and the same negative id.
                attId = MailProviderClient.getAttachment(mailId, id);
            }
            MailProviderClient
                    .updateAttachmentLocalPathURI(attId, 2,
                            Uri.fromFile(tempFile).toString());
        }

        @Override
        protected void onPostExecute(CryptoResult cryptoResult) {
            // If there is no callback, or the task was cancelled, nothing is reported and the
            // fragment is not removed here.
            if (decryptionTaskCallback != null && !isCancelled()) {
                if (cryptoResult == null) {
                    // A null result, for example from a missing mail row or body URI, is reported
                    // as a generic failure.
                    cryptoResult = DecryptStreamResult.createFailedResult();
                }
                if (cryptoResult.getResultCode() == 1) {
                    decryptionTaskCallback
                            .onMailDecrypted(mailId, sanitizedBodyString, cryptoResult.getSignatureStatus());
                } else {
                    decryptionTaskCallback.onDecryptionError(cryptoResult.getResultCode(), sanitizedBodyString);
                }
                if (DecryptMailTaskFragment.this.isAdded()) {
                    // Removal allows state loss because the task can finish after the host has
                    // saved its state, when a plain commit would throw.
                    getFragmentManager().beginTransaction().remove(DecryptMailTaskFragment.this)
                            .commitAllowingStateLoss();
                }
            }
        }

        public void setDecryptionTaskCallback(OnDecryptionTaskListener decryptionTaskCallback) {
            this.decryptionTaskCallback = decryptionTaskCallback;
        }
    }
}
