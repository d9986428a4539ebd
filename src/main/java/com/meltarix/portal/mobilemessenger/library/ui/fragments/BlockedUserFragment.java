/*
 * Lists blocked users and lets the user unblock one through a confirmation dialog. The base
 * CursorLoaderBoundFragment drives loading through getLoaderId, loadData and getAdapter, and the
 * cursor comes from databaseConnection.loadBlockedUsersList. Tapping a row opens an
 * AlertDialogFragment whose extras carry the row's JID under "JID". The resulting
 * AlertDialogClosedEvent arrives through the default EventBus, which this fragment joins only
 * between onResume and onPause, and passes that JID to the service binder's unblockUser.
 * Dependencies are injected in onCreate before any view or adapter uses them.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.events.AlertDialogClosedEvent;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactListAdapter;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class BlockedUserFragment extends CursorLoaderBoundFragment implements
        AdapterView.OnItemClickListener {

    @SuppressWarnings("WeakerAccess")
    public static final String FRAGMENT_TAG = "BlockedUserFragment";

    /**
     * Loader id returned from getLoaderId, identifying this fragment's cursor loader.
     */
    public static final int LOADER_ID_BLOCKED_USERS = 1000304;

    public static final String UNBLOCK_USER_DIALOG = "UNBLOCK_USER_DIALOG";

    /**
     * Bundle key under which the list view's saved state is read back when the view is recreated.
     */
    public static final String STATE_LIST = "STATE_LIST";

    protected ListView listView;

    protected ProgressBar emptyLoadingProgress;

    protected TextView emptyTextView;

    protected Context context;

    protected ImageView imgEmptyIcon;

    protected ContactListAdapter contactListAdapter;

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    @Inject
    ProfilePictureLoader profilePictureLoader;

    @Inject
    DynamicDataProvider dynamicDataProvider;

    /**
     * List state taken from the saved instance bundle, null on a fresh start.
     */
    protected Parcelable listViewSavedInstanceState;

    public static BlockedUserFragment newInstance() {
        return new BlockedUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContextFromActivity();
        // Fills the three @Inject fields; the adapter built in onActivityCreated depends on them.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflateMainLayout(inflater, container);

        listView = (ListView) rootView.findViewById(R.id.contact_list_view);
        // The empty layout, with progress, text and icon, shows whenever the adapter has no rows.
        listView.setEmptyView(rootView.findViewById(R.id.emptyLayout));
        emptyLoadingProgress = (ProgressBar) rootView.findViewById(R.id.progress);
        emptyTextView = (TextView) rootView.findViewById(R.id.txtEmptyText);
        imgEmptyIcon = (ImageView) rootView.findViewById(R.id.imgEmptyIcon);

        // restore saved state of list
        if (savedInstanceState != null) {
            listViewSavedInstanceState = savedInstanceState.getParcelable(STATE_LIST);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built only after the activity exists and the list view has been found in
        // onCreateView.
        contactListAdapter = new ContactListAdapter(context, 0, profilePictureLoader, databaseConnection, dynamicDataProvider);
        listView.setOnItemClickListener(this);
        listView.setAdapter(contactListAdapter);
    }

    /**
     * Package-private hook that supplies the root layout; it must contain the views looked up in
     * onCreateView.
     */
    View inflateMainLayout(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_blocked_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records a page impression named "blockedlist" each time the screen resumes.
        AnalyticsTrackerInstance.trackPI("blockedlist");
        // Registered here and unregistered in onPause, so dialog events are handled only while
        // this fragment is in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(AlertDialogClosedEvent event) {
        // Reads the same "JID" key that onItemClick stored, with null if the extras lack it.
        String jidToUnBlock = event.getExtra().getString("JID", null);
        getServiceBinder().unblockUser(jidToUnBlock);
    }

    @Override
    public CursorAdapter getAdapter() {
        return contactListAdapter;
    }

    @Override
    public void loadFinished() {

    }

    @Override
    public int getLoaderId() {
        return LOADER_ID_BLOCKED_USERS;
    }

    @Override
    public Loader<Cursor> loadData(ServiceBinder serviceBinder) {
        // Returns the database loader; the service binder argument is not needed here.
        return databaseConnection.loadBlockedUsersList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // getItem returns the cursor moved to the tapped row, so the JID column is read from that
        // row.
        Cursor cursor = (Cursor) contactListAdapter.getItem(position);
        bundle.putString("JID", cursor.getString(cursor.getColumnIndex(Database.COLUMN_JID)));
        // Uses the two-button factory (OK and cancel) with the JID bundle as extras.
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(R.string.unblock_user_title, R.string.unblock_user_message, bundle);
        alertDialogFragment.show(getFragmentManager(), UNBLOCK_USER_DIALOG);
    }


}
