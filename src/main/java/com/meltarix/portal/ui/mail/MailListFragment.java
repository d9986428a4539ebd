/*
 * Shows the messages of one folder, or of the unified inbox, in a pull-to-refresh list backed by a
 * CursorLoader. It also manages multi-selection, a bottom action-mode toolbar, a floating actions
 * menu, a title header that slides away while scrolling, banner ads and interstitials. accountId
 * and folderId are the central state: update, onFolderSelected and onAccountChanged change them,
 * restart the loader and move the content observers to the new folder's URI. onLoadFinished then
 * feeds the cursor to the adapter and syncs the last-sync label, the refresh spinner and the
 * selection. setSelected and checkValidSelection open the action mode when selectedMessageIds
 * becomes non-empty and close it when the set empties. onCreate requires a HostActivity that also
 * implements HostActivityApi, and onResume/onPause start and stop the event bus registration, the
 * last-sync timer and the ad.
 */
package com.meltarix.portal.ui.mail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.controller.NotificationHelper;
import com.melletix.k9.helper.DateFormatter;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.leakcanary.RefWatcher;
import com.meltarix.portal.adapter.UIMailMessagingListener;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.ads.AdController;
import com.meltarix.portal.ads.interstitial.InterstitialController;
import com.meltarix.portal.ads.interstitial.InterstitialLoadingFragment;
import com.meltarix.portal.android.lib.ads.AdFragment;
import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.event.RecreateMailListAdapter;
import com.meltarix.portal.event.ShowPGPNotActivatedMessage;
import com.meltarix.portal.event.ShowPGPSetupWizard;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.AdvertisementHelper;
import com.meltarix.portal.helper.ConversionHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.helper.MailboxRefreshHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.interception.InterceptionController;
import com.meltarix.portal.k9ui.activity.SearchMailActivity;
import com.meltarix.portal.k9ui.fragment.ConfirmDeleteMessageDialogFragment;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.model.Query;
import com.meltarix.portal.pcl.controller.ProductCommunicationProvider;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;
import com.meltarix.portal.pcl.ui.PCLDialogFragment;
import com.meltarix.portal.pcl.ui.PCLInlineFragment;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.AnalyticsTracker;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.NavigationDrawerFragment;
import com.meltarix.portal.ui.ObservableEnhancedListView;
import com.meltarix.portal.ui.account.AccountSelectedListener;
import com.meltarix.portal.ui.database.MailProvider;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.dialog.ChooseFolderDialogFragment;
import com.meltarix.portal.ui.dialog.GenericDialogFragment;
import com.meltarix.portal.ui.folder.FolderDeletedListener;
import com.meltarix.portal.ui.folder.FolderObserver;
import com.meltarix.portal.ui.folder.FolderSelectedListener;
import com.meltarix.portal.ui.pgp.ActivatePGPOnMobileDialogFragment;

import de.timroes.android.enhancedlistview.EnhancedListView;
import de.timroes.android.enhancedlistview.SwipeToDeleteListener;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

/**
 * Displays all mails for a specific folder.
 */
