/*
 * Shows a searchable contact list loaded through a cursor loader and, when a subclass enables it,
 * a strip of recipient chips kept in step with the list's selection. Subclasses decide the menu,
 * the choice mode, which contacts are loaded and which JIDs are passed as exclusions, through the
 * abstract hooks. A change in the search text is stored in contactsFilter and restarts the loader,
 * and loadData reads that filter. Tapping a contact adds a chip and toggles the adapter selection,
 * while deleting a chip toggles it back through a listener. The filter, the list scroll state and
 * the selected recipients are kept across recreation in the saved-instance Bundle.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltarix.portal.k9ui.chips.RecipientChipView.Recipient;
import com.meltarix.portal.k9ui.chips.RecipientsContainer;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactListAdapter;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public abstract class ContactsSelectionFragment extends CursorLoaderBoundFragment
                                                implements AdapterView.OnItemClickListener {
    /**
     * Loader id returned by getLoaderId and also passed to restartLoader by the search listener,
     * so a query change reloads this same loader.
     */
    private static final int CONTACTS_LOADER_ID = 1000304;

    private static final String STATE_SELECTED_RECIPIENTS = "selectedRecipients";
    private static final String STATE_CONTACTS_FILTER = "contactsFilter";
    private static final String STATE_CONTACTS_LIST = "contactsList";

    /**
     * Current search text, where empty means no filter; loadData reads it on every load and
     * updateEmptyView puts it into the empty-list message.
     */
    protected String contactsFilter = "";

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject
    MessengerSettings messengerSettings;
    @Inject
    ProfilePictureLoader profilePictureLoader;
    @Inject
    DynamicDataProvider dynamicDataProvider;

    private View emptyContactsListView;
    private RecipientsContainer recipientsView;
    private View recipientsContainer;
    private View recipientsContainerDivider;
    private ListView contactsListView;
    private ContactListAdapter contactListAdapter;

    /**
     * Set from the start of search view restoration until the posted setQuery has run; while it is
     * true, query changes leave contactsFilter and the loader alone.
     */
    private boolean restoringSearchViewSavedState;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Scroll state read from the saved Bundle in onCreate; loadFinished applies it once and then
     * clears it.
     */
    private Parcelable contactListSavedState;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @Inject fields, which loadData and initContactsListView read later.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        if (savedInstanceState != null) {
            contactsFilter = savedInstanceState.getString(STATE_CONTACTS_FILTER);
            contactListSavedState = savedInstanceState.getParcelable(STATE_CONTACTS_LIST);
        }
        // Without this call onCreateOptionsMenu is not invoked, and the search view is never set
        // up.
        setHasOptionsMenu(true);
    }

    @CallSuper
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu must be inflated before initSearchView, because that method looks up the search
        // item in it.
        inflater.inflate(getMenuResource(), menu);
        initSearchView(menu);

        final Context context = getContext();
        // Tinting is skipped while the fragment has no Context; otherwise every item in the menu,
        // including subclass items, gets the theme's navigation bar tint.
        if (context != null) {
            final int color = Utils.getThemeResId(context, R.attr.navigationBarTintColor);
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                DrawableTintUtils.tintIcon(context, item, color);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_selection, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecipientsView(view);
        initContactsListView(view, savedInstanceState);
    }

    protected int getMenuResource() {
        return R.menu.menu_contacts_selection;
    }

    /**
     * Returns null until initRecipientsView has set recipientsView.
     */
    public List<Recipient> getSelectedRecipients() {
        return recipientsView != null ? recipientsView.getRecipients() : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recipients are saved only when chips are in use, and they are copied into an ArrayList
        // because putParcelableArrayList takes that type.
        if (isRecipientsEnabled() && recipientsView != null) {
            final List<Recipient> recipients = recipientsView.getRecipients();
            outState.putParcelableArrayList(STATE_SELECTED_RECIPIENTS,
                    new ArrayList<>(recipients));
        }
        outState.putString(STATE_CONTACTS_FILTER, contactsFilter);
        outState.putParcelable(STATE_CONTACTS_LIST, contactsListView.onSaveInstanceState());
    }

    @Override
    public int getLoaderId() {
        return CONTACTS_LOADER_ID;
    }

    @Override
    public CursorAdapter getAdapter() {
        return contactListAdapter;
    }

    @Override
    public Loader<Cursor> loadData(final ServiceBinder binder) {
        final String ownJid = messengerSettings.getUserId();
        final String ownPhoneNumber = messengerSettings.getPhoneNumber();
        if (isLoadOnlyMessengerContacts()) {
            return TextUtils.isEmpty(contactsFilter) ? databaseConnection.loadMessengerUsersWithout(getFilterByJids(), ownJid, ownPhoneNumber) :
                    databaseConnection.loadMessengerUsersWithout(getFilterByJids(), contactsFilter, ownJid, ownPhoneNumber);
        } else {
            return TextUtils.isEmpty(contactsFilter) ? databaseConnection.loadUsersWithout(getFilterByJids(), ownJid, ownPhoneNumber) :
                    databaseConnection.loadUsersWithout(getFilterByJids(), contactsFilter, ownJid, ownPhoneNumber);
        }
    }

    @Override
    public void loadFinished() {
        // The saved state is applied only on the first load that finishes after recreation;
        // clearing it stops later reloads, such as those after a filter change, from jumping back
        // to the old scroll position.
        if (contactListSavedState != null) {
            contactsListView.onRestoreInstanceState(contactListSavedState);
            contactListSavedState = null;
        }
    }

    @Override
    public void loggedIn() {
        super.loggedIn();
        runContactsSyncIfRequired();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Taps do nothing unless chips are enabled and the chip view exists.
        if (isRecipientsEnabled() && recipientsView != null) {
            final Cursor cursor = getCursorAtPosition(position);
            final Recipient contact = recipientFromContactCursor(cursor);


            // For a contact that is already selected, only the chip is removed here; the selection
            // change for a removal happens only in the onRecipientDeleted listener set in
            // initRecipientsView.
            if (contactListAdapter.isContactSelected(cursor)) {
                if (contact != null) {
                    recipientsView.deleteChip(contact);
                }
            } else {
                // A null contact, meaning no contact id could be read from the row, gets no chip,
                // but its adapter selection is still toggled.
                if (contact != null) {
                    recipientsView.addChip(contact);
                }
                contactListAdapter.changeContactSelection(cursor);
                // After a pick the query is cleared, and contactsFilter is reset as well, so the
                // stored filter is empty even when search is disabled.
                if (isContactSearchEnabled()) {
                    searchView.setQuery("", false);
                }
                contactsFilter = "";
            }
        }
    }

    /**
     * Returns the adapter's cursor moved to the row at position, as ListView.getItemAtPosition
     * gives for a CursorAdapter.
     */
    protected Cursor getCursorAtPosition(int position) {
        return (Cursor) contactsListView.getItemAtPosition(position);
    }

    /**
     * Called on each query change before the reload, so the empty-list text names the current
     * filter, for example search_contacts_empty formatted with "an".
     */
    protected void updateEmptyView(final View emptyView) {
        ((TextView) emptyView).setText(getString(R.string.search_contacts_empty, contactsFilter));
    }

    /**
     * All three views are looked up even when chips are disabled; the container and the divider
     * may be missing from the layout, which is why updateRecipientsVisibility checks them for
     * null.
     */
    private void initRecipientsView(final View view) {
        recipientsView = (RecipientsContainer) view.findViewById(R.id.recipients_view);
        recipientsContainer = view.findViewById(R.id.recipients_container);
        recipientsContainerDivider = view.findViewById(R.id.recipients_container_divider);
        if (isRecipientsEnabled()) {
            updateRecipientsVisibility(View.VISIBLE);
            // onRecipientAdded is empty because onItemClick toggles the selection itself when it
            // adds a chip; a deletion is mirrored here through a one-row cursor built from the
            // recipient.
            recipientsView.addOnRecipientsChangedListener(new RecipientsContainer.OnRecipientsChangedListener() {
                @Override
                public void onRecipientAdded(final Recipient recipient) {

                }

                @Override
                public void onRecipientDeleted(final Recipient recipient) {
                    final Cursor cursor = contactCursorFromRecipient(recipient);
                    contactListAdapter.changeContactSelection(cursor);
                }
            });

            // Tapping the chip strip expands the search action view; searchMenuItem is set in
            // initSearchView when the options menu is created.
            recipientsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    MenuItemCompat.expandActionView(searchMenuItem);
                }
            });
        } else if (recipientsView != null) {
            updateRecipientsVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the whole container when the layout has one, or else the chip view alone; the
     * divider gets the same visibility.
     */
    private void updateRecipientsVisibility(final int visibility) {
        if (recipientsContainer != null) {
            recipientsContainer.setVisibility(visibility);
        } else {
            recipientsView.setVisibility(visibility);
        }

        if (recipientsContainerDivider != null) {
            recipientsContainerDivider.setVisibility(visibility);
        }
    }


    private void initContactsListView(final View view, @Nullable final Bundle savedInstanceState) {
        contactsListView = (ListView) view.findViewById(R.id.contact_list_view);
        // A new adapter is built on every onViewCreated, so the selection is rebuilt below from
        // the saved recipients.
        contactListAdapter = new ContactListAdapter(
                getActivity(),
                getContactsChoiceMode(),
                profilePictureLoader,
                databaseConnection,
                dynamicDataProvider
        );
        contactsListView.setOnItemClickListener(this);
        contactsListView.setAdapter(contactListAdapter);

        // Each saved recipient is selected again by its JID when it has one, or otherwise by its
        // phone number; the boolean tells the adapter which key it receives.
        if (savedInstanceState != null) {
            final List<Recipient> recipients = savedInstanceState.getParcelableArrayList(STATE_SELECTED_RECIPIENTS);
            if (recipients != null) {
                for (final Recipient recipient : recipients) {
                    if (recipient.jid != null) {
                        contactListAdapter.changeContactSelection(recipient.jid, true);
                    } else {
                        contactListAdapter.changeContactSelection(recipient.phoneNumber, false);
                    }
                }
            }
        }
        // ListView shows this android.R.id.empty view in place of the list whenever the adapter
        // has no rows.
        emptyContactsListView = view.findViewById(android.R.id.empty);

        contactsListView.setEmptyView(emptyContactsListView);
    }

    /**
     * Returns null when no contact id can be read from the row; otherwise the name and the image
     * are looked up by that id, while the JID and the phone number come straight from the cursor
     * columns.
     */
    private Recipient recipientFromContactCursor(final Cursor cursor) {
        final String userId = Utils.getSelectedContactId(cursor);
        if (userId == null) {
            return null;
        }
        return new Recipient(dynamicDataProvider.getUserName(userId),
                databaseConnection.getUserImage(userId),
                cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID)),
                cursor.getString(cursor.getColumnIndex(Database.COLUMN_PHONE_NUMBER)));
    }

    /**
     * Builds a one-row cursor that uses the contact list's column names and sits on its row, so
     * changeContactSelection can read it like a list row.
     */
    private static Cursor contactCursorFromRecipient(final Recipient recipient) {
        final String[] keys = new String[]{Database.COLUMN_NAME,
                Database.COLUMN_CONTACT_IMAGE_URI,
                Database.COLUMN_JID,
                Database.COLUMN_PHONE_NUMBER
        };
        final MatrixCursor matrixCursor = new MatrixCursor(keys);
        matrixCursor.addRow(new String[]{recipient.name, recipient.image, recipient.jid, recipient.phoneNumber});
        matrixCursor.moveToFirst();
        return matrixCursor;
    }

    /**
     * The flag is cleared before the sync is triggered, so each request for a sync causes one
     * trigger; serviceBinder comes from the base fragment.
     */
    private void runContactsSyncIfRequired() {
        if (messengerSettings.isContactsSyncRequired()) {
            messengerSettings.setContactsSyncRequired(false);
            serviceBinder.triggerContactsSync();
        }
    }

    private void initSearchView(final Menu menu) {
        // The search item is looked up even when search is disabled, because the chip strip's
        // click handler expands it.
        searchMenuItem = menu.findItem(R.id.action_search);
        if (isContactSearchEnabled()) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            final View editText = searchView.findViewById(R.id.search_src_text);
            // Centers the query text vertically inside the search view.
            if (editText != null) {
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editText.getLayoutParams();
                params.gravity = Gravity.CENTER_VERTICAL;
            }

            searchView.setQueryHint(searchMenuItem.getTitle());
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String newFilter) {
                    // Returning false leaves submit handling to the SearchView; filtering already
                    // happens on every text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newFilter) {
                    // A change that equals the stored filter, or one that arrives during
                    // restoration, is ignored, so restoring the saved text does not reload the
                    // list again. For example, after recreation with the filter "an", neither
                    // expanding the view nor the posted setQuery("an") touches the loader.
                    if (!newFilter.equals(contactsFilter) && !restoringSearchViewSavedState) {
                        contactsFilter = newFilter;
                        updateEmptyView(emptyContactsListView);
                        getLoaderManager().restartLoader(
                                CONTACTS_LOADER_ID, null,
                                ContactsSelectionFragment.this);
                    }
                    return true;
                }
            });
            // A saved non-empty filter reopens the search view; setQuery is posted so it runs
            // after the expansion, and only then is the guard flag cleared.
            if (!TextUtils.isEmpty(contactsFilter)) {
                restoringSearchViewSavedState = true;
                MenuItemCompat.expandActionView(searchMenuItem);
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(contactsFilter, false);
                        restoringSearchViewSavedState = false;
                    }
                });
            }
        }
    }

    /**
     * Controls whether the chip strip is shown and whether taps select contacts.
     */
    protected abstract boolean isRecipientsEnabled();

    /**
     * When true, loadData queries messenger users only; when false, it queries all users.
     */
    protected abstract boolean isLoadOnlyMessengerContacts();

    /**
     * When false, no search view is set up and searchView stays null.
     */
    protected abstract boolean isContactSearchEnabled();

    protected abstract int getContactsChoiceMode();

    /**
     * These JIDs are passed to every query in loadData.
     */
    protected abstract List<String> getFilterByJids();
}
