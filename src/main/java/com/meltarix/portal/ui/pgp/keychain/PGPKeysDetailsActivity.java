/*
 * Shows the subkeys and user ids of one key ring in two lists, filled asynchronously by two cursor
 * loaders from the account's KeyManager. The intent supplies the account id, the key ring id and a
 * type string, and a type containing "private" hides the delete menu item. Delete opens
 * AlertDialogFragment, which receives these values as arguments and removes the ring on
 * confirmation. It turns PGP off for the account when a deleted private key leaves none, then
 * finishes the activity with RESULT_DELETED.
 */
package com.meltarix.portal.ui.pgp.keychain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.melletix.k9.R;
import com.meltarix.android.pgp.adapter.SubkeysAdapter;
import com.meltarix.android.pgp.adapter.UserIdsAdapter;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.database.MailProviderClient;

public class PGPKeysDetailsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TYPE_KEY = "type";
    public static final String KEY_RING_ID = "master_key";
    public static final String ACCOUNTID_KEY = "account_id";
    /**
     * Distinct loader ids let onLoadFinished and onLoaderReset send each cursor to the matching
     * adapter.
     */
    private final static int SUBKEYS_LOADER = 4001;
    private final static int USERS_LOADER = 4002;

    private KeyManager keyManager;
    private SubkeysAdapter subkeysAdapter;
    private UserIdsAdapter usersAdapter;
    private long keyRingId;
    private boolean isPrivateKey;
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pgp_key_details);
        ListView subkeys = (ListView) findViewById(R.id.details_subkeys_list);
        ListView users = (ListView) findViewById(R.id.details_users_list);

        // Without the extra, AccountHelper.ACCOUNT_ID_INVALID is passed to fromAccountId.
        keyManager = KeyManager.fromAccountId(getIntent().getLongExtra(ACCOUNTID_KEY, AccountHelper.ACCOUNT_ID_INVALID));

        // Both adapters start without a cursor, and rows appear when the loaders deliver.
        subkeysAdapter = new SubkeysAdapter(this, null);
        usersAdapter = new UserIdsAdapter(this, null);
        // -1 when the intent carries no key ring id.
        keyRingId = getIntent().getLongExtra(KEY_RING_ID, -1);
        type = getIntent().getStringExtra(TYPE_KEY);
        // TYPE_KEY must be present in the intent. Any type containing "private" counts as a
        // private key.
        isPrivateKey = type.contains("private");

        subkeys.setAdapter(subkeysAdapter);
        users.setAdapter(usersAdapter);

        // After a configuration change, initLoader reuses the existing loader with the same id and
        // redelivers its last cursor instead of querying again.
        getSupportLoaderManager().initLoader(USERS_LOADER, null, this);
        getSupportLoaderManager().initLoader(SUBKEYS_LOADER, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pgp_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so the home and delete branches report the item as consumed.
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.delete) {
            // Taking the id from keyManager makes the dialog act on the same account whose keys
            // are shown here.
            AlertDialogFragment frag = AlertDialogFragment.newInstance(type, keyManager.getAccountId(), keyRingId);
            frag.show(getSupportFragmentManager(), AlertDialogFragment.TAG);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (isPrivateKey) {
            // The delete item stays visible for public keys only.
            menu.findItem(R.id.delete).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case SUBKEYS_LOADER:
                // For an id matching neither case, null is returned.
                loader = keyManager.getSubkeysLoader(this, keyRingId);
                break;
            case USERS_LOADER:
                loader = keyManager.getUsersLoader(this, keyRingId);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case SUBKEYS_LOADER:
                // The newly loaded cursor replaces the one the subkey list was showing.
                subkeysAdapter.changeCursor(cursor);
                break;
            case USERS_LOADER:
                usersAdapter.changeCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case SUBKEYS_LOADER:
                // The adapters drop their cursors so the lists no longer read from data the loader
                // is releasing.
                subkeysAdapter.changeCursor(null);
                break;
            case USERS_LOADER:
                usersAdapter.changeCursor(null);
                break;
        }
    }

    @Override
    public String getScreenname() {
        return "pgp_key_detail";
    }

    public static class AlertDialogFragment extends DialogFragment {

        /**
         * Fragment-manager tag used when the delete confirmation is shown.
         */
        public static final String TAG = "DeleteDialogFragment";

        public static AlertDialogFragment newInstance(String type, long accountId, long keyRingId) {
            Bundle arguments = new Bundle();
            arguments.putString(TYPE_KEY, type);
            arguments.putLong(ACCOUNTID_KEY, accountId);
            arguments.putLong(KEY_RING_ID, keyRingId);
            AlertDialogFragment frag = new AlertDialogFragment();
            frag.setArguments(arguments);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Recomputed from the arguments, which survive recreation, so the dialog does not
            // depend on the activity's fields.
            final boolean isPrivate = getArguments().getString(TYPE_KEY).contains("private");
            final long accountId = getArguments().getLong(ACCOUNTID_KEY);

            return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pgp_key_details_delete_title)
                .setMessage(isPrivate ? R.string.pgp_key_details_delete_private : R.string.pgp_key_details_delete_public)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time. If the fragment is already detached, nothing is
                        // deleted.
                        Activity activity = getActivity();
                        KeyManager manager = KeyManager.fromAccountId(accountId);
                        //noinspection ConstantConditions
                        if (activity != null) {
                            manager.removeKeyRingByKeyRingId(activity, getArguments().getLong(KEY_RING_ID));
                            // The ring is removed before hasPrivateKey runs, so the check sees
                            // only the keys that remain. For example, deleting an account's only
                            // private key disables PGP for that account.
                            if (isPrivate && !manager.hasPrivateKey(activity))
                                MailProviderClient.setAccountPGPEnabled(accountId, false);

                            // RESULT_DELETED lets the caller know the ring is gone once this
                            // activity finishes.
                            activity.setResult(PGPKeysListActivity.RESULT_DELETED);
                            activity.finish();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create();
        }
    }
}
