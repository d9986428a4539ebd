/*
 * Shows a chooser for how to add an attachment while composing: from a file, from the online drive
 * or by photo. The drive option appears, with a provider-specific label, only when all of these
 * hold: an account was passed in through setAccount, it uses the REST transport, it belongs to one
 * of the three supported providers, and the message is not encrypted. Otherwise the button and its
 * separator are hidden. Each click is forwarded to the compose fragment found by tag, and then the
 * dialog closes.
 */
package com.meltarix.portal.k9ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.R;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.k9ui.fragment.compose.MailComposeFragment;

public class ChooseAddAttachmentActionDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "choose_attachment";

    private static final String ENCRYPTED_COMPOSE = "encrypted_compose";

    /**
     * Not stored in the arguments: it survives rotation only because the instance is retained, and
     * it must be set before onCreateDialog or the drive option stays hidden.
     */
    private Account account;

    public static ChooseAddAttachmentActionDialogFragment newInstance(boolean isComposeEncrypted) {
        ChooseAddAttachmentActionDialogFragment frag = new ChooseAddAttachmentActionDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(ENCRYPTED_COMPOSE, isComposeEncrypted);
        frag.setArguments(args);
        // Retaining the instance is what keeps the account field across configuration changes.
        frag.setRetainInstance(true);
        return frag;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_attachment_action);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_choose_attachment_action, null);

        Button add_sd_button = (Button) view.findViewById(R.id.add_attachment_from_smartdrive);

        boolean isComposeEncrypted = getArguments().getBoolean(ENCRYPTED_COMPOSE, false);

        // The null check has to come first, because isSmartDriveCapable dereferences account.
        if (account != null && account.isUsingRestTransport() && !isComposeEncrypted && isSmartDriveCapable()) {
            if (account.isGMXNet()) {
                add_sd_button.setText(R.string.add_attachment_from_smartdrive_action_gmx);
            } else if (account.isWEBDE()) {
                add_sd_button.setText(R.string.add_attachment_from_smartdrive_action_webde);
            } else {
                add_sd_button.setText(R.string.add_attachment_from_smartdrive_action_mailcom);
            }
        } else {
            // Hide smart drive button
            add_sd_button.setVisibility(View.GONE);
            view.findViewById(R.id.add_attachment_from_smartdrive_separator).setVisibility(View.GONE);
        }

        // Bind events
        view.findViewById(R.id.add_attachment).setOnClickListener(this);
        // This listener is bound even when the button is hidden; a GONE view receives no clicks.
        view.findViewById(R.id.add_attachment_from_smartdrive).setOnClickListener(this);
        view.findViewById(R.id.add_attachment_photo).setOnClickListener(this);

        builder.setView(view);
        return builder.create();
    }

    /**
     * Covers the three providers that get a label above; any other account hides the drive option.
     */
    private boolean isSmartDriveCapable() {
        return account.isGMXNet() || account.isWEBDE() || account.isGMXCom();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The compose fragment must be registered in the activity's fragment manager under the tag
        // "MailComposeFragment" for any of the actions to reach it.
        MailComposeFragment composeFragment = (MailComposeFragment) getActivity().getSupportFragmentManager().
                findFragmentByTag("MailComposeFragment");

        if (id == R.id.add_attachment) {
            composeFragment.pickAttachment();
        } else if (id == R.id.add_attachment_from_smartdrive) {
            // With no active connection only a toast is shown, and the dialog still closes below.
            if (NetworkUtils.hasActiveNetworkConnection(getActivity())) {
                composeFragment.pickAttachmentFromSmartDrive();
            } else {
                Toast.makeText(getActivity(), R.string.toast_no_connection, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.add_attachment_photo) {
            composeFragment.pickPhotoAttachment();
        }
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // On a retained instance, the dialog's dismiss listener is cleared before the view is torn
        // down during a configuration change. Otherwise the fragment's onDismiss would fire and
        // remove the fragment instead of showing the dialog again.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }
}
