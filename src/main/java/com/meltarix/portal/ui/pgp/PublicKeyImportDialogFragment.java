/*
 * Shows a public key ring in a confirmation dialog and, on confirm, imports it into the account's
 * KeyManager, then notifies the hosting activity and shows an indefinite snackbar with the
 * outcome. The ring is drawn by a KeyView inside a ScrollView, and onCreateDialog needs both
 * fields set by newInstance beforehand. The confirm listener looks up the activity at click time
 * and reports back only while one is attached. The host must implement PublicKeySync, is cast to
 * BaseActivity for the snackbar view, and may implement NavigationDrawerDismisser to have its
 * drawer closed.
 */
package com.meltarix.portal.ui.pgp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.android.pgp.controller.key.KeyManager;
import com.meltarix.android.pgp.exception.PrettyGoodException;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.view.KeyView;
import com.meltarix.portal.android.lib.util.AbstractDialogFragment;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.NavigationDrawerDismisser;
import com.meltarix.portal.ui.pgp.keychain.PublicKeySync;

import java.io.IOException;

import javax.inject.Inject;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

public class PublicKeyImportDialogFragment extends AbstractDialogFragment {

    public static final String TAG = "PublicKeyImportDialogFragment";
    /**
     * The key ring to import. It is kept only in this field, so onCreateDialog sees null here
     * after the process is recreated.
     */
    private PGPKeyRingWrapper ring;
    /**
     * Account whose KeyManager receives the ring. The same id goes to tracking and to onKeySync.
     */
    private long accountId;

    @Inject
    Tracker trackerHelper;

    /**
     * The ring and account id are set as plain fields, not as arguments, so they live only on this
     * instance and must be set before onCreateDialog runs. The instance is retained, so they
     * survive a rotation.
     */
    public static PublicKeyImportDialogFragment newInstance(long accountId, PGPKeyRingWrapper ring) {
        PublicKeyImportDialogFragment fragment = new PublicKeyImportDialogFragment();
        fragment.ring = ring;
        fragment.accountId = accountId;
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Injection must come first; trackerHelper is null until this call and is used below.
        ComponentProvider.getApplicationComponent().inject(this);
        if (ring == null) {
            // The ring does not survive a recreated process; close instead of showing no key.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // Tracking runs only once the ring is present, so a dialog that closes early records
        // nothing.
        trackerHelper.callEnhancedTracker(null, accountId, TrackerSection.PGP_KEY_MANAGEMENT_IMPORT_PUBLIC_KEY);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

        View title = LayoutInflater.from(getActivity()).inflate(R.layout.pgp_import_keys_dialog_title, null);
        //noinspection ConstantConditions
        b.setCustomTitle(title);

        KeyView keyView = new KeyView(getActivity());
        keyView.updateKeyRingInfo(ring, 0);

        ScrollView scrollView = new ScrollView(getContext());

        // A long key description would not fit the dialog, so the KeyView sits in a ScrollView.
        scrollView.addView(keyView);
        b.setView(scrollView);

        b.setPositiveButton(R.string.pgp_import_key_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read once, so both branches use the same reference. If the fragment was detached
                // meanwhile, the key is still imported but no feedback is shown.
                final Activity activity = getActivity();
                try{
                    KeyManager manager = KeyManager.fromAccountId(accountId);
                    manager.importKeyRing(MailApplication.app, ring);
                    if (activity != null) {
                        if (!(activity instanceof PublicKeySync)) {
                            // This throw comes after the key has already been imported. The catch
                            // below does not handle ClassCastException, so the click fails with
                            // the import kept.
                            throw new ClassCastException(activity.toString() + " must implement PublicKeySync");
                        }
                        ((PublicKeySync)activity).onKeySync(accountId, false);
                        View snackbarView = ((BaseActivity)activity).getViewForSnackbar();

                        if (snackbarView != null) {
                            // On success the drawer is closed only when a snackbar view exists. In
                            // the failure branch it is closed first, regardless of the view.
                            if (activity instanceof NavigationDrawerDismisser)
                                ((NavigationDrawerDismisser) activity).dismissNavigationDrawer();

                            ColoredSnackbar.make(snackbarView, R.string.pgp_public_key_import_success, Snackbar.LENGTH_INDEFINITE).show();
                        }
                    }
                }catch(PrettyGoodException | IOException exception){
                    if (activity != null){
                        if (activity instanceof NavigationDrawerDismisser)
                            ((NavigationDrawerDismisser) activity).dismissNavigationDrawer();

                        View snackbarView = ((BaseActivity)activity).getViewForSnackbar();
                        if (snackbarView != null) {
                            ColoredSnackbar.make(snackbarView,
                                    R.string.pgp_public_key_import_failed, Snackbar.LENGTH_INDEFINITE).show();
                        }
                        // The exception is passed to Timber, so its stack trace is kept in the
                        // log.
                        Timber.i(exception, "Could not import public key");
                    }
                }
            }
        });
        b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dismissAllowingStateLoss();
            }
        });
        return b.create();
    }
}
