/*
 * Encrypts a stored MIME message with PGP in the background while showing a progress dialog that
 * cannot be cancelled, then reports the outcome to the compose screen. newInstance packs the
 * passphrase, account, recipient strings, sender and message path into the arguments. onCreate
 * reads them back and starts an EncryptingTask, which parses and merges the To, Cc and Bcc lists
 * off the main thread and then calls encrypt. encrypt collects public keys for the sender and each
 * recipient, takes the sender's signing key, and hands them to CryptoManager. onPostExecute turns
 * the result into onMailEncrypted or onEncryptionError on a listener found by fragment tag, and
 * dismissPending carries a dismissal across a detach.
 */
package com.meltarix.portal.ui.pgp;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.android.pgp.controller.crypto.CryptoManager;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.model.EncryptUriResult;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.android.lib.util.Array;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;

import timber.log.Timber;

public class EncryptMailTaskFragment extends AbstractDialogFragment {

    public static final String TAG = "EncryptMailTaskFragment";
    private static final String MIME_MESSAGE_PATH_ARG = "mimeMessagePath";
    private static final String PRIVATE_KEY_PASSWORD_ARG = "private_key_password";
    private static final String ACCOUNT_ARG = "account";
    private static final String SENDER_EMAIL_ARG = "senderEmail";
    private static final String TO_ARG = "to";
    private static final String CC_ARG = "cc";
    private static final String BCC_ARG = "bcc";

    /**
     * Holds the fragment tagged "MailComposeFragment". It is looked up again on every attach and
     * cleared on detach, so it is null while the fragment is detached.
     */
    private OnEncryptionTaskListener mListener;
    /**
     * Set when the task finishes while the fragment is not added; the next onAttach then performs
     * the deferred dismissal.
     */
    private boolean dismissPending;

    /**
     * Filled from the arguments in onCreate before the task is built, because startEncrypting
     * passes this field to the task rather than taking a parameter.
     */
    private String senderEmail;

    public static EncryptMailTaskFragment newInstance(String privateKeyPassword,
                                                      long account, String to, String cc, String bcc, String senderEmail, String mimeMessagePath) {
        EncryptMailTaskFragment encryptMailTaskFragment = new EncryptMailTaskFragment();
        Bundle arguments = new Bundle();

        arguments.putString(PRIVATE_KEY_PASSWORD_ARG, privateKeyPassword);
        arguments.putLong(ACCOUNT_ARG, account);
        arguments.putString(SENDER_EMAIL_ARG, senderEmail);
        arguments.putString(TO_ARG, to);
        arguments.putString(CC_ARG, cc);
        arguments.putString(BCC_ARG, bcc);
        arguments.putString(MIME_MESSAGE_PATH_ARG, mimeMessagePath);
        encryptMailTaskFragment.setArguments(arguments);

        // Back presses and outside touches cannot close the progress dialog; only this fragment's
        // own dismiss calls close it.
        encryptMailTaskFragment.setCancelable(false);
        // A retained instance survives activity recreation, so the running EncryptingTask keeps a
        // valid outer fragment and onCreate is not run again, which means encryption starts only
        // once.
        encryptMailTaskFragment.setRetainInstance(true);
        return encryptMailTaskFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments there is nothing to encrypt. The state-loss-tolerant dismiss avoids an
        // exception if the host has already saved its state.
        if (getArguments() != null) {

            String mimeMessagePath = getArguments().getString(MIME_MESSAGE_PATH_ARG);
            String privateKeyPassword = getArguments().getString(PRIVATE_KEY_PASSWORD_ARG);
            String to = getArguments().getString(TO_ARG);
            String cc = getArguments().getString(CC_ARG);
            String bcc = getArguments().getString(BCC_ARG);
            senderEmail = getArguments().getString(SENDER_EMAIL_ARG);
            long account = getArguments().getLong(ACCOUNT_ARG);
            startEncrypting(mimeMessagePath, privateKeyPassword, account, to, cc, bcc);
        } else {
            dismissAllowingStateLoss();
        }
    }

