package com.meltarix.android.pgp.trinity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.meltarix.android.pgp.R;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.controller.key.KeySync;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.exception.RetrofitIOException;
import com.meltarix.android.pgp.model.PrivateKeyRecoveryResult;

import java.io.IOException;

/**
 * Retained fragment without a view that downloads the private key from the key safe, recovers it
 * with the setup code and imports it. The hosting activity gets the outcome through
 * {@link PGPKeyDownloadListener}; a result that arrives while no activity is attached is
 * delivered on the next attach. The fragment removes itself once it has delivered its result.
 */
public class PGPKeyDownloadHeadlessFragment extends Fragment {

    private static final String LOGTAG = PGPKeyDownloadHeadlessFragment.class.getSimpleName();

    private static final String CODE_ARG = "code";
    private static final String PGP_BASE_URL_ARG = "pgpBaseUrl";
    private static final String ACCOUNT_ID_ARG = "accountId";
    private static final String XUIAPP_HEADER_ARG = "xuiappHeader";
    private static final String EMAIL_ARG = "email";

    public interface PGPKeyDownloadListener {

        void onAsyncTaskRunning();

        void onSuccessfullyDownloaded(boolean keySyncEnabled);

        /**
         * @param messageStringResource string resource of the message to show
         */
        void onError(int messageStringResource);
    }

    private PGPKeyDownloadListener listener;
    private KeyDownloadTask task;
    /**
     * 0 while the task runs, -1 after a success, otherwise the error message resource.
     */
    private int outcome;
    private boolean keySyncEnabled;

    public static PGPKeyDownloadHeadlessFragment newInstance(String code, String pgpBaseUrl, long accountId,
                                                             String xuiappHeader, String email) {
        Bundle arguments = new Bundle();
        arguments.putString(CODE_ARG, code);
        arguments.putString(PGP_BASE_URL_ARG, pgpBaseUrl);
        arguments.putLong(ACCOUNT_ID_ARG, accountId);
        arguments.putString(XUIAPP_HEADER_ARG, xuiappHeader);
        arguments.putString(EMAIL_ARG, email);
        PGPKeyDownloadHeadlessFragment fragment = new PGPKeyDownloadHeadlessFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof PGPKeyDownloadListener)) {
            throw new IllegalStateException(activity + " must implement PGPKeyDownloadListener");
        }
        listener = (PGPKeyDownloadListener) activity;
        // A running task after a recreation: the new activity shows its progress again.
        if (task != null) {
            if (outcome == 0) {
                listener.onAsyncTaskRunning();
            } else {
                deliverResult();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate runs once and the download is not restarted on recreation.
        setRetainInstance(true);
        task = new KeyDownloadTask(getActivity().getApplicationContext(), getArguments());
        task.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void onTaskFinished(int outcome, boolean keySyncEnabled) {
        this.outcome = outcome;
        this.keySyncEnabled = keySyncEnabled;
        if (listener != null) {
            deliverResult();
        }
    }

    private void deliverResult() {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (outcome == -1) {
            listener.onSuccessfullyDownloaded(keySyncEnabled);
        } else {
            listener.onError(outcome);
        }
    }

    private class KeyDownloadTask extends AsyncTask<Void, Void, PrivateKeyRecoveryResult> {

        private final Context context;
        private final Bundle arguments;
        private boolean networkError;

        KeyDownloadTask(Context context, Bundle arguments) {
            this.context = context;
            this.arguments = arguments;
        }

        @Override
        protected PrivateKeyRecoveryResult doInBackground(Void... params) {
            String pgpBaseUrl = arguments.getString(PGP_BASE_URL_ARG);
            String xuiappHeader = arguments.getString(XUIAPP_HEADER_ARG);
            long accountId = arguments.getLong(ACCOUNT_ID_ARG);
            KeyManager keyManager = KeyManager.fromAccountId(accountId);
            PrivateKeyRecoveryResult result;
            try {
                result = new TrinityPGPServiceController(pgpBaseUrl, xuiappHeader)
                        .downloadAndRecoverKey(arguments.getString(CODE_ARG), context, keyManager);
            } catch (RetrofitIOException e) {
                Log.w(LOGTAG, "Downloading the private key failed", e);
                networkError = true;
                return null;
            }
            // The passphrase recovered with the key is only known here, so the first keyring sync
            // runs now. The key is set up whether or not the sync works.
            if (result.getResultCode() == 1 && result.isPgpKeySyncEnabled()) {
                try {
                    new KeySync().performSync(context, pgpBaseUrl, keyManager, accountId, result.getPassword(),
                            xuiappHeader, arguments.getString(EMAIL_ARG), context.getFilesDir());
                } catch (IOException | PrettyGoodException | IllegalArgumentException e) {
                    Log.w(LOGTAG, "First keyring sync failed", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(PrivateKeyRecoveryResult result) {
            if (networkError) {
                onTaskFinished(R.string.pgp_error_msg_std_fail_network_error, false);
                return;
            }
            switch (result.getResultCode()) {
                case 1:
                    onTaskFinished(-1, result.isPgpKeySyncEnabled());
                    break;
                case 3:
                case 4:
                case 13:
                    // the code did not open the safe, or its content is not usable
                    onTaskFinished(R.string.pgp_error_msg_std_fail_decrypting, false);
                    break;
                default:
                    onTaskFinished(R.string.pgp_error_msg_std_fail_download, false);
                    break;
            }
        }
    }
}
