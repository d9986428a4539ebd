/*
 * Shows the PGP key rings of one account in a list fed by a cursor loader, and starts key
 * synchronisation through PgpIntentService on every resume or when the sync menu item is chosen.
 * The account id comes from the launching intent and selects the KeyManager that supplies both the
 * loader and the private key checks. Sync needs the private key password held by the password
 * delegate; when none is held and the key changelog is dirty, the user is asked for it, and an
 * entered password restarts the sync. The sync menu item doubles as a progress indicator, shown
 * when a sync starts and hidden when the result event arrives or the password prompt is cancelled.
 * Tapping a row opens the details screen, and the list closes if no private key is left when that
 * screen returns.
 */
package com.meltarix.portal.ui.pgp.keychain;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.meltarix.android.pgp.adapter.ItemClickListener;
import com.meltarix.android.pgp.adapter.KeyRingAdapter;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.IntentBuilder;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.service.pgp.PgpIntentService;
import com.meltarix.portal.service.pgp.PgpKeySyncResultEvent;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.pgp.PrivateKeyPasswordDelegate;
import com.meltarix.portal.ui.pgp.PrivateKeyPasswordHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.inject.Inject;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

public class PGPKeysListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ItemClickListener, PrivateKeyPasswordHandler {

    public static final String LOGTAG = PGPKeysListActivity.class.getSimpleName();
    public static final String ACCOUNTID_KEY = "account_id";
    public static final int RESULT_DELETED = 10;
    /**
     * Identifies the key ring cursor loader within this activity's support loader manager.
     */
    private static final int LOADER_ID = 3001;

    /**
     * Request code for the details screen, matched in onActivityResult.
     */
    private static final int REQ_DETAILS = 1001;
    @Inject
    Tracker trackerHelper;
    @Bind(R.id.key_list_coordinator)
    protected CoordinatorLayout coordinatorLayout;

