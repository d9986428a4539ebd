/*
 * Asks the user for an email address, fetches that address's key from the public PGP directory for
 * the account, and passes a single public key ring on to the import dialog. The positive button
 * runs onClick, which reads the directory base URI from the logged-in session and starts
 * SearchKeyTask. The task copies the downloaded stream into a temporary file in the background.
 * Back on the UI thread it either shows an error, or parses the file, opens the import dialog and
 * deletes the file. accountId and keyManager must be set, by newInstance or by onCreate, before
 * onClick runs.
 */
package com.meltarix.portal.ui.pgp.keychain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingCollectionWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.trinity.TrinityPGPPublicDirectoryServiceController;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.k9ui.restmail.RESTStore;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.pgp.PublicKeyImportDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

import retrofit.client.Response;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

/**
 * The fragment is its own click listener, so the positive button's handling stays in onClick.
 */
public class PublicKeySearchDialogFragment extends AbstractDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "PublicKeySearchDialogFragment";

    /**
     * Passed to PublicKeyImportDialogFragment and used to look up the Account. It is the same id
     * that onCreate reads back from the arguments.
     */
    private        long              accountId;
    private        ProgressBar       progressBar;
    private        EditText          editText;
    private        KeyManager        keyManager;
    /**
     * Used as the createTempFile prefix. A null suffix gives a ".tmp" name in the default
     * temporary directory.
     */
    private static final String TMP_PUBLIC_KEY_FILE = "importedPublicKey";
    private static final String ACCOUNT_ID = "account_id";

    /**
     * Both values are set directly on the instance, and the account id is also kept in the
     * arguments for a recreated instance. accountId is later passed to the import dialog, and
     * keyManager supplies the account id for the directory request.
     */
    public static PublicKeySearchDialogFragment newInstance(long accountId, KeyManager keyManager) {
        final PublicKeySearchDialogFragment fragment = new PublicKeySearchDialogFragment();
        fragment.accountId = accountId;
        fragment.keyManager = keyManager;
        Bundle args = new Bundle();
        args.putLong(ACCOUNT_ID, accountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance the system recreates, after a rotation for instance, has only its arguments.
        if (keyManager == null) {
            accountId = getArguments().getLong(ACCOUNT_ID);
            keyManager = KeyManager.fromAccountId(accountId);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View rootView = inflater.inflate(R.layout.pgp_key_search, null);
        editText = (EditText) rootView.findViewById(R.id.key_search_edittext);
        progressBar = (ProgressBar) rootView.findViewById(R.id.key_search_progressbar);

        // The positive button routes to onClick. The negative button has no listener and only
        // closes the dialog.
        builder.setView(rootView)
               .setTitle("Search for key in the public directory")
               .setPositiveButton(R.string.ok, this)
               .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        FragmentActivity activity = getActivity();

        // A click can arrive after the hosting activity has gone. Without an activity there is no
        // context for the request or the toasts, so the click is dropped.
        if (activity == null) {
            Timber.w("Activity is null. Probably activity which opened dialog is already terminated");
            return;
        }

        // Shown here and hidden in SearchKeyTask.onPostExecute once the request finishes.
        progressBar.setVisibility(View.VISIBLE);

        String searchedEmailAddress = editText.getText().toString();
        Account account = ConversionHelper.getInstance().getAccountById(accountId);
        try {
            RESTStore remoteInstance =
                    (RESTStore) RESTStore
                        .getRemoteInstance(account);
            // The directory URI lives in the session's personal agent context, so no request is
            // made without a login.
            if(!remoteInstance.isLoginNeeded()) {
                final PersonalAgentContext pacs = remoteInstance.getLoginLogic().getPacs();
                String pgpUrl = pacs.getPgpDirectoryBaseUri();
                // A new controller is built on every click from the current base URI and the app
                // header.
                final TrinityPGPPublicDirectoryServiceController pgpService =
                        new TrinityPGPPublicDirectoryServiceController(pgpUrl, LoginLogic.getXuiAppHeader());
                SearchKeyTask task = new SearchKeyTask(pgpService, activity, searchedEmailAddress, keyManager, progressBar);
                task.execute();
            } else {
                Toast.makeText(activity, "Pacs unavailable - login needed", Toast.LENGTH_LONG).show();
            }
        } catch (MessagingException e) {
            Timber.e(e, "Error doing request");
            Toast.makeText(activity, "Error doing request: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An inner class, so it can read the fragment's accountId and dialog. Its result is the
     * temporary key file, or null when the download failed.
     */
    private class SearchKeyTask extends AsyncTask<Void, Void, File> {
        final TrinityPGPPublicDirectoryServiceController pgpService;
        final ProgressBar progressBar;
        final FragmentActivity activity;
        final String email;
        final KeyManager keyManager;
        /**
         * Written in doInBackground and read in onPostExecute, carrying the failure that the File
         * result cannot express. AsyncTask makes fields set in the background visible in
         * onPostExecute.
         */
        IOException ioException;

        public SearchKeyTask(final TrinityPGPPublicDirectoryServiceController pgpService, final FragmentActivity activity, String email, KeyManager keyManager, final ProgressBar progressBar) {
            this.pgpService = pgpService;
            this.activity = activity;
            this.email = email;
            this.keyManager = keyManager;
            this.progressBar = progressBar;
        }

        @Override
        protected File doInBackground(final Void... voids) {
            InputStream publicKeyInputStream = null;
            try {
                // Only the stream part of the returned pair is used here.
                publicKeyInputStream = pgpService.getPublicKeyFromPublicDirectoryByEmail(
                        activity, email, keyManager.getAccountId()).second;
                // The key is buffered to disk so the network stream can be closed in the finally
                // block. Parsing then happens from the file on the UI thread.
                return saveStreamToTmpFile(publicKeyInputStream);
            } catch (final IOException e) {
                ioException = e;
                return null;
            } finally {
                // Closes the network stream on both the success and the failure path.
                Io.closeQuietly(publicKeyInputStream);
            }
        }

        @Override
        protected void onPostExecute(File publicKeyFile) {
            // Only IOException is caught in doInBackground, so a null file always comes with a
            // non-null ioException. That is why the else branch has a file.
            if (ioException != null) {
                String message = ioException.getMessage();
                if (ioException instanceof RetrofitIOException) {
                    message = getMessageFromRetrofitException((RetrofitIOException) ioException);
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            } else {
                showKeyImportDialog(publicKeyFile);
            }
            // The progress bar is hidden and the search dialog dismissed whichever branch ran.
            progressBar.setVisibility(View.INVISIBLE);
            // getDialog can be null when the fragment no longer has a dialog, for instance after
            // it was dismissed.
            Dialog thisDialog = getDialog();
            if (thisDialog != null) {
                thisDialog.dismiss();
            }
        }

        /**
         * Only statuses 400, 410 and 429 get fixed text. For example, a 429 response yields the
         * harvesting message, while a 404 or a missing response falls back to the exception's own
         * message.
         */
        private String getMessageFromRetrofitException(final RetrofitIOException retrofitIOException) {
            Response response = retrofitIOException.getResponse();
            if (response != null) {
                switch (response.getStatus()) {
                    case 400:
                        //Missing or corrupted request data
                        return "Missing or corrupted request data.";
                    case 410:
                        //The directory entry is not found
                        return "The directory entry is not found.";
                    case 429:
                        //Harvesting protection - too many requests
                        return "Harvesting protection - too many requests.";
                }
            }
            return retrofitIOException.getMessage();
        }

        private void showKeyImportDialog(File tmpPublicKey) {
            // The cast requires the host to be a BaseActivity. A null view only suppresses the
            // snackbars below.
            View rootView = ((BaseActivity) activity).getViewForSnackbar();
            InputStream keyFileInputStream = null;

            try {
                keyFileInputStream = new FileInputStream(tmpPublicKey);
                List<PGPKeyRingWrapper> keyRings =
                        PGPKeyRingCollectionWrapper.read(keyFileInputStream).getKeyRings();
                // An empty collection counts as a failed import.
                if (keyRings.isEmpty()) {
                    if (rootView != null) {
                        ColoredSnackbar.make(rootView,
                                R.string.pgp_public_key_import_failed,
                                Snackbar.LENGTH_LONG).show();
                    }
                } else if (keyRings.size() == 1 && "public".equals(keyRings.get(0).getMasterKey().getType())) {
                    // Reached only with exactly one ring whose master key type is "public".
                    // Several rings, or a single non-public one, go to the snackbar in the else
                    // branch.
                    PublicKeyImportDialogFragment dialogFragment =
                            PublicKeyImportDialogFragment.newInstance(accountId, keyRings.get(0));
                    // Only the parsed ring is handed to the import dialog, so deleting the file
                    // afterwards is fine.
                    dialogFragment.show(activity.getSupportFragmentManager(),
                            "PublicKeyImportDialogFragment");
                } else {
                    // need exactly one public key
                    if (rootView != null) {
                        ColoredSnackbar.make(rootView,
                                R.string.pgp_key_import_only_one_key, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (IOException e) {
                // A read or parse error of the downloaded data ends up here rather than in
                // onPostExecute's error toast.
                if (rootView != null) {
                    ColoredSnackbar.make(rootView,
                            R.string.pgp_public_key_read_failed,
                            Snackbar.LENGTH_LONG).show();
                }
                Timber.i(e, "Error while trying to read public key");
            } finally {
                // The temporary file is closed and deleted on every outcome, including a parse
                // failure.
                Io.closeQuietly(keyFileInputStream);
                tmpPublicKey.delete();
            }
        }

        /**
         * Any IOException is rethrown to doInBackground, which stores it as ioException.
         */
        private File saveStreamToTmpFile(InputStream is) throws IOException {
            File tmpPublicKey = File.createTempFile(TMP_PUBLIC_KEY_FILE, null);
            OutputStream os = null;
            // If the copy throws, saved stays false and the partial file is deleted before the
            // exception leaves. A failure in createTempFile has nothing to delete.
            boolean saved = false;
            try {
                os = new FileOutputStream(tmpPublicKey);
                IOUtils.copy(is, os);
                saved = true;
            } finally {
                Io.closeQuietly(os);
                if (!saved) {
                    tmpPublicKey.delete();
                }
            }
            return tmpPublicKey;
        }
    }

}