public class MailListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnCloseListener,
        AdFragment.AdFragmentCallback, ModuleFragmentApi, AdvertisementHelper.AdInterface,
        ConfirmDeleteMessageDialogFragment.OnDeleteDialogListener, AccountSelectedListener,
        ChooseFolderDialogFragment.OnFolderChosenInterface, FolderDeletedListener, FolderSelectedListener,
        MailListActionMode, MailListActionModeCallback.OnActionModeClosed, MailSelectorInterface,
        EnhancedListView.OnAllItemsDiscardedCallback, SwipeToDeleteListener {
    /**
     * Bundle key under which actionModeContainerHeight is saved and restored, whatever the name
     * suggests.
     */
    protected static final String ACTION_BAR_HEIGHT_KEY = "HostActivity.ACTION_BAR_HEIGHT_KEY";
    /**
     * Bundle key for fabOriginalXPositionOffset, so that after recreation the pre-Lollipop close
     * animation can still return the menu to its measured X.
     */
    protected static final String FAB_ORIGINAL_X_POSITION_OFFSET_KEY = "HostActivity.FAB_ORIGINAL_X_POSITION_OFFSET_KEY";
    /**
     * Bundle key for the selected id set, which is stored as a Serializable HashSet.
     */
    protected static final String SELECTED_IDS_KEY = "MailListFragment.SelectedIds";
    public static final String TAG = "Mail/MailListFragment";
    public static final String ANALYTICS_SCREEN_NAME_MAIL_LIST = "mail_list";
    public static final String ACCOUNT_ID_KEY = "MailListFragment.AccountId";
    public static final String FOLDER_ID_KEY = "MailListFragment.FolderId";
    /**
     * Loader id used by every initLoader and restartLoader call in this class.
     */
    protected static final int LOADER_ID = MailProvider.getUniqueLoaderId();
    /**
     * Milliseconds passed to setUndoHideDelay, which sets how long the swipe-to-delete undo popup
     * stays up.
     */
    public static final int HIDE_DELAY = 5000;
    /**
     * Both the first delay and the period, in milliseconds, of the timer that refreshes the
     * last-sync label. The label therefore updates once a minute while the fragment is resumed.
     */
    public static final int LAST_SYNC_UPDATE_DELAY = 60000;
    public static final int TYPE_NMA = 1;
    /**
     * Length in milliseconds of the title-header slide and of the pre-Lollipop toolbar and menu
     * moves.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Pixels added beyond the screen width when the pre-Lollipop animation slides the floating
     * menu to the right, past the edge of the screen.
     */
    private static final int FAB_HIDDEN_STATE_OFFSET = 300;
    /**
     * Bundle key for alreadyAnimated.
     */
    private static final String ALREADY_ANIMATED_KEY = "HostActivity.alreadyAnimated";
    /**
     * Source label passed to the interstitial loader and used as ad targeting input.
     */
    private static final String AD_TRACKER_SOURCE = "maillist";

    /**
     * The Floating action bar of the mail list.
     */
    @Bind(R.id.fab_actions) protected FloatingActionsMenu floatingActionsMenu;

    /**
     * Account currently shown. It is read from the arguments in onCreate, and update writes it
     * back there, so a recreated fragment reopens the same account and folder.
     */
    protected long accountId;
    /**
     * Folder currently shown. FolderHelper.UNIFIED_INBOX_FOLDER_ID selects the unified-inbox query
     * in onCreateLoader.
     */
    protected long folderId;
    /**
     * Ids of the checked messages. The set drives the action mode, is saved in
     * onSaveInstanceState, and after each load checkValidSelection reduces it to ids that still
     * exist in the folder.
     */
    protected HashSet<Long> selectedMessageIds = new HashSet<>();
    /**
     * Created in setupListView and replaced by recreateAdapter. It is null before onCreateView,
     * which onLoadFinished and onLoaderReset check.
     */
    protected MailListAdapter adapter;
    protected final UserActionPerformer userActionPerformer = new UserActionPerformer();
    @Inject Tracker trackerHelper;
    /**
     * Set in onActivityResult after returning from the mail view while ads and interstitials are
     * enabled. A shown banner or a displayed REST interstitial clears it, and
     * isInterstitialAllowed refuses while it is false.
     */
    protected boolean shouldShowInterstitial;
    /** Information about the currently selected item in long press mode.*/
    protected ActionMode actionMode;
    @Bind(R.id.actionmode_toolbar_container) protected View actionmodeContainer;
    /**
     * Container inside the list header. It is looked up in setupListView.
     */
    protected ViewGroup inlinePclContainer;

    @Bind(R.id.actionmode_toolbar) protected Toolbar actionModeToolbar;

    /**
     * Child ad fragment. onCreate adds it to the ad container under the tag "Ads/AdFragment".
     */
    private AdFragment adfragment;

    protected TextView labelAccountName;
    protected TextView labelFolderName;
    protected TextView labelLastSync;

    /**
     * True while the navigation drawer is (partly) open.
     */
    private boolean isDrawerVisible;

    /**
     * Direction of the last scroll that changed the first visible position; true means moving
     * toward the top of the list.
     */
    private boolean isScrollingUp;

    /**
     * Distance from the right screen edge to the floating menu's original X, measured once before
     * Lollipop; -1 means not measured yet. Example: a 1080 px screen with the menu at x 900 gives
     * 180, and closing moves the menu back to 1080 - 180 = 900.
     */
    private int fabOriginalXPositionOffset = -1;

    /**
     * Menu view inside the bottom action-mode toolbar. It holds the message_list_actions items.
     */
    private ActionMenuView amvMenu;

    /**
     * True once the Lollipop circular reveal of the action-mode toolbar has run. It is saved
     * across recreation so onCreateView shows the toolbar directly, and closeBottomToolbar resets
     * it.
     */
    private boolean alreadyAnimated = false;
    /**
     * Flag to show if we are allowed to use animations.
     */
    private boolean animationsUnlocked = false;

    /**
     * Observes the single-folder URI of folderId. update moves it to the new folder's URI, and
     * onDestroy unregisters it.
     */
    private LastSyncObserver lastSyncObserver;

    /**
     * Created fresh in each onResume and cancelled in onPause, together with lastSyncUpdater.
     */
    private Timer timer;
    private TimerTask lastSyncUpdater;

    @Bind(R.id.coordinator) protected CoordinatorLayout coordinatorLayout;
    @Bind(R.id.swipe_container) protected MailSwipeRefreshLayout swipeLayout;
    @Bind(R.id.mail_list_view) protected ObservableEnhancedListView listView;
    @Bind(R.id.emptyLayoutTxtNoMoreMessages) protected Button emptyTextButton;

    @Bind(R.id.button_empty_folder) protected View buttonEmptyFolder;
    @Bind(R.id.container_title) protected ViewGroup containerTitle;
    private TextView txtLoadMoreMessages;
    private ProgressBar progressLoadingMoreMessages;
    private AnalyticsTracker tracker;

    /**
     * Registered by registerFolderObserver on the current folder's URI with "?deleted" appended.
     * It is moved whenever the folder changes.
     */
    private FolderObserver folderObserver;
    /**
     * Height of the displayed banner, used as the swipe layout's bottom padding. hideADFragment
     * resets it to 0.
     */
    private int adHeight;
    /**
     * Height of the action-mode container, measured before Lollipop. It positions the container
     * when sliding in and out and is saved across recreation.
     */
    private int actionModeContainerHeight;

    /**
     * args must carry ACCOUNT_ID_KEY and FOLDER_ID_KEY, which onCreate reads; a missing key reads
     * as 0 through Bundle.getLong.
     */
    public static MailListFragment newInstance(Bundle args) {
        MailListFragment mailListFragment = new MailListFragment();
        mailListFragment.setArguments(args);
        return mailListFragment;
    }

    /**
     * @param newAccountId      New account id to select
     * @param newFolderId       New folder id to select
     * @param query             Query to select (IGNORED UP TO NOW)
     */
    public void update(final long newAccountId, final long newFolderId, final Query query) {
        // Nothing happens when both ids are unchanged, so selecting the current folder again does
        // not reload it.
        if (accountId != newAccountId || folderId != newFolderId) {
            // Returns before touching the loader or the content resolver, which both need an
            // attached activity.
            if (!isAdded()) {
                return;
            }

            if (listView != null) {
                // Ends any pending swipe-delete undo before the ids change.
                // SwipeToDeleteUndoable.undo cancels pending deletes for the current folderId, so
                // an undo run after the switch would address the new folder.
                listView.discardUndo(true);
            }

            accountId = newAccountId;
            folderId = newFolderId;
            // The selected ids belong to the old folder, so the set is emptied.
            selectedMessageIds.clear();

            // Restarting, rather than reusing, the loader makes onCreateLoader build a new
            // selection with the updated folderId.
            getLoaderManager().restartLoader(LOADER_ID, null, this);
            // The arguments are updated so that a recreated fragment opens the new account and
            // folder.
            getArguments().putLong(ACCOUNT_ID_KEY, accountId);
            getArguments().putLong(FOLDER_ID_KEY, folderId);
            // The last-sync observer leaves the old folder's URI, gets the new id, and is
            // registered on the new folder's URI.
            getActivity().getContentResolver().unregisterContentObserver(lastSyncObserver);
            lastSyncObserver.setFolderId(folderId);
            getActivity().getContentResolver()
                    .registerContentObserver(MailProvider.getSingleFolderUri(getActivity(), folderId), false,
                            lastSyncObserver);
            // Trash and spam folders show the empty-folder button instead of the floating menu, so
            // the controls are rebuilt for the new folder.
            prepareFloatingActionsAsPerFolder(true);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We can make sure here, that we only use an API which is available in the current activity!
        if (!(getActivity() instanceof HostActivityApi) || !(getActivity() instanceof HostActivity)) {
            throw new IllegalStateException(
                    "add this fragment to an Activity which implements HostActivityApi only!");
        }

        // Injection fills trackerHelper before any tracking call in this class.
        ComponentProvider.getApplicationComponent().inject(this);

        setHasOptionsMenu(true);

        // The ids come from the arguments, not from savedInstanceState. update keeps the arguments
        // current, so this still restores the last folder shown.
        accountId = getArguments().getLong(ACCOUNT_ID_KEY);
        folderId = getArguments().getLong(FOLDER_ID_KEY);
        tracker = ((HostActivity) getActivity()).getAnalyticsTracker();

        if (savedInstanceState != null) {
            // The selection is replaced only when one was saved; otherwise the initial empty set
            // stays.
            if (savedInstanceState.containsKey(MailListFragment.SELECTED_IDS_KEY)) {
                selectedMessageIds = (HashSet<Long>) savedInstanceState.getSerializable(MailListFragment.SELECTED_IDS_KEY);
            }
            alreadyAnimated = savedInstanceState.getBoolean(ALREADY_ANIMATED_KEY, false);
            actionModeContainerHeight = savedInstanceState.getInt(ACTION_BAR_HEIGHT_KEY);
            fabOriginalXPositionOffset = savedInstanceState.getInt(FAB_ORIGINAL_X_POSITION_OFFSET_KEY);
        }

        // initLoader reuses an existing loader with the same id after recreation instead of
        // querying again.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        // With notifyForDescendants false, only changes reported for this exact folder URI reach
        // the observer.
        lastSyncObserver = new LastSyncObserver(this, folderId);
        ContentResolver cr = getActivity().getContentResolver();
        cr.registerContentObserver(MailProvider.getSingleFolderUri(getActivity(), folderId), false,
                lastSyncObserver);

        // For REST interstitials a loading fragment is prepared early, so an interstitial can be
        // ready by the time isInterstitialAllowed is checked in onResume.
        if (ConfigHandler.getInterstitialSource() == ConfigHandler.InterstitialSource.REST) {
            startInterstitialLoadingFragment();
        }

        // only if we don't have a an adfragment yet:
        if (adfragment == null) {
            adfragment = AdFragment.newInstance();
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The fragment is placed in R.id.ad_fragment. displayADFragment finds it by this tag,
            // and hideADFragment finds it by the container id.
            ft.replace(R.id.ad_fragment, adfragment, "Ads/AdFragment");
            ft.commit();
        }

        // Hides the ad right away when the fragment opens on trash or spam.
        prepareAdFragmentForFolder();

        folderObserver = new FolderObserver(this);
        // Registered only after folderObserver exists, because registerFolderObserver first
        // unregisters that same object.
        registerFolderObserver();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the keys onCreate reads back. The account and folder keys match the argument
        // keys.
        outState.putLong(ACCOUNT_ID_KEY, accountId);
        outState.putLong(FOLDER_ID_KEY, folderId);
        outState.putSerializable(SELECTED_IDS_KEY, selectedMessageIds);
        outState.putBoolean(ALREADY_ANIMATED_KEY, alreadyAnimated);
        outState.putInt(ACTION_BAR_HEIGHT_KEY, actionModeContainerHeight);
        outState.putInt(FAB_ORIGINAL_X_POSITION_OFFSET_KEY, fabOriginalXPositionOffset);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only hides the ad, for trash and spam. It never shows one; onResume calls displayADFragment
     * for the other folders.
     */
    private void prepareAdFragmentForFolder() {
        if (FolderHelper.isTrashFolder(folderId) || FolderHelper.isSpamFolder(folderId)) {
            hideADFragment();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.mail_list_fragment, container, false);
        // Binding must come first, because every @Bind field used below is null until then.
        ButterKnife.bind(this, view);
        View titleContent;
        // Single-module mode uses the small header, and setupListTitle then puts the names in the
        // action bar instead of the header labels.
        if (((HostActivity) getActivity()).isInSingleModuleMode()) {
            titleContent = inflater.inflate(R.layout.mail_list_title_header_small_view, null);
        } else {
            titleContent = inflater.inflate(R.layout.mail_list_title_header_view, null);
        }

        containerTitle.addView(titleContent);

        labelAccountName = ButterKnife.findById(titleContent, R.id.label_account_name);
        labelFolderName = ButterKnife.findById(titleContent, R.id.label_folder_name);
        labelLastSync = ButterKnife.findById(titleContent, R.id.label_last_sync);

        amvMenu = (ActionMenuView) actionModeToolbar.findViewById(R.id.amvMenu);
        // Taps on the bottom toolbar's menu are handed to ActionModeMenuActions. This fragment
        // serves as its selector and action-mode handler, together with the current account and
        // folder ids.
        amvMenu.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                return new ActionModeMenuActions()
                        .onActionItemClicked(getActivity(), MailListFragment.this, userActionPerformer,
                                MailListFragment.this, MailListFragment.this, accountId, folderId, item);
            }
        });

        // With no title, the bottom toolbar shows only its menu.
        actionModeToolbar.setTitle(null);

        // The actions are inflated into amvMenu's own menu, not into the activity's options menu.
        getActivity().getMenuInflater().inflate(R.menu.message_list_actions, amvMenu.getMenu());

        if (alreadyAnimated) {
            // When restored state says the reveal already ran, the toolbar is shown without
            // animating it again.
            showActionModeToolbar();
        }

        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.swipeRefreshColor));
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setView(listView);

        // Called after the header labels are found, because setupListView calls updateLastSync,
        // which writes labelLastSync.
        setupListView(view, inflater);

        setupListTitle();
        prepareFloatingActionsAsPerFolder(true);
        initInfoLayer();

        return view;
    }

    protected void initInfoLayer() {
        // Take a look, if we have an InfoLayer we can show with messages from product and display it accordingly
        ProductCommunicationMessage messageToDisplay = new ProductCommunicationProvider().getMessageToDisplay();

        // isAdded is required because the fragment manager is used below.
        if (messageToDisplay != null && isAdded()) {
            int layerType = messageToDisplay.getType();
            // type 0 is shown inline in the list header, type 1 as a dialog
            if (layerType == 0) {
                // The tag lookup keeps repeated onCreateView calls from stacking a second inline
                // fragment into the list header's container.
                if (getFragmentManager().findFragmentByTag("PCLInlineFragment") == null) {
                    PCLInlineFragment pclInlineFragment = PCLInlineFragment.newInstance(messageToDisplay);
                    getFragmentManager().beginTransaction().replace(R.id.pcl_inline_container, pclInlineFragment,
                            "PCLInlineFragment").commit();

                }
            } else if (layerType == 1) {
                // Shown at most once per tag. Any layer type other than 0 or 1 is ignored.
                if (getFragmentManager().findFragmentByTag("PCLDialogFragment") == null) {
                    PCLDialogFragment.newInstance(messageToDisplay).show(getFragmentManager(), "PCLDialogFragment");
                }
            }
        }
    }

    private void setupListView(final View view, final LayoutInflater inflater) {
        // The header is inflated without a parent. Its top padding equals the title header's
        // height, so the first row does not start under the title header.
        final View listHeaderView = inflater.inflate(R.layout.message_list_header, null);
        inlinePclContainer = (ViewGroup) ButterKnife.findById(listHeaderView, R.id.pcl_inline_container);
        if (((HostActivity) getActivity()).isInSingleModuleMode()) {
            listHeaderView.setPadding(0, (int) getResources().getDimension(R.dimen.mail_list_header_small_height), 0, 0);
        } else {
            listHeaderView.setPadding(0, (int) getResources().getDimension(R.dimen.mail_list_header_height), 0, 0);
        }

        // The title header slides away when the first visible position increases and returns when
        // it decreases. Example: going from item 0 to item 3 sets isScrollingUp to false and hides
        // the header, and going back to 1 shows it again.
        listView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            private int lastFirstVisibleItem;

            @Override
            public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {
                int currentFirstVisibleItem = listView.getFirstVisiblePosition();
                boolean directionChanged = false;
                // lastFirstVisibleItem starts at 0, so the first scroll away from the top counts
                // as a change of direction.
                if (currentFirstVisibleItem > lastFirstVisibleItem) {
                    isScrollingUp = false;
                    directionChanged = true;
                } else if (currentFirstVisibleItem < lastFirstVisibleItem) {
                    isScrollingUp = true;
                    directionChanged = true;
                }
                lastFirstVisibleItem = currentFirstVisibleItem;

                if (directionChanged) {
                    if (!isScrollingUp) {
                        if (titleHeaderIsShown()) {
                            hideTitleHeader();
                        }
                    } else {
                        if (titleHeaderIsHidden()) {
                            showTitleHeader();
                        }
                    }
                } else {
                    // Without a change of first visible item, only reaching the very top (scrollY
                    // 0) brings the header back.
                    if (scrollY == 0 && titleHeaderIsHidden()) {
                        showTitleHeader();
                    }
                }

            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(final ScrollState scrollState) {
            }
        });
        listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        listView.setScrollingCacheEnabled(true);
        listView.setOnItemLongClickListener(new MailListOnItemLongClickListener());
        listView.setOnItemClickListener(new MailListOnItemClickListener());
        // We want to keep the list state on rotation
        listView.setSaveEnabled(true);

        adapter = new MailListAdapter(getActivity(), this);
        // Rows can be swiped only toward the start edge, and only the R.id.content_of_mailitem
        // part of a row moves.
        listView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        listView.setUndoStyle(EnhancedListView.UndoStyle.COLLAPSED_POPUP);
        listView.setSwipingLayout(R.id.content_of_mailitem);
        listView.setSwipeToDeleteListener(this);
        // The dismiss callback hides the swiped message and schedules its deletion. The undo popup
        // can reverse this within HIDE_DELAY.
        listView.setDismissCallback(new SwipeToDeleteOnDismissCallback());
        listView.setOnAllItemsDiscadedCallback(this);
        listView.enableSwipeToDismiss();
        listView.setUndoHideDelay(HIDE_DELAY);
        listView.setRequireTouchBeforeDismiss(false);

        setupListViewEmptyView(view);
        // The header and footer are added before setAdapter below, because ListView before Android
        // 4.4 rejects headers added after an adapter is set. Passing null data and false makes the
        // header unselectable, and getItemAtPosition returns null for it.
        listView.addHeaderView(listHeaderView, null, false);
        // Runs here so the last-sync label is filled as soon as the view exists, before the first
        // load finishes.
        updateLastSync();
        // Set footer view to show more messages if possible
        setupListViewFooterView(inflater);
        // The footer starts in its idle state, with the text showing and the spinner hidden.
        txtLoadMoreMessages.setVisibility(View.VISIBLE);
        progressLoadingMoreMessages.setVisibility(View.GONE);
        listView.setAdapter(adapter);
    }

    private void setupListViewEmptyView(final View rootView) {
        View listEmptyView = rootView.findViewById(R.id.layout_empty);
        // ListView shows this layout in place of the rows while the adapter is empty.
        listView.setEmptyView(listEmptyView);
        listView.setSnackbarTextColor(Color.WHITE);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the final colour of the theme's
        // fabComposeColor, which is reused for the undo snackbar's action text.
        rootView.getContext().getTheme().resolveAttribute(R.attr.fabComposeColor, typedValue, true);
        int actionTextColor = typedValue.data;

        listView.setSnackbarActionTextColor(actionTextColor);

        // Tapping the empty-state button starts the same refresh as pull-to-refresh.
        emptyTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onRefresh();
            }
        });
        TextView txtEmpty = (TextView) listEmptyView.findViewById(R.id.emptyLayoutTxtNoMoreMessages);
        txtEmpty.setVisibility(View.VISIBLE);
    }

    private void setupListViewFooterView(final LayoutInflater inflater) {
        View footerView = inflater.inflate(R.layout.message_list_footer_load_more_messages, null);
        LinearLayout layLoadMoreMessages = (LinearLayout) footerView
                .findViewById(R.id.layBtnLoadMoreMessages);
        txtLoadMoreMessages = (TextView) footerView.findViewById(R.id.txtLoadMoreMessages);
        progressLoadingMoreMessages = (ProgressBar) footerView
                .findViewById(R.id.progressLoadingMoreMessages);

        layLoadMoreMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The tap is tracked even while loading is already under way. The later checks
                // decide whether anything happens.
                trackerHelper
                        .callEnhancedTracker(getScreenname(), TrackerSection.LOAD_MORE_MAILS_CLICKED);
                // The text is hidden while refreshing, as set by updateLoadMoreMessagesHint, so
                // taps during a load start nothing.
                if (txtLoadMoreMessages.getVisibility() == View.VISIBLE) {
                    if (NetworkUtils.hasActiveNetworkConnection(MailApplication.app)) {
                        trackerHelper.callEnhancedTracker(getScreenname(), TrackerSection.LOAD_MORE_MAILS);
                        ServiceCommandFactory.loadMoreMessages(accountId, folderId);
                        // Marks the folder as refreshing in the database and swaps the footer text
                        // for its spinner.
                        changeRefreshing(true);
                    } else {
                        FragmentActivity activity = getActivity();
                        // The activity may already be detached when the tap arrives, and the toast
                        // needs it as a context.
                        if (activity != null) {
                            Toast.makeText(activity, activity.getString(R.string.toast_no_connection),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        listView.addFooterView(footerView);
    }

    private boolean titleHeaderIsShown() {
        // Equality is exact, so while an animation is running both this and titleHeaderIsHidden
        // are false. The scroll callback therefore does not start a second move mid-animation.
        return ViewHelper.getTranslationY(containerTitle) == 0;
    }

    private boolean titleHeaderIsHidden() {
        // Hidden means moved up by the header's full height. Example: a 120 px header is hidden at
        // translationY -120.
        return ViewHelper.getTranslationY(containerTitle) == -containerTitle.getHeight();
    }

    private void showTitleHeader() {
        moveTitleHeader(0);
    }

    private void hideTitleHeader() {
        moveTitleHeader(-containerTitle.getHeight());
    }

    private void moveTitleHeader(float toTranslationY) {
        // Returns early when already at the target, so no zero-length animation is started.
        if (ViewHelper.getTranslationY(containerTitle) == toTranslationY) {
            return;
        }
        // Animates from the current offset, not from a fixed start, so a reversal mid-slide
        // continues smoothly over ANIMATION_DURATION.
        ValueAnimator animator = ValueAnimator.ofFloat(ViewHelper.getTranslationY(containerTitle),
                toTranslationY)
                .setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translationY = (float) animation.getAnimatedValue();
                ViewHelper.setTranslationY(containerTitle, translationY);
            }
        });
        animator.start();
    }


    protected void showActionModeToolbar() {
        // INVISIBLE rather than GONE hides the menu but keeps its space in the layout.
        floatingActionsMenu.setVisibility(View.INVISIBLE);
        actionModeToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Syncs the spinner with the refresh flag stored in the database as soon as the views
        // exist.
        checkForRefreshState();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Activity results arrive before onResume, so returning from the mail view arms the
        // interstitial before onResume checks isInterstitialAllowed.
        if (requestCode == HostActivity.REQUEST_CODE_MAIL_VIEW
                && !AdController.isAdfree(getActivity())
                && ConfigHandler.isInterstitialEnabled()) {
            shouldShowInterstitial = true;
            trackerHelper.callTracker(TrackerSection.MAILLIST_JUMP_BACK_FROM_MAILLIST);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showRESTInterstitial() {
        // The banner is hidden first, so it is not shown under the interstitial.
        hideADFragment();
        // The loading fragment is looked up by tag. For the REST source, isInterstitialAllowed
        // refuses when it is missing, and onResume calls this only after that check passes.
        InterstitialLoadingFragment interstitialLoadingFragment = (InterstitialLoadingFragment) getChildFragmentManager().findFragmentByTag("InterstitialLoadingFragment");
        interstitialLoadingFragment.showInterstitial();
        // Cleared so that the next resume does not show another interstitial until the user has
        // returned from a message again.
        shouldShowInterstitial = false;
    }

    private void startInterstitialLoadingFragment() {
        if (!getActivity().isFinishing() && !AdController.isAdfree(getActivity())
                && ConfigHandler.isInterstitialEnabled()) {

            Fragment fragment = getChildFragmentManager().findFragmentByTag("InterstitialLoadingFragment");
            if (fragment != null) {
                // Any earlier loader, possibly prepared for another account, is removed before a
                // new one is added. Allowing state loss keeps these commits from throwing when
                // they run after the state was saved.
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            // Only positive account ids get a loader, matching the accountId <= 0 refusal in
            // isInterstitialAllowed.
            if (accountId > 0) {
                InterstitialLoadingFragment interstitialLoadingFragment = InterstitialLoadingFragment.newInstance(accountId, AD_TRACKER_SOURCE);
                getChildFragmentManager()
                        .beginTransaction()
                        .add(interstitialLoadingFragment, "InterstitialLoadingFragment")
                        .commitAllowingStateLoss();
            }
        }
    }

    private boolean isInterstitialAllowed() {
        boolean interstitialIsAllowed;
        // Any of these conditions refuses outright, without counting toward the capping report
        // below.
        if (AdController.isAdfree(getActivity())
                || !ConfigHandler.isInterstitialEnabled()
                || !shouldShowInterstitial
                || accountId <= 0
                || InterceptionController.areThereValidInterceptions()) {

            interstitialIsAllowed = false;
        } else {

            int interstitialShownCount = InterstitialController.getInterstitialShownCount();

            // Allowed while the shown count is below the configured frequency, or always when
            // capping is skipped.
            interstitialIsAllowed = ConfigHandler.isInterstitialCappingSkipped()
                    || interstitialShownCount < ConfigHandler.getInterstitialFrequency();

            if (!ConfigHandler.isInterstitialCappingSkipped()) {
                // Once the cap is reached, enough elapsed hours reopen it and reset the count.
                // Example: frequency 3 and period 24, with 3 shown and the last one 25 h ago: 25
                // >= 24 allows it and resets the count to 0. If the last one was 10 h ago, it
                // stays refused.
                if (interstitialShownCount >= ConfigHandler.getInterstitialFrequency()) {
                    int allowedPeriod = ConfigHandler.getInterstitialFrequencyPeriod();
                    long currentTime = System.currentTimeMillis();
                    long lastInterstitialShownTimestamp =
                            InterstitialController.getInterstitialShownTimestamp();
                    long deltaInHours = TimeUnit.MILLISECONDS
                            .toHours(currentTime - lastInterstitialShownTimestamp);
                    if (deltaInHours >= allowedPeriod) {
                        interstitialIsAllowed = true;
                        InterstitialController.resetInterstitialShownCount();
                    }
                }
            }

            if (ConfigHandler.getInterstitialSource() == ConfigHandler.InterstitialSource.REST) {

                // REST interstitials also need the preloaded loading fragment. Without it, even an
                // uncapped interstitial is refused.
                InterstitialLoadingFragment loadingFragment = (InterstitialLoadingFragment) getChildFragmentManager().findFragmentByTag("InterstitialLoadingFragment");

                if (interstitialIsAllowed && loadingFragment != null) {
                    interstitialIsAllowed = true;
                } else {
                    interstitialIsAllowed = false;
                }
            }

            if (!interstitialIsAllowed) {
                // Reported as capping reached for every refusal in this branch, including a
                // missing loading fragment.
                trackerHelper.callEnhancedTracker(getScreenname(), accountId, TrackerSection.INTERSTITIAL_CAPPING_REACHED);
            }
            // Checked after the report, so an interception currently on screen blocks the
            // interstitial without being reported.
            interstitialIsAllowed = interstitialIsAllowed && !((BaseActivity) getActivity()).isInterceptionCurrentlyDisplayed();
        }

        return interstitialIsAllowed;
    }

    @Override
    public void onResume() {
        // The list is made visible before the rest of resume runs.
        listView.setVisibility(View.VISIBLE);
        super.onResume();

        // EventBus throws when an already registered subscriber registers again. Registering also
        // delivers any pending sticky events to the sticky handlers below.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        lastSyncUpdater = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so the label update is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateLastSync();
                    }
                });
            }
        };
        timer = new Timer();
        // The first run comes after one minute, then every minute until onPause cancels the timer.
        timer.scheduleAtFixedRate(lastSyncUpdater, LAST_SYNC_UPDATE_DELAY, LAST_SYNC_UPDATE_DELAY);

        // Restores the action mode when a selection survived, for example after rotation. On
        // Lollipop and later the floating menu is removed completely while the mode is active.
        if (!noneSelected()) {
            refreshActionMode();
            if (actionMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                floatingActionsMenu.setVisibility(View.GONE);
            }
        }
        // Set after the refreshActionMode call above, so restoring the action mode during resume
        // skips the Lollipop reveal and animateActionModeToolbarIn leaves the toolbar as it is.
        animationsUnlocked = true;

        // Refreshes the folder in the background only when userActionPerformer asks for it. The
        // spinner flag passed here is false, unlike onRefresh.
        if (userActionPerformer.shouldUpdateFolderOnResume(folderId)) {
            MailboxRefreshHelper.refreshMailBox(getContext(), accountId, folderId, false,
                    true, false);
        }

        // A REST interstitial replaces the banner for this resume. Otherwise the banner is shown
        // in every folder except spam and trash.
        if (ConfigHandler.getInterstitialSource() == ConfigHandler.InterstitialSource.REST && isInterstitialAllowed()) {
            showRESTInterstitial();
        } else {
            if (!FolderHelper.isSpamFolder(folderId) && !FolderHelper.isTrashFolder(folderId)) {
                displayADFragment();
            }
        }

        // check for updates of the App config now
        userActionPerformer.doAppConfigUpdate(getContext(), false);

        // check for Trusted Domains with each resume
        userActionPerformer.updateTrustedDomains(getContext(), accountId);

        userActionPerformer.updatePCLFromServer(getContext());

        NotificationHelper.cancelAllNotifications(MailApplication.app);
        trackerHelper.trackMailList();
        setupListTitle();
    }

    /**
     * Completely recreates the adapter and restarts the loader.
     */
    public void recreateAdapter() {

        // A new adapter is set and the loader restarted, so the fresh adapter receives a cursor.
        adapter = new MailListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the event bus registration, the timer and its task are all released
        // here and recreated on the next resume.
        EventBus.getDefault().unregister(this);
        lastSyncUpdater.cancel();
        timer.cancel();
        // purge drops the cancelled task from the Timer's queue.
        timer.purge();
        hideADFragment();
        // Removes the bottom padding that was left for the ad or toolbar.
        liftListView(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both observers are created in onCreate, and the null checks cover a failure before that
        // point.
        if (lastSyncObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(lastSyncObserver);
        }
        if (folderObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(folderObserver);
        }

        RefWatcher refWatcher = MailApplication.getRefWatcher(getActivity());
        // LeakCanary reports the fragment if it is not garbage-collected after being destroyed.
        refWatcher.watch(this);
    }

    @Override
    public void onAdDisplayed(final Network network) {
        trackerHelper.callTracker(TrackerSection.ADVERTISEMENT_SHOWN, "Source=Mail/MailListFragment");
        // Acts only when the ad fragment has a view, since the ad is shown inside it.
        if (adfragment != null && adfragment.getView() != null) {
            if (!adfragment.isInterstitial()) {
                // A shown banner cancels the pending interstitial. Its height becomes the list's
                // bottom padding so the last rows stay above the ad.
                shouldShowInterstitial = false;
                adHeight = network.getAdHeight();
                swipeLayout.setPadding(0, 0, 0, adHeight);
            } else {
                // A shown interstitial counts toward capping and records its time, both of which
                // isInterstitialAllowed reads.
                InterstitialController.incrementInterstitialShownCount();
                InterstitialController.setInterstitialShownTimestamp(System.currentTimeMillis());
            }
        }
    }

    @Override
    public void onAdsRemoveClicked(final String productId) {
        userActionPerformer.onAddsRemoveClicked(getActivity(), productId, accountId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        Uri uri = MailProvider.getMailExtendedViewUri(getActivity());

        String selection;
        String[] selectionArgs;
        // The unified inbox takes messages from folders of inbox or unknown type across accounts.
        // It excludes hidden rows and NMA rows.
        if (FolderHelper.UNIFIED_INBOX_FOLDER_ID == folderId) {
            // select all filtered messages except nma
            selection = "( type = ? OR type = ? ) AND hidden = ? AND is_nma = ?";

            selectionArgs =
                    new String[] { String.valueOf(FolderHelper.FOLDER_TYPE_INBOX), String.valueOf(FolderHelper.FOLDER_TYPE_UNKNOWN), "0", "0" };
        } else {
            // A single folder lists its own messages. Rows marked hidden by a swipe-delete (hidden
            // = 1) are left out until the delete is undone.
            selection = "folder_id = ? AND hidden = ?";

            selectionArgs = new String[] { String.valueOf(folderId), "0" };
        }

        // Newest messages come first.
        return new CursorLoader(getActivity(), uri, MailProvider.MAIL_LIST_PROJECTION, selection,
                selectionArgs,
                "date DESC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // The callback can arrive after detach. adapter is null until onCreateView has run.
        if (isAdded()) {
            if (adapter != null) {
                updateMailListAdapter(data);
                updateLastSync();
                checkForRefreshState();
                // The selection is checked last, so ids that disappeared in this load are dropped
                // and the action mode is refreshed or closed.
                checkValidSelection();
            }

            // Rebuilds the options menu so it matches the loaded data.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    protected void updateMailListAdapter(final Cursor data) {
        // The folder type is set only for ids above the unified inbox id. For the unified inbox,
        // the adapter keeps whatever type it had before.
        if (folderId > FolderHelper.UNIFIED_INBOX_FOLDER_ID) {
            int folderType = FolderHelper.getFolderServiceType(folderId);
            adapter.setFolderType(folderType);
        }

        // Tells the adapter whether the unified account is shown.
        adapter.setIsUnifiedInbox(AccountHelper.UNIFIED_ACCOUNT_ID == accountId);
        adapter.changeCursor(data);
    }

    protected void updateLoadMoreMessagesHint(boolean isRefreshing) {
        // Sets the empty-state button's text on every call, whether refreshing or not.
        emptyTextButton.setText(R.string.click_to_get_messages);
        if (isRefreshing) {
            txtLoadMoreMessages.setVisibility(View.GONE);
            progressLoadingMoreMessages.setVisibility(View.VISIBLE);
        } else {
            progressLoadingMoreMessages.setVisibility(View.GONE);
            txtLoadMoreMessages.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        if (adapter == null || !isAdded()) {
            return;
        }

        // Drops the adapter's reference to the cursor the loader is about to close.
        adapter.changeCursor(null);
    }

    @Override
    public void onRefresh() {
        // The refreshing state is stored and shown before the refresh is requested.
        changeRefreshing(true);
        MailboxRefreshHelper.refreshMailBox(getActivity(), accountId, folderId, true, true,
                false);
    }

    @Override
    public void onSwipeToDeleteStarted() {
        // Pull-to-refresh is turned off while a row is being swiped, so the two gestures do not
        // compete.
        swipeLayout.setEnabled(false);
    }

    @Override
    public void onSwipeToDeleteFinished() {
        swipeLayout.setEnabled(true);
    }

    @Override
    public boolean setSelected(final long selectedId, final boolean selected) {
        boolean changed;
        if (selected) {
            // HashSet add and remove report whether the set changed, so selecting an id that is
            // already selected, or deselecting one that is not, does nothing.
            changed = selectedMessageIds.add(Long.valueOf(selectedId));
        } else {
            changed = selectedMessageIds.remove(Long.valueOf(selectedId));
        }

        if (changed) {
            // The last deselection closes the action mode, which also clears the set and turns
            // swipe-to-delete back on. Any other change refreshes the mode's menu.
            if (selectedMessageIds.isEmpty()) {
                closeActionModeIfOpen(true);
            } else {
                refreshActionMode();
            }
        }

        return changed;
    }

    @Override
    public boolean isSelected(final long id) {
        return selectedMessageIds.contains(Long.valueOf(id));
    }

    @Override
    public boolean noneSelected() {
        return selectedMessageIds.isEmpty();
    }

    @Override
    public boolean allSelected() {
        boolean equal = false;
        // Only counts are compared, against all non-hidden mails of folderId. A missing cursor
        // yields false.
        Cursor allMails = MailProviderClient.getAllMails(folderId, false, false, new String[] { "_id" });
        if (allMails != null) {
            if (selectedMessageIds.size() == allMails.getCount()) {
                equal = true;
            } else {
                equal = false;
            }
            allMails.close();
        }

        return equal;
    }

    @Override
    public void setAllSelected(final boolean selected) {
        if (selected) {
            Cursor cursor =
                    MailProviderClient.getAllMails(folderId, false, false,
                            new String[] { "_id" });

            try {
                // A null cursor leaves the selection unchanged. The action mode is not touched
                // here.
                while (cursor != null && cursor.moveToNext()) {
                    selectedMessageIds.add(Long.valueOf(cursor.getLong(cursor
                            .getColumnIndex("_id"))));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            selectedMessageIds.clear();
        }

        // The adapter is redrawn so the rows show the new check state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return selectedMessageIds.size();
    }

    @Override
    public long[] getSelectedIds() {
        // The array follows the HashSet's iteration order, not the order of the list.
        long[] selectedMessagesArr = new long[selectedMessageIds.size()];
        int i = 0;
        for (Long l : selectedMessageIds) {
            selectedMessagesArr[i] = l;
            i++;
        }
        return selectedMessagesArr;
    }

    @Override
    public boolean selectionUnread() {
        Cursor selectedMailsCursor =
                MailProviderClient.getMailsExtended(getSelectedIds(), new String[] {
                        "_id", "unread" });
        boolean unread = false;
        if (selectedMailsCursor != null) {
            // Stops at the first unread mail. Example: three selected mails with unread 0, 1, 0
            // stop at the second and return true. With none unread, or with no cursor, it returns
            // false.
            while (selectedMailsCursor.moveToNext()) {
                if (selectedMailsCursor.getInt(selectedMailsCursor
                        .getColumnIndex("unread")) == 1) {
                    unread = true;
                } else {
                    unread = false;
                }

                if (unread) {
                    break;
                }
            }

            selectedMailsCursor.close();
        }

        return unread;
    }

    /**
     * Update the information we display about the lastly updated syncs.
     */
    public void updateLastSync() {
        if (isAdded()) {
            // The unified inbox and folders of service type 4 get no last sync information
            if (AccountHelper.UNIFIED_ACCOUNT_ID != accountId
                    && FolderHelper.getFolderServiceType(folderId) != FolderHelper.FOLDER_TYPE_OUTBOX) {
                // 0 means the folder has no sync time, which is shown as a dash.
                long lastChecked = 0;
                Cursor folderCursor = MailProviderClient.getFolder(folderId);
                if (folderCursor != null) {
                    if (folderCursor.moveToFirst()) {
                        lastChecked = folderCursor
                                .getLong(folderCursor.getColumnIndex("last_synced"));
                    }
                    folderCursor.close();
                    // The label is shown and filled only when the folder query returns a cursor.
                    // Otherwise it keeps its previous state.
                    labelLastSync.setVisibility(View.VISIBLE);
                    if (lastChecked != 0) {
                        labelLastSync.setText(getString(R.string.lastSync) + " "
                                + DateFormatter.getRelativeTimeSpan(getActivity(), lastChecked));
                    } else {
                        labelLastSync.setText(getString(R.string.lastSync) + " -");
                    }
                }
            } else {
                labelLastSync.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void deleteSelected() {
        SharedPreferences prefs = getActivity().getSharedPreferences(
                "1und1MailerPreferences", Context.MODE_PRIVATE);
        // Confirmation is on by default, so the dialog appears unless the user has turned it off.
        boolean showDeleteConfirmation = prefs.getBoolean("show_delete_confirmation",
                true);

        if (showDeleteConfirmation) {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            ConfirmDeleteMessageDialogFragment dialog = new ConfirmDeleteMessageDialogFragment();
            // With the transaction on the back stack, pressing back dismisses the dialog.
            transaction.addToBackStack(null);
            dialog.show(transaction, "dialog_delete");
        } else {
            directlyDeleteSelectedMails();
        }
    }

    public void checkForRefreshState() {
        if (isAdded()) {
            boolean refreshing = false;
            // For the unified account, the spinner shows when any of the unified-inbox folders is
            // refreshing.
            if (AccountHelper.UNIFIED_ACCOUNT_ID == accountId) {
                Cursor folderCursor = MailProviderClient.getAllFoldersForUnifiedInbox();
                if (folderCursor != null) {
                    while (folderCursor.moveToNext()) {
                        if (folderCursor.getInt(folderCursor
                                .getColumnIndex("currently_refreshing")) == 1) {
                            refreshing = true;
                            break;
                        }
                    }
                    folderCursor.close();
                }
                setRefreshing(refreshing);
            } else {
                Cursor folderCursor = MailProviderClient.getFolder(folderId);
                if (folderCursor != null) {
                    // For a single folder, the spinner is updated only when the folder row exists.
                    // Otherwise the current state is left alone.
                    if (folderCursor.moveToFirst()) {
                        refreshing = folderCursor
                                .getInt(folderCursor
                                        .getColumnIndex("currently_refreshing")) == 1;
                        setRefreshing(refreshing);
                    }
                    folderCursor.close();
                }
            }
        }
    }

    /**
     * Checks if all previously selected mails are still available in the current adapter.
     * Removes invalid (e.g. no longer available, maybe because they were deleted) items from selection.
     */
    private void checkValidSelection() {
        // Queries the current ids within folderId only. The set is then rebuilt from the rows that
        // still exist, and a null cursor leaves it empty.
        Cursor validSelectedMails =
                MailProviderClient.getMailsForFolder(folderId, getSelectedIds(), false,
                        new String[] { "_id" });
        selectedMessageIds.clear();
        if (validSelectedMails != null) {
            try {
                while (validSelectedMails.moveToNext()) {
                    selectedMessageIds.add(Long.valueOf(validSelectedMails.getLong(validSelectedMails
                            .getColumnIndex("_id"))));
                }

            } finally {
                validSelectedMails.close();
            }
        }

        // Mirrors setSelected: remaining ids refresh the action mode, and an empty set closes it.
        if (selectedMessageIds.size() > 0) {
            refreshActionMode();
        } else {
            closeActionModeIfOpen(true);
        }
    }

    public boolean isEmpty() {
        boolean empty = true;
        int mailCount = 0;
        Cursor allMails =
                MailProviderClient.getAllMails(folderId, false, false, new String[] { "_id" });

        if (allMails != null) {
            mailCount = allMails.getCount();
            allMails.close();
        }

        // A missing cursor counts as empty.
        return mailCount == 0 ? empty : false;
    }

    public void moveSelectedMessages(final long targetFolderId) {
        userActionPerformer.moveSelectedMessages(getActivity(), getSelectedIds(), accountId, targetFolderId);
    }

    /**
     * Updates only the UI. changeRefreshing also stores the state.
     */
    public void setRefreshing(final boolean refreshing) {
        updateLoadMoreMessagesHint(refreshing);
        swipeLayout.setRefreshing(refreshing);
    }

    /**
     * Set refreshing flags for the swipe layout and store the refresh state in the database.
     *
     * @param refreshing New value for the refresh state
     */
    public void changeRefreshing(final boolean refreshing) {
        // The unified inbox has no folder row of its own, so its flag is stored through a separate
        // call.
        if (folderId == FolderHelper.UNIFIED_INBOX_FOLDER_ID) {
            MailProviderClient.updateUnifiedInboxRefreshing(refreshing);
        } else {
            MailProviderClient.updateFolderCurrentlyRefreshing(folderId, refreshing);
        }

        setRefreshing(refreshing);
    }

    @Override
    public void onItemsDiscarded(final int discardedItems) {
        Timber.d("onItemsDiscarded discardedItems " + discardedItems);
    }

    @Override
    public boolean canHandleIntent(final Intent intent) {
        // Only ACTION_VIEW intents are accepted, and handleIntent below applies the same test.
        return Intent.ACTION_VIEW.equals(intent.getAction());
    }

    @Override
    public boolean handleIntent(final Activity activity, final Intent intent) {
        boolean handled = false;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            userActionPerformer.handleOpenIntent(getContext(), intent, this);
            handled = true;
        }

        return handled;
    }

    @OnClick(R.id.action_compose)
    public void onComposeClick() {
        // The menu is collapsed without animation, so it is closed when the user comes back.
        floatingActionsMenu.collapseImmediately();
        Interactions.startComposeNewMail(getActivity(), accountId);
    }

    @OnClick(R.id.action_search)
    public void onSearchClick() {
        // The current folder is passed on to the search screen.
        floatingActionsMenu.collapseImmediately();
        Intent searchActivityIntent = new Intent(getActivity(), SearchMailActivity.class);
        searchActivityIntent.putExtra("folderId", folderId);
        startActivity(searchActivityIntent);
    }

    @Override
    public void closeActionModeIfOpen(boolean finishActionMode) {
        if (isAdded()) {
            // The mode is finished only when the caller asks. The field is cleared in either case.
            if (actionMode != null && finishActionMode) {
                actionMode.finish();
            }

            actionMode = null;

            // While the drawer is even partly open, the selection and the swipe state are kept, so
            // onDrawerSlide can restore the mode when the drawer closes.
            if (!isDrawerVisible) {
                setAllSelected(false);
                switchSwipeToDelete(true);
            }
        }
    }

    @Override
    public void refreshActionMode() {
        // The mode needs the support action bar, and nothing happens without it.
        if (isAdded() && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            if (actionMode == null) {
                // The mode is started only once; later calls only invalidate it so its menu
                // reflects the current selection.
                actionMode = ((HostActivity) getActivity()).startSupportActionMode(new MailListActionModeCallback(this, this, this));
            }
            actionMode.invalidate();

            animateActionModeToolbarIn();
            // Also prepares the bottom toolbar's own menu for the current selection, account and
            // folder.
            new ActionModeMenuActions().prepareMenu(getActivity(), userActionPerformer,
                    MailListFragment.this, accountId, folderId, false, amvMenu.getMenu());
            // Swipe-to-delete is off while selecting, so a swipe cannot remove a row during
            // multi-selection.
            switchSwipeToDelete(false);
            // false keeps the list padding that the toolbar needs.
            prepareFloatingActionsAsPerFolder(false);
        }
    }

    @Override
    public void onActionModeClosed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            closeBottomToolbarPreLollipop();
        } else {
            closeBottomToolbar();
        }
    }

    protected void animateActionModeToolbarIn() {
        floatingActionsMenu.collapseImmediately();

        // Before Lollipop the slide-in runs on every call. From Lollipop it runs once and only
        // after the first resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            revealBottomToolbarPreLollipop();
        } else {
            // this is done just once not to open animation every onResume
            if (!alreadyAnimated && animationsUnlocked) {
                revealBottomToolbar();
            }
        }
    }

    private void prepareFloatingActionsAsPerFolder(final boolean resetLiftListView) {
        // In trash and spam the floating menu is always hidden. Outside action mode the
        // empty-folder button shows and the list is lifted by the button's height. In action mode
        // the button hides and the list is lifted by the toolbar's height.
        if (FolderHelper.isTrashFolder(folderId) || FolderHelper.isSpamFolder(folderId)) {
            floatingActionsMenu.setVisibility(View.GONE);

            if (actionMode == null) {
                final TextView emptyFolderLabel = (TextView) ButterKnife
                        .findById(buttonEmptyFolder, R.id.empty_folder_label);
                buttonEmptyFolder.setVisibility(View.VISIBLE);
                // The label names the current folder, whether it is trash or spam.
                emptyFolderLabel.setText(getString(R.string.button_empty_trash,
                        FolderHelper.getFolderName(folderId)));
                liftListView(true, (int) getResources().getDimension(R.dimen.empty_button_height));
            } else {
                buttonEmptyFolder.setVisibility(View.GONE);
                liftListView(true);
            }
        } else {
            // Other folders show the floating menu unless an action mode is active.
            // resetLiftListView decides whether the bottom padding is removed.
            if (actionMode == null) {
                floatingActionsMenu.setVisibility(View.VISIBLE);
            }
            buttonEmptyFolder.setVisibility(View.GONE);
            if (resetLiftListView) {
                liftListView(false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void closeBottomToolbar() {
        // Reset first, so the next selection plays the reveal again.
        alreadyAnimated = false;
        // The circle is centred at 7/8 of the width and half the height, and shrinks from the
        // larger side to 0. Example: a 1080x112 toolbar gives cx 945 (1080 / 8 = 135, times 7), cy
        // 56 and radius 1080.
        int cx1 = actionModeToolbar.getWidth() / 8 * 7;
        int cy1 = actionModeToolbar.getHeight() / 2;
        int finalRadius = Math.max(actionModeToolbar.getWidth(), actionModeToolbar.getHeight());
        Animator toolbarAnimation =
                ViewAnimationUtils.createCircularReveal(actionModeToolbar, cx1, cy1, finalRadius, 0);
        // Padding is removed when the shrink starts. At the end the toolbar is hidden and the
        // floating menu or empty-folder button comes back.
        toolbarAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationStart(animation);
                actionModeToolbar.setVisibility(View.GONE);
                prepareFloatingActionsAsPerFolder(true);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                liftListView(false);
            }
        });

        Animator fabAnimation = null;
        if (!FolderHelper.isTrashFolder(folderId) && !FolderHelper.isSpamFolder(folderId)) {
            int cx = floatingActionsMenu.getWidth() / 2;
            // Division binds first, so the centre is the vertical middle of the last child.
            // Example: a 400 px menu whose last child is 112 px gives cy 400 - 56 = 344.
            int cy =
                    floatingActionsMenu.getHeight()
                            - floatingActionsMenu
                                    .getChildAt(floatingActionsMenu.getChildCount() - 1).getHeight()
                            / 2;
            int initialRadius = floatingActionsMenu.getWidth();
            fabAnimation = ViewAnimationUtils.createCircularReveal(floatingActionsMenu, cx, cy, 0, initialRadius);
            fabAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(final Animator animation) {
                    super.onAnimationEnd(animation);
                    floatingActionsMenu.setVisibility(View.VISIBLE);
                }
            });
        }

        AnimatorSet animatorSet = new AnimatorSet();
        if (fabAnimation != null) {
            // The toolbar shrinks first and the floating menu grows back afterwards. In trash and
            // spam only the toolbar animates.
            animatorSet.play(toolbarAnimation).before(fabAnimation);
        } else {
            animatorSet.play(toolbarAnimation);
        }
        animatorSet.start();
    }

    protected void closeBottomToolbarPreLollipop() {
        int yDelta;
        ViewPropertyAnimatorListener listener = null;
        if (!FolderHelper.isTrashFolder(folderId) && !FolderHelper.isSpamFolder(folderId)) {
            // Moves the menu back to its measured X, computed as screen width minus the saved
            // offset.
            ViewCompat
                    .animate(floatingActionsMenu)
                    .withLayer()
                    .setDuration(ANIMATION_DURATION)
                    .x(getScreenWidth() - fabOriginalXPositionOffset)
                    .start();
            // Places the container so that the toolbar part sits below the view's bottom edge.
            // Example: bottom 1800, container 160 and toolbar 112 give y 1752, so only the top 48
            // px stay visible.
            yDelta =
                    getView().getBottom()
                            - (actionModeContainerHeight - actionModeToolbar.getHeight());

            liftListView(false);
        } else {
            yDelta =
                    getView().getBottom()
                            - (actionModeContainerHeight - actionModeToolbar.getHeight());
            // In trash and spam the list stays lifted by the button's height, and the button shows
            // once the slide has finished.
            liftListView(true, (int) getResources().getDimension(R.dimen.empty_button_height));
            listener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(final View view) {
                }

                @Override
                public void onAnimationEnd(final View view) {
                    buttonEmptyFolder.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(final View view) {
                }
            };
        }
        ViewPropertyAnimatorCompat actionmodeBarAnimation =
                ViewCompat.animate(actionmodeContainer);

        actionmodeBarAnimation.withLayer()
                .setDuration(ANIMATION_DURATION).y(yDelta).setListener(listener).start();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealBottomToolbar() {
        // Set at the start, so repeated refreshActionMode calls do not replay the reveal.
        alreadyAnimated = true;
        Animator fabAnimation = null;
        if (!FolderHelper.isTrashFolder(folderId) && !FolderHelper.isSpamFolder(folderId)) {
            int cx = floatingActionsMenu.getWidth() / 2;
            int cy =
                    floatingActionsMenu.getHeight()
                            - floatingActionsMenu
                                    .getChildAt(floatingActionsMenu.getChildCount() - 1).getHeight()
                            / 2;
            int initialRadius = floatingActionsMenu.getWidth();
            // The floating menu shrinks from its width to 0 around the same centre used when
            // closing, then becomes INVISIBLE.
            fabAnimation = ViewAnimationUtils.createCircularReveal(floatingActionsMenu, cx, cy, initialRadius, 0);
            fabAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    floatingActionsMenu.setVisibility(View.INVISIBLE);
                }
            });
        } else {
            // In trash and spam there is no menu to animate, so only the empty-folder button is
            // hidden.
            buttonEmptyFolder.setVisibility(View.INVISIBLE);
        }

        // The sizes come from the screen width and the toolbar's min-height dimension, not from
        // the toolbar view itself.
        int toolbarWidth = getScreenWidth();
        int toolbarHeight = (int) getResources().getDimension(R.dimen.action_mode_toolbar_min_height);
        int cx1 = (toolbarWidth) / 8 * 7;
        int cy1 = toolbarHeight / 2;
        int finalRadius = Math.max(toolbarWidth, toolbarHeight);
        Animator actionbarAnimation = ViewAnimationUtils.createCircularReveal(actionModeToolbar,
                cx1, cy1, 0, finalRadius);
        actionbarAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                // The toolbar must be visible when the reveal starts, and the ad is hidden at the
                // same moment.
                actionModeToolbar.setVisibility(View.VISIBLE);
                hideADFragment();
            }
        });

        actionbarAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // Once fully revealed, the list is lifted by the toolbar's height.
                liftListView(true);
            }
        });


        AnimatorSet animatorSet = new AnimatorSet();
        if (fabAnimation != null) {
            // The menu shrinks first and the toolbar grows afterwards.
            animatorSet.play(fabAnimation).before(actionbarAnimation);
        } else {
            animatorSet.play(actionbarAnimation);
        }

        animatorSet.start();
    }

    private void revealBottomToolbarPreLollipop() {
        hideADFragment();
        // The work waits for a layout pass, so the heights and positions read below are available.
        swipeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int bottomCoord = getView().getBottom();
                        // keep listening as long as the view still spans the full screen size
                        if (bottomCoord != getScreenHeight() && bottomCoord != getScreenWidth()) {
                            swipeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        if (!FolderHelper.isTrashFolder(folderId) && !FolderHelper.isSpamFolder(folderId)) {
                            int fabOriginalXPosition = (int) floatingActionsMenu.getX();

                            // The offset is measured once, only while unset and only when the menu
                            // has a positive X. Example: screen 1080 and menu at 900 store 180.
                            if (fabOriginalXPositionOffset <= 0 && fabOriginalXPosition > 0) {
                                fabOriginalXPositionOffset = getScreenWidth() - fabOriginalXPosition;
                            }

                            // translationX moves the menu right by the screen width plus
                            // FAB_HIDDEN_STATE_OFFSET, off the screen. The close animation later
                            // sets its absolute X.
                            ViewCompat
                                    .animate(floatingActionsMenu)
                                    .withLayer()
                                    .setDuration(ANIMATION_DURATION)
                                    .translationX(getScreenWidth() + FAB_HIDDEN_STATE_OFFSET).start();
                        } else {
                            buttonEmptyFolder.setVisibility(View.GONE);
                        }

                        // Falls back to the measured height when the container is not laid out
                        // yet, and keeps the previous value when both are 0.
                        int actionBarContainerHeight = actionmodeContainer.getHeight() == 0
                                ? actionmodeContainer.getMeasuredHeight() : actionmodeContainer.getHeight();
                        Timber.v("animateActionModeToolbarIn - actionBarContainerHeight: "
                                + actionBarContainerHeight);
                        if (actionBarContainerHeight > 0) {
                            actionModeContainerHeight = actionBarContainerHeight;
                        }
                        // Puts the container's top its full height above the view's bottom.
                        // Example: bottom 1800 and height 160 give y 1640, so the container is
                        // fully visible.
                        int actionBarYDelta = bottomCoord - actionModeContainerHeight;
                        Timber.v("animateActionModeToolbarIn - actionBarYDelta: " + actionBarYDelta);
                        ViewCompat.animate(actionmodeContainer)
                                .withLayer()
                                .setDuration(ANIMATION_DURATION)
                                .setListener(null)
                                .y(actionBarYDelta)
                                .start();
                    }
                });

        // Runs right away, before the layout callback. If the toolbar has no height yet,
        // liftListView leaves the padding unchanged.
        liftListView(true);
    }


    protected void displayADFragment() {
        AdFragment adFragment = (AdFragment) getChildFragmentManager().findFragmentByTag("Ads/AdFragment");
        // Not shown while an action mode is active, because the toolbar then occupies the bottom.
        if (adFragment != null && actionMode == null) {
            String accountUid = ConversionHelper.getInstance().getAccountUid(accountId);
            // The helper is built for this account's uid, and this fragment is passed as its
            // AdInterface implementation.
            AdvertisementHelper advertisementHelper = new AdvertisementHelper(accountUid);
            adFragment.displayAd(advertisementHelper.getAdConfiguration(getActivity(), this),
                    advertisementHelper.getAdTargeting(getActivity(), AD_TRACKER_SOURCE));
        }
    }

    public void hideADFragment() {
        // adHeight is zeroed even when no ad fragment is found.
        adHeight = 0;
        AdFragment adFragment = (AdFragment) getChildFragmentManager().findFragmentById(R.id.ad_fragment);
        if (adFragment != null) {
            adFragment.hideAd();
        }
    }

    private int getScreenHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarTop = rectangle.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        // The absolute difference between the visible frame's top and the content view's top is
        // treated as the status bar height and subtracted.
        int statusbarHeight = Math.abs(statusBarTop - contentViewTop);

        return metrics.heightPixels - statusbarHeight;
    }

    private int getScreenWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private void liftListView(boolean lift) {
        // Uses the toolbar's current height. When the toolbar is not laid out (height 0), lifting
        // leaves the padding as it was.
        liftListView(lift, actionModeToolbar.getHeight());
    }

    private void liftListView(boolean lift, int height) {
        if (lift) {
            // A height of 0 or less never sets padding; only lift false resets it to 0.
            if (height > 0) {
                swipeLayout.setPadding(0, 0, 0, height);
            }
        } else {
            swipeLayout.setPadding(0, 0, 0, 0);
        }
    }

    public void switchSwipeToDelete(final boolean enabled) {
        // listView is null before binding and after unbind, so both directions check for it.
        if (listView != null) {
            if (enabled) {
                listView.enableSwipeToDismiss();
            } else {
                listView.disableSwipeToDismiss();
            }
        }
    }

    // start public message events handling

    @Override
    public void directlyDeleteSelectedMails() {
        userActionPerformer.deleteSelectedMessages(getActivity(), getSelectedIds());
    }

    @Override
    public boolean onClose() {
        floatingActionsMenu.setVisibility(View.VISIBLE);
        // Returning false lets the SearchView carry out its own close handling.
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UIMailMessagingListener.SyncFailedEvent syncFailedEvent) {
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ShowPGPSetupWizard showPGPSetupWizard) {
        // The sticky event is removed first, so it is handled once and not delivered again on the
        // next register.
        EventBus.getDefault().removeStickyEvent(showPGPSetupWizard);
        // Only events for the current account count. The dialog appears only when PGP is not yet
        // enabled for that account.
        if (showPGPSetupWizard.getAccountId() == accountId) {
            String screenName = ((BaseActivity) getActivity()).getScreenname();
            trackerHelper.callEnhancedTracker(screenName, TrackerSection.PGP_ACTIVATION_POPUP);
            if (!MailProviderClient.isAccountPGPEnabled(accountId)) {
                // show activation dialog
                ActivatePGPOnMobileDialogFragment dialogFragment = ActivatePGPOnMobileDialogFragment.newInstance(showPGPSetupWizard.getAccountId());
                dialogFragment.show(getChildFragmentManager(), "ActivatePGPOnMobileDialogFragment");
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ShowPGPNotActivatedMessage showPGPNotActivatedMessage) {
        EventBus.getDefault().removeStickyEvent(showPGPNotActivatedMessage);
        // The coordinator is null while the fragment has no bound views, and then no snackbar is
        // shown.
        if (coordinatorLayout != null) {
            ColoredSnackbar.make(coordinatorLayout, R.string.pgp_not_activated_warning, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RecreateMailListAdapter recreateMailListAdapter) {
        // Removed like the other sticky events, so the adapter is rebuilt once per event.
        EventBus.getDefault().removeStickyEvent(recreateMailListAdapter);
        recreateAdapter();
    }

    // end public message events handling

    @Override
    public float getProbability() {
        // Returns the configured banner probability (default 0) when an Adition interstitial is
        // allowed or the account has no NMA mails, otherwise 0. Example: a configured 0.5, NMA
        // mails present and no interstitial give 0.
        return isAditionInterstitialAllowed() || !hasNma()
                ? ConfigHandler.getFloat("banner.messagelist.enabled", 0f) : 0;
    }

    /**
     * Checks if nma mail is visible. It is visible when is enabled in config + when there are nma mails
     * related to this account
     *
     * @return - true if nma mails are avl.
     */
    protected boolean hasNma() {
        if (ConfigHandler.isNMAEnabled()) {
            Cursor nmaCursor = null;
            try {
                // Returns true on the first row. closeQuietly in the finally block also runs on
                // that early return.
                nmaCursor = MailProviderClient.getNMAMailsForAccount(accountId);
                if (nmaCursor != null) {
                    if (nmaCursor.moveToFirst()) {
                        return true;
                    }
                }
            } finally {
                Io.closeQuietly(nmaCursor);
            }
        }

        return false;
    }

    protected boolean isAditionInterstitialAllowed() {
        // The && short-circuits, so isInterstitialAllowed and its tracking run only for the
        // Adition source.
        return ConfigHandler.getInterstitialSource() == ConfigHandler.InterstitialSource.ADITION
                && isInterstitialAllowed();
    }

    @Override
    public String getAditionPlacementId() {
        // Picks one of two fixed placement ids, depending on whether an Adition interstitial is
        // allowed right now.
        return isAditionInterstitialAllowed() ? "2964111" : "2964110";
    }

    @Override
    public void onFolderChosen(final long targetFolderId) {
        moveSelectedMessages(targetFolderId);
    }

    @OnClick(R.id.button_empty_folder)
    void onEmptyFolderClicked() {
        SharedPreferences prefs = getActivity().getSharedPreferences("1und1MailerPreferences", Context.MODE_PRIVATE);
        // Reads the same preferences file as deleteSelected. The confirmation is on by default.
        boolean showConfirmation = prefs.getBoolean("show_empty_trash_confirmation", true);
        if (showConfirmation) {
            if (isAdded()) {
                EmptyFolderConfirmationDialog.newInstance(accountId, folderId).show(getChildFragmentManager(), "dialog_empty_trash");
            }
        } else {
            userActionPerformer.emptyFolder(accountId, folderId);
        }
    }

    @Override
    public void onFolderSelected(final long newFolderId) {
        // getActivity returns null once detached, which is logged and ignored.
        HostActivityApi hostActivityApi = (HostActivityApi) getActivity();
        if (null == hostActivityApi) {
            Timber.e("Activity unavailable");
            return;
        }
        // Selecting the folder already shown only closes the drawer.
        if (folderId != newFolderId) {
            if (hostActivityApi.isDrawerOpened()) {
                hostActivityApi.closeDrawer();
            }

            // update switches the ids, loader and observers first. The action mode is then closed
            // and the title rebuilt for the new folder.
            update(accountId, newFolderId, new Query());
            closeActionModeIfOpen(true);
            updateActionBarState(((HostActivity) getActivity()).getSupportActionBar());

            NavigationDrawerFragment navigationDrawerFragment = getNavigationDrawerFragment();

            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.setSelectedFolder(newFolderId);
            }

            if (!noneSelected()) {
                refreshActionMode();
            }

            // folderId already holds the new id here. The folder is marked refreshing only when a
            // refresh actually started.
            if (userActionPerformer.shouldUpdateFolderOnResume(folderId)) {
                boolean isRefreshing = MailboxRefreshHelper.refreshMailBox(getContext(), accountId, newFolderId,
                        false,
                        true, false);
                if (isRefreshing) {
                    MailProviderClient.updateFolderCurrentlyRefreshing(newFolderId, true);
                }
            }

            // change folder observer if open folder was deleted
            registerFolderObserver();

            prepareFloatingActionsAsPerFolder(true);
            // Hides the ad when the new folder is trash or spam.
            prepareAdFragmentForFolder();
        } else {
            hostActivityApi.closeDrawer();
        }
    }


    @Override
    public void onFolderDeleted() {
        // Falls back to the account's default folder and goes through the normal folder-switch
        // path.
        long newFolderId = FolderHelper.getDefaultFolderId(accountId);
        onFolderSelected(newFolderId);
    }

    public long getCurrentFolderId() {
        return folderId;
    }

    public long getCurrentAccountId() {
        return accountId;
    }

    private void registerFolderObserver() {
        // The observer is unregistered first, so it is never registered on two folders at once.
        getActivity().getContentResolver().unregisterContentObserver(folderObserver);
        // The observed URI is the folder URI with the query "?deleted" appended.
        Uri folderDeletedUri = Uri.parse(MailProvider.getSingleFolderUri(getContext(), folderId).toString() + "?deleted");
        getActivity().getContentResolver().registerContentObserver(folderDeletedUri, false, folderObserver);
    }

    private void updateActionBarState(final ActionBar actionBar) {
        if (actionBar != null) {
            // The title is enabled before setupListTitle writes the names.
            actionBar.setDisplayShowTitleEnabled(true);
        }
        setupListTitle();
    }

    private void setupListTitle() {
        // Single-module mode writes the names into the action bar; otherwise they go into the
        // header labels.
        if (((HostActivity) getActivity()).isInSingleModuleMode()) {
            if (((HostActivity) getActivity()).getSupportActionBar() != null) {
                ((HostActivity) getActivity()).getSupportActionBar().setTitle(getAccountDisplayName());
                ((HostActivity) getActivity()).getSupportActionBar().setSubtitle(getFolderDisplayName());
            }
        } else {
            labelAccountName.setText(getAccountDisplayName());
            labelFolderName.setText(getFolderDisplayName());
        }
    }

    private String getFolderDisplayName() {
        String rv;

        // The unified account is always titled as the inbox. Ids of -1 or below fall back to the
        // same text.
        if (AccountHelper.UNIFIED_ACCOUNT_ID == accountId) {
            rv = getResources().getString(R.string.special_mailbox_name_inbox);
        } else if (folderId > -1) {
            String folderString = FolderHelper.getFolderName(folderId);
            rv = FolderHelper.formatFolderNameForActionBar(folderString);
        } else {
            // for some reason we dont have a valid folder id yet
            rv = getResources().getString(R.string.special_mailbox_name_inbox);
        }

        return rv;
    }

    private String getAccountDisplayName() {
        String displayName;
        if (AccountHelper.UNIFIED_ACCOUNT_ID == accountId) {
            displayName = getString(R.string.integrated_inbox_title);
        } else {
            Cursor accountCursor = MailProviderClient.getAccount(accountId);
            // Stays empty when the account row is missing.
            displayName = "";
            if (accountCursor != null) {
                if (accountCursor.moveToFirst()) {
                    displayName =
                            accountCursor.getString(accountCursor
                                    .getColumnIndex("description"));
                }
            }
            if (accountCursor != null) {
                accountCursor.close();
            }
        }

        return displayName;
    }

    private NavigationDrawerFragment getNavigationDrawerFragment() {
        // The drawer fragment is found by the activity's manager under its canonical class name.
        return (NavigationDrawerFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(NavigationDrawerFragment.class.getCanonicalName());
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        // go back to the inbox (service type 0) if another folder is shown
        if (folderId != FolderHelper.UNIFIED_INBOX_FOLDER_ID
                && FolderHelper.getFolderServiceType(folderId) != FolderHelper.FOLDER_TYPE_INBOX) {
            Cursor inboxCursor = null;
            try {
                // When the account's inbox is found, selecting it consumes back. When it is not
                // found, or when the unified or inbox folder is already shown, false lets the
                // activity handle back.
                inboxCursor = MailProviderClient.getSpecificFolderForAccount(FolderHelper.FOLDER_TYPE_INBOX, accountId);
                if (inboxCursor != null && inboxCursor.moveToFirst()) {
                    onFolderSelected(inboxCursor.getLong(inboxCursor.getColumnIndex("_id")));
                    handled = true;
                }
            } finally {
                Io.closeQuietly(inboxCursor);
            }
        }
        return handled;
    }

    @Override
    public void onAccountChanged(final long newAccountId) {
        HostActivityApi hostActivityApi = (HostActivityApi) getActivity();
        if (null == hostActivityApi) {
            Timber.e("Activity unavailable");
            return;
        }

        if (accountId != newAccountId) {
            // Remembers the new account as the last one used.
            Preferences.getPreferences(getContext()).setLastUsedAccountId(getContext(), newAccountId);
            // Every account change opens that account's default folder.
            long newFolderId = FolderHelper.getDefaultFolderId(newAccountId);
            update(newAccountId, newFolderId, new Query());
            // Runs after update() has switched accountId to the new account.
            enterAccount();

            // Like onFolderSelected, the new folder is marked refreshing only when a refresh
            // actually started.
            if (userActionPerformer.shouldUpdateFolderOnResume(newFolderId)) {
                boolean isRefreshing = MailboxRefreshHelper.refreshMailBox(getContext(), newAccountId,
                        newFolderId, false,
                        true, false);
                if (isRefreshing) {
                    MailProviderClient.updateFolderCurrentlyRefreshing(newFolderId, true);
                }
            }

            NavigationDrawerFragment navigationDrawerFragment = getNavigationDrawerFragment();
            if (navigationDrawerFragment != null) {
                // Keeps the drawer's account and folder in line with the list.
                navigationDrawerFragment.update(newAccountId, newFolderId);
            }

            if (ConfigHandler.getInterstitialSource() == ConfigHandler.InterstitialSource.REST) {
                // A new loading fragment is created for the new account.
                startInterstitialLoadingFragment();
            }

            tracker.send(tracker.createEvent("account", "change"));
            trackerHelper.callEnhancedTracker(getScreenname(), TrackerSection.FOLDERLIST);
        }

        // The title is rebuilt even when the account did not change.
        setupListTitle();
    }

    protected void enterAccount() {
        // An invalid account id does nothing. The pay-mail check skips the unified account and
        // runs only while the config marker asks for it.
        if (accountId != AccountHelper.ACCOUNT_ID_INVALID) {
            userActionPerformer.accountEntered(accountId);
            if (accountId != AccountHelper.UNIFIED_ACCOUNT_ID) {
                if (ConfigHandler.getRecheckPayMailStateMarker(getContext())) {
                    userActionPerformer.checkPaymailStatus(getContext(), accountId);
                }
            }
        }
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity,
                                                          DrawerLayout drawerLayout,
                                                          Toolbar toolbar,
                                                          int openDrawerContentDescRes,
                                                          int closeDrawerContentDescRes) {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                activity,                           /* host Activity */
                drawerLayout,                       /* DrawerLayout object */
                toolbar,                            /* nav drawer image to replace 'Up' caret */
                openDrawerContentDescRes,           /* "open drawer" description for accessibility */
                closeDrawerContentDescRes) {        /* "close drawer" description for accessibility */

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                tracker.send(tracker.createEvent("slidein", "open"));
                trackerHelper.callEnhancedTracker(getScreenname(), TrackerSection.FOLDERLIST);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // An offset of 0 means fully closed. A selection kept while the drawer was open
                // brings the action mode back.
                if (slideOffset == 0) {
                    isDrawerVisible = false;

                    // reload context menu
                    if (getSelectedCount() > 0) {
                        refreshActionMode();
                    }
                } else {
                    isDrawerVisible = true;
                    // Any opening of the drawer finishes the mode but keeps the selection, since
                    // closeActionModeIfOpen is not used here.
                    if (actionMode != null) {// Drawer Opened
                        actionMode.finish();
                        actionMode = null;
                    }
                }
            }
        };

        return drawerToggle;
    }

    @Override
    public void onTabSelected() {
        HostActivityApi hostActivityApi = (HostActivityApi) getActivity();

        if (hostActivityApi != null) {
            // Re-enables the drawer when the mail tab becomes active.
            hostActivityApi.enableDrawer(true);
        }
    }

    @Override
    public void onTabUnselected() {
    }

    public String getScreenname() {
        return MailListFragment.ANALYTICS_SCREEN_NAME_MAIL_LIST;
    }

    protected class SwipeToDeleteUndoable extends EnhancedListView.Undoable {
        protected final long swipedItemId;

        public SwipeToDeleteUndoable(final long swipedItemId) {
            this.swipedItemId = swipedItemId;
        }

        @Override
        public void undo() {
            // Undo clears the hidden flag so the next load shows the row again, and cancels the
            // pending delete for the current folderId.
            MailProviderClient.setMessageHidden(swipedItemId, 0);
            ServiceCommandFactory.cancelPendingDelete(folderId);
        }

        /**
         * discard does nothing, because the delete was already scheduled in onDismiss.
         */
        @Override
        public void discard() {
        }
    }

    protected class SwipeToDeleteOnDismissCallback implements EnhancedListView.OnDismissCallback {
        @Override
        public EnhancedListView.Undoable onDismiss(final EnhancedListView listView, final int position) {
            EnhancedListView.Undoable undoable;
            // An out-of-range position is logged and returns no Undoable, so nothing is hidden or
            // deleted.
            if (position < adapter.getCount()) {
                Cursor itemCursor = (Cursor) adapter.getItem(position);
                long swipedItemId =
                        itemCursor.getLong(itemCursor.getColumnIndex("_id"));
                // The id is handed to the adapter's pending-dismiss list before the row's data
                // changes.
                adapter.putPendingDismiss(swipedItemId);

                // hidden = 1 makes the loader's query (hidden = 0) drop the row on the next load.
                MailProviderClient.setMessageHidden(swipedItemId, 1);

                ServiceCommandFactory.sendPendingDelete(folderId);
                adapter.notifyDataSetChanged();

                undoable = new SwipeToDeleteUndoable(swipedItemId);
            } else {
                Timber.e("EnhancedListView", "Undoable: NPE prevented - position " + position + " adapter.getCount() " + adapter.getCount());
                undoable = null;
            }
            return undoable;
        }
    }

    protected class MailListOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                       final int position, final long id) {
            // The header has null data, so a long press on it gives a null cursor and does
            // nothing.
            Cursor cursor = (Cursor) listView.getItemAtPosition(position);
            if (cursor != null) {
                boolean isNma =
                        cursor.getInt(cursor.getColumnIndex("is_nma")) == 1;
                // NMA rows cannot be selected.
                if (!isNma) {
                    long selectedId =
                            cursor.getLong(cursor.getColumnIndex("_id"));
                    setSelected(selectedId, true);
                    // Marks the pressed row right away, without waiting for the adapter to redraw.
                    if (view.getTag() instanceof MailListViewHolder) {
                        MailListViewHolder viewHolder = (MailListViewHolder) view.getTag();
                        viewHolder.chkSelected.setChecked(true);
                        viewHolder.content.setBackgroundColor(getActivity().getResources().getColor(
                                R.color.listItemSelected));
                    }
                }
            }
            // Always returns true, which consumes the press so no click follows it.
            return true;
        }

    }

    protected class MailListOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            Cursor cursor = (Cursor) listView.getItemAtPosition(position);
            if (cursor != null) {
                // Without a selection a tap opens the mail; with one, a tap toggles the row's
                // selection.
                if (noneSelected()) {
                    long mailId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String pgpType = cursor.getString(cursor.getColumnIndex("pgpType"));
                    long mailAccountid = cursor.getLong(cursor.getColumnIndex("account_id"));
                    // The pgpType value is checked for inline or MIME PGP; null counts as not PGP.
                    boolean isPGPMail = pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"));
                    int folderType = FolderHelper.getFolderServiceType(folderId);

                    // show PGP setup dialog
                    if (isPGPMail && !MailProviderClient.isAccountPGPEnabled(mailAccountid) && MailProviderClient.isPGPSetupPossible(mailAccountid)) {
                        // show activation dialog
                        ActivatePGPOnMobileDialogFragment dialogFragment = ActivatePGPOnMobileDialogFragment.newInstance(mailAccountid);
                        // The setup dialog takes priority over the draft check for PGP mails when
                        // setup is possible and PGP is not yet enabled.
                        dialogFragment.show(getFragmentManager(), "ActivatePGPOnMobileDialogFragment");
                    } else if (isPGPMail && folderType == FolderHelper.FOLDER_TYPE_DRAFTS) {
                        // PGP drafts can't be edited, just inform the user
                        GenericDialogFragment dialogFragment = GenericDialogFragment.newInstance(
                                getString(R.string.pgp_draft_message_edit_dialog_title),
                                getString(R.string.pgp_draft_message_edit_dialog_message),
                                getString(R.string.ok),
                                null);
                        dialogFragment.show(getFragmentManager(), "GenericDialogFragment");
                    } else {
                        Interactions.startViewMessage(getActivity(), userActionPerformer, folderId, mailId, new Query());
                        // Drops the bottom padding before leaving for the message view.
                        liftListView(false);
                    }

                } else {
                    boolean isNma = cursor.getInt(cursor.getColumnIndex("is_nma")) == 1;
                    if (!isNma) {
                        // Uses the adapter row id passed to onItemClick, toggles it, and redraws
                        // the list so the check state shows.
                        setSelected(id, !isSelected(id));
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