    /**
     * Created once in onCreate for accountId; it builds the loader and answers the private key and
     * changelog checks.
     */
    private KeyManager keyManager;
    private KeyRingAdapter adapter;
    /**
     * Stays null until onCreateOptionsMenu has run, so the progress indicator methods do nothing
     * before that.
     */
    private MenuItem mSyncMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.pgp_keyring_list);
        ButterKnife.bind(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.keyring_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Falls back to AccountHelper.ACCOUNT_ID_INVALID when the intent carries no account id.
        accountId = getIntent().getLongExtra(ACCOUNTID_KEY, AccountHelper.ACCOUNT_ID_INVALID);
        keyManager = KeyManager.fromAccountId(accountId);
        adapter = new KeyRingAdapter(this);
        recyclerView.setAdapter(adapter);

        // The delegate exists before onResume runs startSync, which reads the password.
        setPrivateKeyPasswordDelegate(new PrivateKeyPasswordDelegate(MailApplication.app, accountId));
        // The loader comes from onCreateLoader, and its cursor arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        trackerHelper.callTracker(TrackerSection.PGP_KEY_MANAGEMENT_OPENED);
    }

    @Override
    protected void performKeySyncEvent(PgpKeySyncResultEvent event) {
        // The indicator is hidden before the base class handles the sync result.
        hideProgressIndicator();
        super.performKeySyncEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume with isErrorIgnore false, unlike the manual sync from the menu,
        // which passes true.
        startSync(getApplicationContext(), accountId, false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.pgp_list_menu, menu);
        mSyncMenuItem = menu.findItem(R.id.sync_key);
        // Menu visibility of sync follows whether PGP key sync is enabled for this account.
        mSyncMenuItem.setVisible(MailProviderClient.isPGPKeySyncEnabled(accountId));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Import and search entries are hidden on every menu preparation, while sync visibility is
        // re-read each time so a changed setting shows up.
        menu.findItem(R.id.import_pgp_keys).setVisible(false);
        menu.findItem(R.id.debug_search_key).setVisible(false);
        menu.findItem(R.id.sync_key).setVisible(MailProviderClient.isPGPKeySyncEnabled(accountId));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.import_pgp_keys) {
            debugImportKeys();
        } else if (item.getItemId() == R.id.debug_search_key) {
            PublicKeySearchDialogFragment fragment = PublicKeySearchDialogFragment.newInstance(accountId, keyManager);
            fragment.show(getSupportFragmentManager(), "PublicKeySearchDialogFragment");
        } else if (item.getItemId() == R.id.sync_key) {
            startSync(getApplicationContext(), accountId, true);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Imports every key file found under keys/<account email> on external storage
    private void debugImportKeys() {
        // File reading and importing run off the UI thread; every toast is posted back with
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File sdcardRoot = Environment.getExternalStorageDirectory();
                final File keysDir = new File(sdcardRoot, "keys/" +
                        Preferences.getPreferences(PGPKeysListActivity.this).getAccount(accountId).getEmail());
                if (keysDir.exists()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PGPKeysListActivity.this, "Importing keys from: " + keysDir.getPath(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Counts only files whose import did not throw; with three files of which one
                    // fails, the user sees one error toast and then "Imported 2 files".
                    int count = 0;
                    for (File keyFile : keysDir.listFiles()) {
                        FileInputStream is = null;
                        try {
                            is = new FileInputStream(keyFile);
                            KeyManager.fromAccountId(accountId).importStream(PGPKeysListActivity.this, is, true);
                            ++count;
                        } catch (PrettyGoodException | IOException e) {
                            Timber.tag(LOGTAG).e(e, "Error importing keys");
                            final String keyPath = keyFile.getPath();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(PGPKeysListActivity.this, "Error reading file  " + keyPath, Toast.LENGTH_SHORT).show();
                                }

                            });
                        } finally {
                            Io.closeQuietly(is);
                        }
                    }
                    // Final copy of the count so the anonymous Runnable can capture it.
                    final int fCount = count;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PGPKeysListActivity.this, String.format("Imported %s files", fCount), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PGPKeysListActivity.this, "Directory not found" + keysDir.getPath(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return keyManager.getKeyRingLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Counts rows from the start of the cursor while their type contains "private" and stops
        // at the first other row, so the count covers all private keys only if the loader lists
        // them first; for types private, private, public it gives 2.
        int privateKeyCount = 0;
        if (data != null) {
            while (data.moveToNext()) {
                String type = data.getString(data.getColumnIndex("type"));
                if (type != null && type.contains("private")) {
                    ++privateKeyCount;
                } else {
                    break;
                }
            }
            // Moving to the first row and then one step back leaves the cursor before its first
            // row, so whoever reads it next starts from the beginning.
            data.moveToFirst();
            data.moveToPrevious();
        }
        // The adapter gets the new cursor first and then the number of leading private key rows.
        adapter.changeCursor(data);
        adapter.setPrivateKeyCount(privateKeyCount);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor held by the adapter once the loader's data is no longer valid.
        adapter.changeCursor(null);
    }

    @Override
    public void onItemClicked(View v, int position) {
        Intent info = new Intent(this, PGPKeysDetailsActivity.class);
        info.putExtra(PGPKeysListActivity.ACCOUNTID_KEY, keyManager.getAccountId());
        final Cursor cursor = adapter.getCursor();
        // Positions the adapter's own cursor, so the row read below is the tapped one.
        cursor.moveToPosition(position);
        long keyringId = cursor.getLong(cursor.getColumnIndex("key_ring_id"));
        // The details screen receives the key ring id under "master_key" plus the row's type.
        info.putExtra("master_key", keyringId);
        info.putExtra("type", cursor.getString(cursor.getColumnIndex("type")));
        startActivityForResult(info, REQ_DETAILS);
    }

    @Override
    public void onShareOwnPublicKeyClicked() {
        startActivity(IntentBuilder.sharePublicKey(
                MailApplication.app,
                Preferences.getPreferences(MailApplication.app).getAccount(accountId)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the details screen, whatever its result code, closes this list when the
        // account no longer has a private key.
        if (requestCode == REQ_DETAILS && !keyManager.hasPrivateKey(this)) {
            finish();
        }
    }

    @Override
    public void onPrivateKeyPasswordEntered(String password, boolean store, boolean relaunchIfWrong) {
        // The delegate handles the password first, and the sync then restarts, with
        // relaunchIfWrong passed as isErrorIgnore.
        getPrivateKeyPasswordDelegate(accountId).onPrivateKeyPasswordEntered(password, store, relaunchIfWrong);
        this.startSync(getApplicationContext(), accountId, relaunchIfWrong);
    }

    /**
     * With a stored password the sync starts at once; without one, a dirty changelog leads to the
     * password prompt, and otherwise the service only checks whether a sync is needed.
     */
    private void startSync(Context context, long accountId, boolean isErrorIgnore) {
        final String password = getPrivateKeyPassword();
        // The indicator is shown on every path, including the prompt, and is hidden later by the
        // sync result or by cancelling the prompt.
        showProgressIndicator();
        if (password != null) {
            PgpIntentService.startActionSync(context, password, accountId, isErrorIgnore);
        } else {
            if (keyManager.isChangelogDirty(context)) {
                onAskForPrivateKeyPassword(false, isErrorIgnore);
            } else {
                PgpIntentService.startActionCheckIfSyncNeeded(context, accountId, isErrorIgnore);
            }
        }
    }

    private void hideProgressIndicator() {
        if (mSyncMenuItem != null) {
            mSyncMenuItem.setActionView(null);
        }
    }

    private void showProgressIndicator() {
        if (mSyncMenuItem != null) {
            mSyncMenuItem.setActionView(R.layout.progress_layout);
        }
    }

    @Override
    public void onCancelPrivateKeyPassword(boolean isErrorIgnore) {
        // The base class handles the cancellation before the indicator started by startSync is
        // hidden.
        super.onCancelPrivateKeyPassword(isErrorIgnore);
        hideProgressIndicator();
    }

    @Override
    public void onNoPrivateKeyPasswordEntered(final boolean relaunchIfWrong) {
        Timber.w("showNoPasswordCrouton");
        // Without a bound coordinator layout no snackbar is shown and only the log line remains.
        if (coordinatorLayout != null) {
            final Snackbar snackbar = ColoredSnackbar.make(coordinatorLayout, R.string.pgp_error_wrong_password, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry_action, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The held password is cleared first so that the new prompt replaces it rather
                    // than reusing it.
                    setPrivateKeyPassword(null);
                    onAskForPrivateKeyPassword(false, relaunchIfWrong);
                }
            });
            snackbar.show();
        }
    }

    @Override
    public View getViewForSnackbar() {
        return coordinatorLayout;
    }

    @Override
    public String getScreenname() {
        return "pgp_key_list";
    }
}
