/*
 * Runs the navigation drawer: it shows one account's folders in a collapsible list, hosts an
 * account header fragment and an optional navigator fragment, and passes folder clicks to the
 * current mail list fragment. onCreate reads the account and folder ids from the arguments or
 * saved state and starts a cursor loader. onCreateView then builds the list with its header and
 * footer, binds the buttons and sets their handlers. update switches ids and restarts the loader,
 * and onLoadFinished fills the adapter and, for an unresolved folder id, reports the account's
 * default folder. A refresh click starts a spinning icon, which stops on the next loader result or
 * on a ListFoldersCompletedEvent received while registered between onStart and onStop.
 */
package com.meltarix.portal.ui;

import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.android.lib.util.DeviceUtils;
import com.meltarix.portal.android.lib.util.LoadSaveManager;
import com.meltarix.portal.android.lib.util.UI;
import com.meltarix.portal.event.ListFoldersCompletedEvent;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.activity.LockScreenActivity;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.PaymailManager;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.account.AccountListFragment;
import com.meltarix.portal.ui.database.MailProvider;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.folder.CollapsableListView;
import com.meltarix.portal.ui.folder.FolderListAdapter;
import com.meltarix.portal.ui.folder.FolderListFooterClickListener;
import com.meltarix.portal.ui.folder.FolderSelectedListener;
import com.meltarix.portal.ui.mail.MailListFragment;
import com.meltarix.portal.ui.navigator.NavigatorFragment;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    public static final String TAG = "NavigationDrawerFragment";

    /**
     * Obtained from MailProvider when the class loads; both initLoader and restartLoader use it,
     * so a restart replaces the same loader rather than adding one.
     */
    protected static final int LOADER_ID = MailProvider.getUniqueLoaderId();

    /**
     * Used both in the arguments given to newInstance and in the saved state, so onCreate reads
     * either source with the same keys.
     */
    protected static final String ACCOUNT_ID_KEY = "NavigationDrawerFragment.AccountId";
    protected static final String FOLDER_ID_KEY = "NavigationDrawerFragment.FolderId";

    /**
     * Milliseconds for one full turn of the refresh icon.
     */
    private static final int FOLDER_REFRESH_ANIMATION_DURATION = 800;

    /**
     * Set through the members injector when onCreate calls inject, and null before that.
     */
    @Inject
    Tracker trackerHelper;

    /**
     * Weak reference to the current mail list fragment.
     */
    private WeakReference<MailListFragment> mailListFragmentWR = new WeakReference<MailListFragment>(null);

    /**
     * The current account id.
     */
    protected long mAccountId;

    /**
     * The current folder id.
     */
    protected long mFolderId;

    /**
     * The account fragment.
     */
    protected AccountListFragment mAccountFragment;

    /**
     * The empty view.
     */
    protected View mEmptyView;

    /**
     * The header view of the folderlist.
     */
    protected View mHeaderView;

    /**
     * The footer view of the folderlist.
     */
    protected View mFooterView;

    /**
     * The adapter for the folder list.
     */
    private FolderListAdapter mAdapter;

    /**
     * Found by id in onCreateView; onItemClick reads item ids through this view's own adapter so
     * that positions include the header row.
     */
    private CollapsableListView navigationDrawerListView;

    /**
     * Created in initFooterView only when both navigator URIs are non-empty; initMobileNavigator
     * does nothing while it is null.
     */
    protected NavigatorFragment mMobileNavigatorFragment;

    /**
     * These four fields are set by ButterKnife.bind in onCreateView, so the listeners and
     * visibility updates must come after that call.
     */
    @Bind(R.id.image_refresh_folders)
    protected View folderRefreshButton;

    @Bind(R.id.image_manage_folders)
    protected View folderSettingsButton;

    @Bind(R.id.container_lock_app)
    protected ViewGroup lockAppContainer;

    @Bind(R.id.navigation_drawer_list_container)
    protected LinearLayout navigationDrawerListContainer;

    /**
     * Built once in onCreateView and reused in onResume, which changes only its bottom margin.
     */
    private RelativeLayout.LayoutParams containerLayoutParams;

    /**
     * Set on a refresh click and cleared by stopFolderRefreshAnimation; while true, further
     * refresh clicks are ignored.
     */
    private boolean folderRefreshStarted;

    /**
     * Refresh indicator animation.
     */
    private RotateAnimation folderRefreshAnimation;

    /**
     * @param bundle params.
     * @return a new instance.
     */
    public static NavigationDrawerFragment newInstance(Bundle bundle) {
        NavigationDrawerFragment f = new NavigationDrawerFragment();
        // The bundle should carry ACCOUNT_ID_KEY and FOLDER_ID_KEY, because onCreate reads both
        // from it on a fresh start; a missing key reads as 0.
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any click handler or onItemClick uses trackerHelper.
        ComponentProvider.getApplicationComponent().inject(this);

        // After a recreation the saved ids take precedence over the arguments, so ids changed
        // later by update or setSelectedFolder survive it.
        if (savedInstanceState == null) {
            mAccountId = getArguments().getLong(ACCOUNT_ID_KEY);
            mFolderId = getArguments().getLong(FOLDER_ID_KEY);
        } else {
            mAccountId = savedInstanceState.getLong(ACCOUNT_ID_KEY);
            mFolderId = savedInstanceState.getLong(FOLDER_ID_KEY);
        }

        // The adapter is created here, before onCreateView, because initFooterView hands it to the
        // footer click listener and the loader callbacks feed it.
        mAdapter = new FolderListAdapter(getActivity(), mFolderId);
        mAdapter.setSelectedFolderId(mFolderId);

        // After a recreation initLoader reattaches to an existing loader with this id instead of
        // starting a new query; results arrive in onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong(ACCOUNT_ID_KEY, mAccountId);
        outState.putLong(FOLDER_ID_KEY, mFolderId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.navigation_drawer_fragment, null);
        rootView.setFitsSystemWindows(true);

        mHeaderView = inflater.inflate(R.layout.folder_list_header, null);
        // Reuses an account fragment kept by the child fragment manager under the same tag the
        // replace below uses, and creates one only when none exists.
        mAccountFragment = (AccountListFragment) getChildFragmentManager().findFragmentByTag("AccountListFragment");

        if (mAccountFragment == null) {
            mAccountFragment = AccountListFragment.newInstance(mAccountId);

        }

        navigationDrawerListView = (CollapsableListView) rootView.findViewById(R.id.navigation_drawer_list);
        // Also creates mMobileNavigatorFragment, which updateFooter at the end of this method
        // places or removes.
        mFooterView = initFooterView(inflater);
        mEmptyView = inflater.inflate(R.layout.folder_list_empty_layout, null);

        initiNavigationDrawerToolbar(rootView);

        navigationDrawerListView.setOnItemClickListener(this);
        navigationDrawerListView.setEmptyView(mEmptyView);
        // Header and footer are added as non-selectable and before setAdapter, so taps on them do
        // not reach onItemClick.
        navigationDrawerListView.addHeaderView(mHeaderView, null, false);
        navigationDrawerListView.addFooterView(mFooterView, null, false);
        navigationDrawerListView.setVerticalScrollBarEnabled(false);
        navigationDrawerListView.setHorizontalScrollBarEnabled(false);

        ButterKnife.bind(this, rootView);

        navigationDrawerListView.setAdapter(mAdapter);
        navigationDrawerListView.setDivider(new ColorDrawable(UI.getColorFromAttribute(getActivity(), R.attr.folderlist_divider_color)));
        navigationDrawerListView.setDividerHeight(UI.getSizeFromAttribute(getActivity(), R.attr.folderlist_divider_size));

        folderRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag stops a second tap from starting another animation and another folder
                // list command before the first one has completed.
                if (!folderRefreshStarted) {
                    folderRefreshStarted = true;
                    startFolderRefreshAnimation();
                    trackerHelper.callEnhancedTracker("mail_list", TrackerSection.FOLDER_REFRESH);
                    // Completion comes back as a ListFoldersCompletedEvent or a new loader result,
                    // and either one stops the animation.
                    ServiceCommandFactory.listFolders(mAccountId, true, true);
                }
            }
        });

        folderSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Interactions.startFolderManagement(getActivity(), mAccountId);
            }
        });

        if (mAccountFragment != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Placed under the same tag that the lookup above searches for, so a recreated
            // fragment finds it again.
            ft.replace(R.id.account_fragment_header_view, mAccountFragment, "AccountListFragment");
            ft.commit();
        }

        containerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lockAppContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LockScreenActivity.setLocked(getActivity());
                trackerHelper.callEnhancedTracker("", TrackerSection.MAILVIEW_LOCK_APP);
                LockScreenActivity.checkIslocked(getActivity());
            }
        });

        // Sets the initial visibility from mAccountId now that the footer and the bound buttons
        // exist; updateFooter also places or removes the navigator fragment.
        updateFolderIcons();
        updateFooter();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so a changed lock setting takes effect as soon as the drawer
        // comes back.
        boolean shouldLockButtonBeVisible = LockScreenActivity.isLockingEnabled(getActivity());

        if (shouldLockButtonBeVisible) {
            // With the lock button shown, the list container gets a 50 dp bottom margin, converted
            // to pixels for the screen density, so the button does not cover the list.
            containerLayoutParams.setMargins(0, 0, 0, DeviceUtils.dpToPx(getActivity(), 50f));
        } else {
            containerLayoutParams.setMargins(0, 0, 0, 0);
        }

        lockAppContainer.setVisibility(shouldLockButtonBeVisible ? View.VISIBLE : View.GONE);
        navigationDrawerListContainer.setLayoutParams(containerLayoutParams);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered checks keep register and unregister balanced, because EventBus throws
        // when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Sticky, so an event posted while the fragment was stopped is delivered on registration in
     * onStart; the stop method ignores it when no refresh is running.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onListFoldersCompletedEvent(ListFoldersCompletedEvent event) {
        stopFolderRefreshAnimation();
    }

    /**
     * Starts the animation of the folder refresh button.
     */
    private void startFolderRefreshAnimation() {
        // Turns a full 360 degrees about the view's centre (0.5 of its own width and height), at
        // constant speed and with no end, one turn every 800 ms.
        folderRefreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        folderRefreshAnimation.setInterpolator(new LinearInterpolator());
        folderRefreshAnimation.setRepeatCount(Animation.INFINITE);
        folderRefreshAnimation.setDuration(FOLDER_REFRESH_ANIMATION_DURATION);
        folderRefreshButton.startAnimation(folderRefreshAnimation);
    }

    /**
     * Stops the animation of the folder refresh button.
     */
    private void stopFolderRefreshAnimation() {
        if (folderRefreshStarted && folderRefreshAnimation != null) {
            // A repeat count of zero lets the current turn finish instead of snapping the icon
            // back mid-rotation; clearing the flag allows the next refresh click.
            folderRefreshAnimation.setRepeatCount(0);
            folderRefreshStarted = false;
        }
    }

    private void initiNavigationDrawerToolbar(View rootView) {
        Toolbar toolBar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Start inset from the dimension resource, end inset zero.
        toolBar.setContentInsetsAbsolute((int) getResources().getDimension(R.dimen.navigation_drawer_toolbar_content_padding), 0);
        toolBar.setLogo(R.drawable.logo_nav_drawer_toolbar);

        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                case R.id.settings:
                    Interactions.startSettings(getActivity(), mAccountId);
                    break;
                }
                // Returns true for every item, so the click counts as handled even for ids other
                // than settings.
                return true;
            }
        });

        toolBar.inflateMenu(R.menu.navigation_drawer_actions);
    }

    protected void initMobileNavigator() {
        // Acts only when initFooterView created a navigator fragment: when isGMXCOM is true the
        // fragment is removed, otherwise it is put into the navigator container.
        if (mMobileNavigatorFragment != null) {
            if (isGMXCOM()) {
                removeMobileNavigatorFragment(mMobileNavigatorFragment);
            } else {
                initMobileNavigatorFragment(mMobileNavigatorFragment);
            }

        }
    }

    protected void removeMobileNavigatorFragment(NavigatorFragment mobileNavigatorFragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(mobileNavigatorFragment);
        // commitAllowingStateLoss does not throw when called after the state is saved, which can
        // happen because update may be called at any time while the fragment is added.
        ft.commitAllowingStateLoss();
    }

    protected void initMobileNavigatorFragment(NavigatorFragment mobileNavigatorFragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.mobileNavigatorContent, mobileNavigatorFragment);
        ft.commitAllowingStateLoss();
    }

    protected boolean isGMXCOM() {
        // Reads the brand column of the first row; a null or empty cursor leaves brand at -1. A
        // non-null cursor is closed whether or not it has a row.
        Cursor cursor = MailProviderClient.getAccount(mAccountId);
        int brand = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("brand");
                brand = cursor.getInt(columnIndex);
            }
            cursor.close();
        }
        return brand == Brand.GMX_COM;
    }

    /**
     * Updates the fragment.
     *
     * @param accountId The new accountId.
     * @param folderId  The new folderId.
     */
    public void update(long accountId, long folderId) {
        // When the fragment is not added, the ids are not stored either, so a later call with the
        // same ids still takes effect.
        if ((mAccountId == accountId && mFolderId == folderId) || !isAdded()) {
            return;
        }

        mAccountId = accountId;
        mFolderId = folderId;
        // mAccountFragment is only set in onCreateView, so the footer, icons and account header
        // are refreshed only once the views exist.
        if (mAccountFragment != null) {

            mAccountFragment.update(accountId);
            updateFooter();
            updateFolderIcons();
        }

        // restartLoader drops the old query so that onCreateLoader builds a new one for the new
        // mAccountId.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        setSelectedFolder(folderId);
    }

    /**
     * Updates the footer.
     */
    protected void updateFooter() {
        // -100 is the id of the virtual "all accounts" account
        if (mAccountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
            // initMobileNavigator runs for every account, so the navigator fragment is placed or
            // removed even when the footer is hidden.
            mFooterView.setVisibility(View.GONE);
        } else {
            mFooterView.setVisibility(View.VISIBLE);
        }
        initMobileNavigator();
    }

    /**
     * Updates the folder icons.
     */
    protected void updateFolderIcons() {
        if (mAccountId == AccountHelper.UNIFIED_ACCOUNT_ID) {
            // INVISIBLE rather than GONE keeps the buttons' space, so the surrounding layout does
            // not shift when switching to or from the unified account.
            folderRefreshButton.setVisibility(View.INVISIBLE);
            folderSettingsButton.setVisibility(View.INVISIBLE);
        } else {
            folderRefreshButton.setVisibility(View.VISIBLE);
            folderSettingsButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Initializes the footer view.
     *
     * @param layoutInflater The Layoutinflater.
     * @return The viewholder of the footer
     */
    private View initFooterView(LayoutInflater layoutInflater) {
        View footerView = layoutInflater.inflate(R.layout.folder_list_footer, null);
        TextView footerViewText = ((TextView) footerView.findViewById(R.id.txtFolderListFooter));
        // add click listener, which will hide/show further folders
        footerView.setOnClickListener(new FolderListFooterClickListener(mAdapter, footerViewText));
        // The label follows the stored STORE_SHOW_ALL_FOLDERS flag, which is false when never
        // saved: true shows the hide text, false the more text.
        boolean mAllFoldersVisible = new LoadSaveManager(getActivity()).readBoolean("STORE_SHOW_ALL_FOLDERS", false);
        if (mAllFoldersVisible) {
            footerViewText.setText(R.string.txtHideFolders);
        } else {
            footerViewText.setText(R.string.txtMoreFolders);
        }
        UI.setCustomFont(getActivity(), footerViewText, false);

        String remoteUri = ConfigHandler.getMobileNavigatorUrl(getActivity());
        String localUri = getString(R.string.mobile_navigator_local_uri);

        // When either URI is empty, mMobileNavigatorFragment stays null and initMobileNavigator
        // does nothing.
        if (!TextUtils.isEmpty(remoteUri) && !TextUtils.isEmpty(localUri)) {
            mMobileNavigatorFragment = NavigatorFragment.newInstance(Uri.parse(remoteUri), Uri.parse(localUri),
                    PaymailManager.isPayingCustomer());
        }

        return footerView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the rows whose account_id matches mAccountId, ordered by sorting_path; for
        // account 7 the arguments are {"7"}. The id is read only when the loader is created, which
        // is why update restarts the loader.
        Uri uri = MailProvider.getFolderUri(getActivity());
        String select = "account_id=?";
        String[] selectArgs = {String.valueOf(mAccountId)};
        return new CursorLoader(getActivity(), uri, MailProviderClient.FOLDER_PROJECTION, select,
                                selectArgs, "sorting_path asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter and the animation are touched only while the fragment is attached.
        if (isAdded()) {
            stopFolderRefreshAnimation();
            mAdapter.changeCursor(data);
        }

        // -300 marks a folder id that is not yet resolved; select the account's default folder
        if (mFolderId == FolderHelper.FOLDER_ID_INVALID) {
            // The default folder is passed to the listener and not stored here; with no mail list
            // fragment found, nothing happens and mFolderId keeps its value.
            long newFolderId = FolderHelper.getDefaultFolderId(mAccountId);
            FolderSelectedListener listener = getFolderSelectedListener();
            if (listener != null) {
                listener.onFolderSelected(newFolderId);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (isAdded()) {
            // Drops the adapter's cursor so that it holds no reference to data the loader is
            // releasing.
            mAdapter.changeCursor(null);
        }
    }

    /**
     * sets the selected folder.
     *
     * @param folderId The folderId.
     */
    public void setSelectedFolder(long folderId) {
        // Only stores the id and marks it in the adapter; no new query is started.
        this.mFolderId = folderId;
        mAdapter.setSelectedFolderId(folderId);
    }

    private FolderSelectedListener getFolderSelectedListener() {
        // Asks the host for its current main fragment only while the weak reference is empty; if
        // that fragment is not a MailListFragment, null is returned and the next call tries again.
        if (mailListFragmentWR.get() == null) {
            HostActivityApi activity = (HostActivityApi) getActivity();
            Fragment currentFragment = activity.getCurrentMainFragment();
            if (currentFragment instanceof MailListFragment) {
                mailListFragmentWR = new WeakReference<MailListFragment>((MailListFragment) currentFragment);
            }
        }
        return mailListFragmentWR.get();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FolderSelectedListener listener = getFolderSelectedListener();
        if (listener != null) {

            // The position includes the header row, and the list's own adapter maps it: position 1
            // gives the id of the first folder.
            long folderId = navigationDrawerListView.getAdapter().getItemId(position);
            listener.onFolderSelected(folderId);

            // Tracking is skipped when the list has no context.
            if (navigationDrawerListView.getContext() != null) {
                trackerHelper.trackMailList();
            }
        }
    }


}