    public void startEncrypting(String mimeMessagePath, String privateKeyPassword, long account, String to, String cc, String bcc) {
        // A missing passphrase starts no task: the listener is asked to prompt for it with
        // feedback off, and the fragment removes itself. onAttach has already set mListener by the
        // time onCreate reaches this call.
        if (privateKeyPassword == null) {
            Timber.w("Private key password is missing. Dismissing decrypting task fragment.");
            mListener.onAskForPrivateKeyPassword(false);
            dismissAllowingStateLoss();
        } else {
            EncryptingTask encryptingTask = new EncryptingTask(mimeMessagePath, senderEmail, privateKeyPassword, account, to, cc, bcc);
            // doInBackground runs on AsyncTask's background executor, and onPostExecute later runs
            // on the main thread.
            encryptingTask.execute();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View layout = inflater.inflate(R.layout.progressbar_with_text_right, null, false);
        ((TextView) layout.findViewById(R.id.txtMessage)).setText(R.string.pgp_encrypt_progress_text);
        dialogBuilder.setTitle(R.string.pgp_encrypt_progress_title);
        dialogBuilder.setView(layout);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // findFragmentByTag returns null when no fragment has that tag, and casting null
            // succeeds, so mListener can end up null without an exception; only a fragment of the
            // wrong type throws.
            mListener = (OnEncryptionTaskListener)
                    getActivity().getSupportFragmentManager().findFragmentByTag("MailComposeFragment");
        } catch (ClassCastException e) {
            Timber.e(e, "listener must implement OnEncryptionTaskListener");
            throw new ClassCastException(activity.toString()
                    + " must implement OnEncryptionTaskListener");
        }

        // Completes a dismissal that onPostExecute could not perform while the fragment was not
        // added.
        if (dismissPending) {
            dismissPending = false;
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference stops a task that finishes later from calling into a detached
        // compose fragment; onPostExecute checks for null before every callback.
        mListener = null;
    }

    /**
     * Task that encrypts a message, saves it as file and returns the filepath as Uri.
     */
    protected class EncryptingTask extends AsyncTask<Object, Void, EncryptUriResult> {

        final String mimeMessagePath;
        final long accountId;
        final String privateKeyPassword;
        private final String senderEmail;
        private final String to;
        private final String cc;
        private final String bcc;

        public EncryptingTask(String mimeMessagePath, String senderEmail, String privateKeyPassword, long account, String to, String cc, String bcc) {
            this.senderEmail = senderEmail;
            this.mimeMessagePath = mimeMessagePath;
            this.accountId = account;
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.privateKeyPassword = privateKeyPassword;
        }

        @Override
        protected EncryptUriResult doInBackground(Object... params) {
            // Each raw header string is parsed separately and the results are joined in To, Cc,
            // Bcc order. For example, one To address and two Cc addresses give a three-element
            // receivers array.
            Address[] parsedTo = Address.parseUnencoded(to);
            Address[] parsedCc = Address.parseUnencoded(cc);
            Address[] parsedBcc = Address.parseUnencoded(bcc);
            Address[] receivers = Array.concatAll(parsedTo, parsedCc, parsedBcc);

            // Key lookup and encryption both happen inside encrypt, so they also stay off the main
            // thread.
            return encrypt(accountId, receivers, senderEmail, mimeMessagePath, privateKeyPassword);
        }

        @Override
        protected void onPostExecute(EncryptUriResult uriResult) {
            // Success requires a non-null result whose code is 1 and whose Uri is non-null. A null
            // result, which encrypt returns when there are no receivers, and a null Uri both
            // become error code 2, and any other code is passed through unchanged.
            if (mListener != null) {
                if (uriResult == null) {
                    mListener.onEncryptionError(2);
                } else if (uriResult.getResultCode() != 1) {
                    mListener.onEncryptionError(uriResult.getResultCode());
                } else if (uriResult.getResult() == null) {
                    mListener.onEncryptionError(2);
                } else {
                    mListener.onMailEncrypted(uriResult.getResult());
                }
            }
            // While the fragment is detached it cannot be dismissed, so dismissPending hands the
            // dismissal to the next onAttach.
            if (isAdded()) {
                dismissPending = false;
                dismissAllowingStateLoss();
            } else {
                dismissPending = true;
            }
        }
    }

    /**
     * Encrypts file and returns (if successful!) the path of the newly encrypted file in a Uri.
     */
    protected EncryptUriResult encrypt(long accountId, Address[] receivers, String senderEmail, String mimeMessagePath, String privateKeyPassword) {
        CryptoManager cryptoManager = new CryptoManager();
        KeyManager keyManager = KeyManager.fromAccountId(accountId);
        EncryptUriResult uriResult = null;

        // With zero receivers no key lookup happens and null is returned, which onPostExecute
        // reports as error 2.
        if (receivers.length > 0) {
            try {

                // The sender's key joins the recipients' keys, so the message is also encrypted to
                // the sender. An address with no valid key is skipped here rather than failing the
                // whole operation.
                Set<PGPPublicKey> publicKeys = new HashSet<>();
                PGPPublicKey senderKey = getPgpPublicKey(keyManager, senderEmail);
                if (senderKey != null) {
                    publicKeys.add(senderKey);
                }
                for (Address receiver : receivers) {
                    PGPPublicKey encKey = getPgpPublicKey(keyManager, receiver.getAddress());
                    if (encKey != null) {
                        publicKeys.add(encKey);
                    }
                }

                // The signing key is looked up by the sender address, and the passphrase reaches
                // CryptoManager as a char array alongside it.
                PGPSecretKey secretKey = keyManager.getValidSigningKey(MailApplication.app, senderEmail);

                uriResult = cryptoManager.encrypt(MailApplication.app, mimeMessagePath, publicKeys, secretKey, privateKeyPassword.toCharArray(), keyManager);
            } catch (PrettyGoodException pe) {
                Timber.e(pe, "encrypting failed - wrong private key password");
                uriResult = new EncryptUriResult(null, 8);
            } catch (MessagingException e) {
                Timber.e(e, "encrypting failed - error");
                uriResult = new EncryptUriResult(null, 2);
            } catch (IOException e) {
                Timber.e(e, "encrypting failed - no public key found");
                uriResult = new EncryptUriResult(null, 10);
            }
        }

        return uriResult;
    }

    /**
     * Uses the application object as context. The three declared exceptions propagate to the catch
     * blocks in encrypt.
     */
    private PGPPublicKey getPgpPublicKey(KeyManager keyManager, String address) throws IOException, PrettyGoodException, MessagingException {
        return keyManager.getValidPublicKeyForEncryption(MailApplication.app, address);
    }

    /**
     * The fragment tagged "MailComposeFragment" implements this. Every call in this file reaches
     * it on the main thread, from onCreate or from onPostExecute.
     */
    public interface OnEncryptionTaskListener {

        void onAskForPrivateKeyPassword(boolean requestFeedback);

        void onMailEncrypted(Uri newTempUri);

        void onEncryptionError(int errorCode);

    }
}
