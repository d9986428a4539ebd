/*
 * Renders one contact per cursor row: a picture, a display name, an optional phone number line,
 * and either a checkbox or a trusted-contact icon. The identifier for picture, name and selection
 * is the row's JID when that column is non-empty, and the phone number otherwise. Selection state
 * is the set of chosen identifiers plus a count of how many of them are registered users. When
 * that count reaches 2, rows of unregistered contacts are dimmed. newView stores a
 * ContactViewHolder in the row's tag and bindView reads it back, so a row must come from newView
 * before it is bound.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import java.util.HashSet;
import java.util.Set;

public class ContactListAdapter extends CursorAdapter  {

    private final LayoutInflater inflater;
    public static final float GRAYED_OUT_CONTACT_ALPHA = 0.6f;
    private Set<String> selectedContacts;

    private int choiceMode;

    private int selectedRegisteredUsers;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    private final DynamicDataProvider dynamicDataProvider;
    private final ProfilePictureLoader profilePictureLoader;


    public ContactListAdapter(Context context,
                              int choiceMode,
                              ProfilePictureLoader profilePictureLoader, DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                              DynamicDataProvider dynamicDataProvider) {
        // No cursor is given at construction and the flags are 0, so a cursor has to be supplied
        // later through changeCursor before any rows appear.
        super(context, null, 0);

        inflater = LayoutInflater.from(context);

        selectedContacts = new HashSet<>();

        this.choiceMode = choiceMode;
        this.profilePictureLoader = profilePictureLoader;
        this.databaseConnection=databaseConnection;
        this.dynamicDataProvider=dynamicDataProvider;
    }



    /**
     * Reads the identifier and the registered flag from the row the cursor is currently on, so the
     * cursor must already be positioned on that contact.
     */
    public void changeContactSelection(Cursor contactCursor) {
        changeContactSelection(contactIdentifier(contactCursor), isUserARegisteredUser(contactCursor));
    }

    /**
     * Toggles membership. The registered counter only stays correct if the caller passes the same
     * flag when it selects and later deselects the same identifier. For example, selecting two
     * registered users raises the count to 2, which dims every unregistered row on the next bind.
     */
    public void changeContactSelection(String contactIdentifier, boolean isUserARegisteredUser) {
        if (selectedContacts.contains(contactIdentifier)) {
            selectedContacts.remove(contactIdentifier);
            if (isUserARegisteredUser) {
                selectedRegisteredUsers--;
            }
        } else {
            selectedContacts.add(contactIdentifier);
            if (isUserARegisteredUser) {
                selectedRegisteredUsers++;
            }
        }

        // Rebinds every row, because a change in the counter can change the alpha of rows other
        // than the toggled one.
        notifyDataSetChanged();
    }

    public boolean isContactSelected(Cursor contactCursor) {
        return selectedContacts.contains(contactIdentifier(contactCursor));
    }

    private String contactIdentifier(Cursor contactCursor) {
        return isUserARegisteredUser(contactCursor)
                ? contactCursor.getString(contactCursor.getColumnIndex(Database.COLUMN_JID))
                : contactCursor.getString(contactCursor.getColumnIndex(Database.COLUMN_PHONE_NUMBER));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView, so each view lookup happens once per row view rather
        // than on every bind.
        final ContactViewHolder holder = (ContactViewHolder) view.getTag();

        profilePictureLoader.loadUserPicture(contactIdentifier(cursor), holder.getUserImageView(), R.dimen.two_line_item_avatar_size);

        String displayName = dynamicDataProvider.getUserName(contactIdentifier(cursor));

        holder.getUserTextView().setText(displayName);
        renderContactPhoneNumber(holder, cursor);
        renderContactAccessoryView(holder, cursor);
        renderContactAlpha(holder, cursor);
    }

    /**
     * Only unregistered contacts with more than one number show the row's number, because that
     * line is what tells apart rows of the same person. A count of 3 shows the number and a count
     * of 1 hides it. GONE removes the line from the layout, unlike INVISIBLE.
     */
    private void renderContactPhoneNumber(ContactViewHolder holder, Cursor cursor) {
        if (!isUserARegisteredUser(cursor)) {
            final int numPhoneNumbers = cursor.getInt(cursor.getColumnIndex(Database.COLUMN_NUM_PHONE_NUMBERS));
            if (numPhoneNumbers > 1) {
                holder.getStatusMessageTextView().setVisibility(View.VISIBLE);
                final String phoneNumber = cursor.getString(cursor.getColumnIndex(Database.COLUMN_PHONE_NUMBER));
                holder.getStatusMessageTextView().setText(phoneNumber);
            } else {
                holder.getStatusMessageTextView().setVisibility(View.GONE);
            }
        } else {
            holder.getStatusMessageTextView().setVisibility(View.GONE);
        }
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so a row counts as registered only if it
     * has a non-empty JID.
     */
    private boolean isUserARegisteredUser(Cursor cursor) {
        return !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID)));
    }

    /**
     * In multiple-choice mode the checkbox mirrors selection. Otherwise the checkbox is INVISIBLE,
     * which keeps its space, and the trusted icon appears only when databaseConnection reports the
     * JID as trusted. A null JID hides the icon without querying.
     */
    private void renderContactAccessoryView(ContactViewHolder holder, Cursor cursor) {
        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isContactSelected(cursor));
        } else {
            holder.checkBox.setVisibility(View.INVISIBLE);

            String recipientToCheck = cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID));
            if(recipientToCheck!=null) {
                boolean userIsTrusted = databaseConnection.isUserTrusted(recipientToCheck);
                holder.trustedContactView.setVisibility(userIsTrusted ? View.VISIBLE:View.INVISIBLE);
            }else{
                holder.trustedContactView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Registered contacts are always fully opaque. Unregistered ones drop to
     * GRAYED_OUT_CONTACT_ALPHA (0.6) once two or more registered users are selected.
     */
    private void renderContactAlpha(ContactViewHolder holder, Cursor cursor) {
        if (isUserARegisteredUser(cursor)) {
            holder.getItemView().setAlpha(1.0f);
        } else if (selectedRegisteredUsers >= 2) {
            holder.getItemView().setAlpha(GRAYED_OUT_CONTACT_ALPHA);
        } else {
            holder.getItemView().setAlpha(1.0f);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflateLayout(parent);
        ContactViewHolder holder = new ContactViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        LogUtils.d("Picasso_ContactList", "Swap cursor called");
        super.changeCursor(cursor);
    }


    /**
     * attachToRoot is false because the list attaches the row itself. The parent is still passed
     * so that the layout params are resolved.
     */
    View inflateLayout(ViewGroup parent) {
        return inflater.inflate(R.layout.row_contactlist_2lines, parent, false);
    }

    /**
     * Caches the row's child views, looked up once by id. The outer adapter reaches checkBox and
     * trustedContactView directly, since nested private fields are visible to it.
     */
    static class ContactViewHolder {
        private final View itemView;
        private final ImageView userImage;
        private final TextView userName;
        private final TextView txtStatusLine;
        private final CheckBox checkBox;
        private final ImageView trustedContactView;

        public ContactViewHolder(View itemView) {
            this.itemView = itemView;

            userImage = (ImageView) itemView.findViewById(R.id.imgUserImage);
            userName = (TextView) itemView.findViewById(R.id.txtChatName);
            txtStatusLine = (TextView) itemView.findViewById(R.id.txtStatusMessage);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            trustedContactView = (ImageView) itemView.findViewById(R.id.trusted_contact_icon);
        }

        public View getItemView() {
            return itemView;
        }

        public ImageView getUserImageView() {
            return userImage;
        }

        public TextView getUserTextView() {
            return userName;
        }
        public TextView getStatusMessageTextView() {
            return txtStatusLine;
        }
        public ImageView  getTrustedContactView() {
            return trustedContactView;
        }

    }

}
