/*
 * Lists the trusted users in a RecyclerView fed by a cursor loader, and lets the user untrust one
 * through onRemoveTrustedUser, with a snackbar whose undo restores the trust. onRemoveTrustedUser
 * is called by the action mode's untrust item and is also handed to the swipe callback through
 * TrustedUserActionsCallback. Dependencies are injected in onCreate, onViewCreated builds the list
 * and the swipe helper, and onActivityCreated starts the loader. onLoadFinished then swaps in the
 * cursor, switches the progress and empty views and restores any saved action mode.
 * TrustedUserSelectionChangedEvent, received only between onResume and onPause, starts or finishes
 * the action mode. onSaveInstanceState writes the shared state (actionMode, the callback's user
 * name and the adapter's selected position), and restoreSavedInstanceState reads it back.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.ProfileActivity;
import com.meltarix.portal.mobilemessenger.library.events.ContactSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.events.TrustedUserSelectionChangedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactListAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactsListRecyclerViewAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.RecyclerItemClickListener;
import com.meltarix.portal.mobilemessenger.library.ui.misc.TrustedContactsSwipeCallback;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.MenuColorizer;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Fragment for showing all trusted users.
 *
 */

public class TrustedUsersFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TrustedUserActionsCallback,
        RecyclerItemClickListener.OnItemClickListener {

    public static final String TAG = TrustedUsersFragment.class.getSimpleName();

    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreSavedInstanceState.
     */
    private static final String STATE_KEY_ACTION_MODE_ENABLED = "action_mode_enabled";
    private static final String STATE_KEY_SELECTED_USER_NAME = "selected_user_name";
    private static final String STATE_KEY_SELECTED_USER_POSITION = "selected_user_position";

    private RecyclerView trustedUsersRecyclerView;
    private ContactsListRecyclerViewAdapter trustedUsersAdapter;
    private ActionMode actionMode;
    private TrustedUsersActionModeCallback actionModeCallback;
    /**
     * Holds the Bundle from onCreate until the first load finishes, then is cleared so the restore
     * happens only once.
     */
    private Bundle savedInstanceState;
    /**
     * initLoader must use this same id so that a recreated fragment connects to the loader that
     * already exists.
     */
    private static final int LOADER_ID_TRUSTED_USERS = 20;
    private View progress;
    private TextView emptyTextView;
    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject
    ProfilePictureLoader profilePictureLoader;
    @Inject
    EventBus eventBus;
    @Inject
    DynamicDataProvider dynamicDataProvider;
    @ProfileActivity
    @Inject
    Class<? extends AppCompatActivity> profileActivityClass;

    // Required empty public constructor
    public TrustedUsersFragment() {

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment TrustedUsersFragment.
     */
    public static TrustedUsersFragment newInstance() {
        TrustedUsersFragment fragment = new TrustedUsersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection unchecked
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        // The saved state is kept because the selection can only be restored once the list data
        // arrives in onLoadFinished.
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_trusted_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list must be built first, because initSwipeHelper attaches to
        // trustedUsersRecyclerView.
        initTrustedUsersListView(view);
        initSwipeHelper();
        emptyTextView = (TextView) view.findViewById(android.R.id.empty);
        progress = view.findViewById(android.R.id.progress);
    }

    private void initTrustedUsersListView(View rootView) {
        Activity activity = getActivity();
        // When there is no activity, nothing is set up, so trustedUsersRecyclerView and
        // trustedUsersAdapter stay null.
        if (activity != null) {
            trustedUsersRecyclerView = (RecyclerView) rootView.findViewById(R.id.trusted_users_list);
            trustedUsersRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            // The inner ContactListAdapter is wrapped by ContactsListRecyclerViewAdapter, and the
            // wrapper is what the RecyclerView and the rest of this class use.
            final ContactListAdapter internalAdapter = new ContactListAdapter(activity, 0,
                    profilePictureLoader, databaseConnection, dynamicDataProvider);
            trustedUsersAdapter = new ContactsListRecyclerViewAdapter(activity, internalAdapter,
                    eventBus, dynamicDataProvider);
            trustedUsersRecyclerView.setAdapter(trustedUsersAdapter);
            // Taps reach this fragment's onItemClick through RecyclerItemClickListener.
            trustedUsersRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(activity, this));
        }
    }

    private void initSwipeHelper() {
        TrustedContactsSwipeCallback swipeCallback = new TrustedContactsSwipeCallback(getActivity(), this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(trustedUsersRecyclerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The progress view shows and the empty text stays hidden until the first load reports its
        // row count.
        progress.setVisibility(View.VISIBLE);
        emptyTextView.setVisibility(View.INVISIBLE);
        LogUtils.d(TAG, "calling initLoader()");
        // initLoader reuses a loader that already has this id, for example after a configuration
        // change, and otherwise calls onCreateLoader; in both cases the results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID_TRUSTED_USERS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // id and args are ignored, since this fragment uses only the one loader.
        return databaseConnection.loadTrustedUsers();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        LogUtils.d(TAG, "loaded data, count = " + data.getCount());
        progress.setVisibility(View.INVISIBLE);
        trustedUsersAdapter.swapCursor(data);
        // For example, a cursor with 0 rows shows the empty text, and one with 3 rows hides it.
        emptyTextView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
        // This runs after swapCursor, so the saved position points into rows that are already
        // loaded.
        restoreSavedInstanceState();
    }

    private void restoreSavedInstanceState() {
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_KEY_ACTION_MODE_ENABLED)) {
                int savedSelectedPosition = savedInstanceState.getInt(STATE_KEY_SELECTED_USER_POSITION);
                trustedUsersAdapter.setSelectedPosition(savedSelectedPosition);
                String savedSelectedName = savedInstanceState.getString(STATE_KEY_SELECTED_USER_NAME);
                startActionMode(savedSelectedName);
            }
            // Cleared so that later load results, such as those after a trust change, do not start
            // the action mode again.
            savedInstanceState = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the cursor away from the adapter when the loader resets.
        trustedUsersAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, paired with the unregister call in
        // onPause.
        eventBus.register(this);
        AnalyticsTrackerInstance.trackPI("trustedlist");
    }

    /**
     * EventBus calls this method by its onEvent name while the fragment is registered. A selection
     * starts the action mode or retitles it; a deselection finishes it, and onDestroyActionMode
     * then clears actionMode.
     */
    public void onEvent(TrustedUserSelectionChangedEvent event) {
        if (event.selected) {
            startActionMode(event.userName);
        } else if (actionMode != null) {
            actionMode.finish();
        }
        LogUtils.d(TAG, "Starting action mode");
    }

    @Override
    public void onItemClick(View view, int position) {
        // The cursor's position is saved and put back around the lookup, so the adapter's shared
        // cursor stays where it was; if moveToPosition fails because the position is out of range,
        // nothing is posted.
        Cursor cursor = trustedUsersAdapter.getCursor();
        if (cursor != null) {
            int oldPosition = cursor.getPosition();
            if (cursor.moveToPosition(position)) {
                String userId = Utils.getSelectedContactId(cursor);
                ContactSelectedEvent event =
                        new ContactSelectedEvent(userId,null, null, null);
                eventBus.post(event);
                cursor.moveToPosition(oldPosition);
            }
        }
    }

    private void startActionMode(String userName) {
        // The callback is created once and reused, and its name is set before the mode is started
        // or invalidated, so the title reads the new name.
        if (actionModeCallback == null) {
            actionModeCallback = new TrustedUsersActionModeCallback();
        }
        actionModeCallback.selectedUserName = userName;
        // If the mode is already showing, invalidate makes onPrepareActionMode set the new title
        // instead of starting a second mode; the cast needs the host to be an AppCompatActivity.
        if (actionMode == null) {
            actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
        } else {
            actionMode.invalidate();
        }
    }

    @Override
    public void onRemoveTrustedUser(int position) {
        Cursor cursor = trustedUsersAdapter.getCursor();
        if (cursor != null) {
            int oldPosition = cursor.getPosition();
            if (cursor.moveToPosition(position)) {
                // Reads the JID of the row at the given position; the cursor is put back to its
                // old position afterwards.
                final String userJid = cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID));
                String userName = dynamicDataProvider.getUserName(userJid);
                // The trusted record is fetched before setUserNotTrusted, so its key id is still
                // there for the undo.
                final TrustedUser trustedUser = databaseConnection.getTrustedUser(userJid);
                databaseConnection.setUserNotTrusted(userJid);
                displayUndoSnackbar(userName, userJid, trustedUser.getTrustedKeyId());
                cursor.moveToPosition(oldPosition);
                AnalyticsTrackerInstance.trackEvent("useruntrusted");
            }
        }
    }

    /**
     * The undo trusts the user again with the JID and key id captured at removal; if the view is
     * gone, no snackbar is shown and no undo is offered.
     */
    private void displayUndoSnackbar(String userName, final String userJid, final byte[] trustedKeyId) {
        if (getView() != null) {
            String message = getString(R.string.user_not_trusted_anymore, userName);
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    databaseConnection.setUserTrusted(userJid, trustedKeyId);
                    AnalyticsTrackerInstance.trackEvent("usertrusted");
                }
            });
            Utils.showCustomSnackbar(snackbar, getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved only while an action mode is showing, and it is what
        // restoreSavedInstanceState reads after the next load.
        if (actionMode != null) {
            outState.putBoolean(STATE_KEY_ACTION_MODE_ENABLED, true);

            if (actionModeCallback != null) {
                outState.putInt(STATE_KEY_SELECTED_USER_POSITION, trustedUsersAdapter.getSelectedPosition());
                outState.putString(STATE_KEY_SELECTED_USER_NAME, actionModeCallback.selectedUserName);
            }
        }
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, which mirrors the register call in onResume.
        eventBus.unregister(this);
        super.onPause();
    }

    /**
     * The action bar mode shown while a user is selected; its title is selectedUserName, which
     * startActionMode sets before each start or invalidate.
     */
    class TrustedUsersActionModeCallback implements ActionMode.Callback {

        private String selectedUserName;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu1) {
            mode.getMenuInflater().inflate(R.menu.menu_trusted_users, menu1);

            // Tints the menu icons with the color of the theme attribute navigationBarTintColor.
            MenuColorizer.colorMenu(getActivity(), menu1,
                    Utils.getThemeColor(getContext(), R.attr.navigationBarTintColor));
            mode.setTitle(selectedUserName);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(selectedUserName);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            // Only the untrust item is handled, and every other item returns false; untrusting
            // uses the adapter's selected position and then finishes the mode, which calls
            // onDestroyActionMode.
            if (item.getItemId() == R.id.action_untrust) {
                onRemoveTrustedUser(trustedUsersAdapter.getSelectedPosition());
                mode.finish();
                result = true;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next startActionMode begin a new mode, and after this
            // onSaveInstanceState saves no selection.
            actionMode = null;
            trustedUsersAdapter.setSelectedPosition(-1);
        }
    }
}
