/*
 * Dialog that shows the public keys found for recipients and reports the user's choice over the
 * default EventBus. The caller passes the key infos and the account through newInstance.
 * onCreateDialog injects dependencies, records a tracking event, inflates the title and body
 * layouts, binds the list view and fills it through a small adapter. Confirm posts IMPORT_ACCEPTED
 * and cancel posts CANCEL, leaving the import itself to whoever receives the event.
 */
package com.meltarix.portal.ui.pgp.publicdirectory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.android.pgp.openpgp.PGPKeyInfoWrapper;
import com.meltarix.android.pgp.view.KeyView;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.fragment.compose.EncryptedMailComposeFragment;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class PublicKeysImportDialogFragment extends AbstractDialogFragment {

    public static final String TAG = "PublicKeysImportDialogFragment";

    @Bind(R.id.pgp_remove_keys_listView) ListView list;

    @Inject Tracker trackerHelper;

    private List<PGPKeyInfoWrapper> keys = new ArrayList<>();

    private long accountId;

    /**
     * Keys and account id are kept in plain fields, not in the arguments bundle, and the list
     * reaches the adapter by reference.
     */
    public static PublicKeysImportDialogFragment newInstance(long accountId, List<PGPKeyInfoWrapper> keys) {
        PublicKeysImportDialogFragment dialogFragment = new PublicKeysImportDialogFragment();
        dialogFragment.keys = keys;
        dialogFragment.accountId = accountId;
        return dialogFragment;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Injection has to come first, because trackerHelper stays null until it runs.
        ComponentProvider.getApplicationComponent().inject(this);
        trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.PGP_KEY_MANAGEMENT_IMPORT_PUBLIC_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogTitle = inflater.inflate(R.layout.pgp_import_keys_dialog_title, null);
        View view = inflater.inflate(R.layout.pgp_import_keys_dialog, null);
        // Binding is what sets list, so it has to precede setAdapter.
        ButterKnife.bind(this, view);

        list.setAdapter(new PGPKeyInfosAdapter(getActivity(), keys));

        builder.setView(view);
        builder.setCustomTitle(dialogTitle);
        builder.setPositiveButton(R.string.pgp_import_key_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                // The event is posted only while the fragment is attached, and AlertDialog
                // dismisses itself after a button click either way.
                if (activity != null) {
                    EventBus.getDefault().post(
                            new EncryptedMailComposeFragment.PublicDirectoryEvent(EncryptedMailComposeFragment.PublicDirectoryEvent.Type.IMPORT_ACCEPTED));
                } else {
                    Timber.w("no activity");
                }
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new EncryptedMailComposeFragment.PublicDirectoryEvent(EncryptedMailComposeFragment.PublicDirectoryEvent.Type.CANCEL));
                // Allowing state loss lets the dismissal go through even after the activity state
                // has been saved.
                dismissAllowingStateLoss();
            }
        });

        return builder.create();
    }

    private static class PGPKeyInfosAdapter extends BaseAdapter {

        private final Context context;

        private final List<PGPKeyInfoWrapper> keys;

        public PGPKeyInfosAdapter(Context context, List<PGPKeyInfoWrapper> keys) {
            this.context = context;
            this.keys = keys;
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public PGPKeyInfoWrapper getItem(int index) {
            return keys.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Positions double as ids, so an id is stable only while the list is unchanged.
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new KeyView is built for each row, and convertView is never reused.
            KeyView keyView = new KeyView(context);
            keyView.updateKeyRingInfo(getItem(position), 2);
            return keyView;
        }
    }
}
