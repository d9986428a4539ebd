/*
 * Asks the user whether to remove the recipients passed as arguments, listed one per row with a
 * singular or plural description. newInstance stores the addresses as an argument and onCreate
 * reads them back. onAttach takes the host as NoticeDialogListener, and onCreateDialog hides the
 * soft keyboard before building the view. Confirming calls the host's onRemoveInvalidAddresses,
 * while declining posts a CANCEL PublicDirectoryEvent on the default EventBus instead.
 */
package com.meltarix.portal.ui.pgp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.k9.R;
import com.meltarix.portal.k9ui.fragment.compose.EncryptedMailComposeFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class RemoveRecipientDialogFragment extends DialogFragment {

    public static final String TAG = "RemoveRecipientDialogFragment";
    /**
     * Bundle key under which newInstance always stores the recipient list.
     */
    public static final String ACCOUNTS_ARG = "ACCOUNTS";

    private NoticeDialogListener mListener;
    private Activity mActivity;
    private List<String> accountList;

    public static RemoveRecipientDialogFragment newInstance(List<String> accounts) {
        RemoveRecipientDialogFragment frag = new RemoveRecipientDialogFragment();
        Bundle args = new Bundle();
        // Bundle only accepts an ArrayList of strings, so any List is copied into one.
        args.putStringArrayList(ACCOUNTS_ARG, new ArrayList<String>(accounts));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(ACCOUNTS_ARG)) {
                // Arguments survive recreation, so the list is restored from here, not from a
                // field.
                accountList =  getArguments().getStringArrayList(ACCOUNTS_ARG);
            } else {
                Timber.w("No accounts found -> dismissing dialog");
                dismissAllowingStateLoss();
            }
        }
    }


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        // A host that does not implement NoticeDialogListener fails here with ClassCastException
        // at attach time, not later when the user confirms.
        mListener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.pgp_remove_recipient_title);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pgp_remove_recipient_dialog, null);

        // hideKeyboard uses mActivity. It relies on onAttach, which runs before onCreateDialog.
        hideKeyboard();
        setUpListView(contentView);
        setUpDescription(contentView);
        b.setView(contentView);

        b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Only the host is told; the dialog dismisses itself after either button.
                mListener.onRemoveInvalidAddresses();
            }
        });
        b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The cancel path skips mListener and reaches any EventBus subscriber, such as the
                // compose screen.
                EventBus.getDefault().post(new EncryptedMailComposeFragment.PublicDirectoryEvent(
                        EncryptedMailComposeFragment.PublicDirectoryEvent.Type.CANCEL));
            }
        });
        AlertDialog dialog = b.create();
        // A tap outside does not close the dialog, so the user has to choose. The back key can
        // still cancel it, and then neither callback runs.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // With HIDE_NOT_ALWAYS, a keyboard that was shown with SHOW_FORCED stays visible.
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setUpListView(View contentView) {
        ListView listView = (ListView) contentView.findViewById(R.id.pgp_remove_recipient_listView);
        // Each address is shown unchanged as one plain text row.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, accountList);
        listView.setAdapter(arrayAdapter);
    }

    private void setUpDescription(View contentView) {
        TextView description = (TextView)contentView.findViewById(R.id.pgp_remove_recipient_textView);

        // Exactly one address selects the singular text. Any other size, for example three,
        // selects the plural text.
        if (accountList.size() == 1) {
            description.setText(getResources().getText(R.string.pgp_remove_recipient_description_singular));
        } else {
            description.setText(getResources().getText(R.string.pgp_remove_recipient_description_plural));
        }
    }


    /**
     * Callback the hosting activity must implement; onAttach casts the activity to it.
     */
    public interface NoticeDialogListener {
        void onRemoveInvalidAddresses();
    }
}
