/*
 * Searches mail as the user types, shows the results in a list, and lets messages be selected for
 * bulk actions. Each text change in the SearchView resets a 300 ms handler timer; when it fires,
 * the loader restarts and onCreateLoader builds a LIKE query over subject, sender, cc, bcc and
 * body. Each finished load swaps the adapter cursor and prunes the selection to ids that still
 * exist. The selection set drives the action mode: a successful add opens or refreshes it and
 * reveals a bottom toolbar, and emptying the set closes both. animationInProgress and delayed
 * handler messages keep the open and close animations from overlapping.
 */
package com.meltarix.portal.k9ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.adapter.UIMailMessagingListener;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.event.ShowPGPNotActivatedMessage;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.k9ui.fragment.ConfirmDeleteMessageDialogFragment;
import com.meltarix.portal.model.Query;
import com.meltarix.portal.ui.BaseActivity;
import com.meltarix.portal.ui.ObservableEnhancedListView;
import com.meltarix.portal.ui.database.MailProvider;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.dialog.GenericDialogFragment;
import com.meltarix.portal.ui.mail.ActionModeMenuActions;
import com.meltarix.portal.ui.mail.MailListActionMode;
import com.meltarix.portal.ui.mail.MailListActionModeCallback;
import com.meltarix.portal.ui.mail.MailListAdapter;
import com.meltarix.portal.ui.mail.MailListViewHolder;
import com.meltarix.portal.ui.mail.MailSelectorInterface;
import com.meltarix.portal.ui.pgp.ActivatePGPOnMobileDialogFragment;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

import meltarix.portal.ColoredSnackbar;

public class SearchMailActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        ConfirmDeleteMessageDialogFragment.OnDeleteDialogListener,
        MailListActionMode,
        MailListActionModeCallback.OnActionModeClosed,
        MailSelectorInterface {

    protected static final String ACTION_BAR_HEIGHT_KEY = "SearchMailActivity.ACTION_BAR_HEIGHT_KEY";
    protected static final String SEARCH_KEY = "SearchMailActivity.SEARCH_KEY";
    protected static final String SELECTED_IDS_KEY = "SearchMailActivity.SELECTED_IDS";
    protected static final String FOLDER_KEY = "SearchMailActivity.FOLDER_KEY";
    protected static final String FAB_ORIGINAL_X_POSITION_OFFSET_KEY = "SearchMailActivity.FAB_ORIGINAL_X_POSITION_OFFSET_KEY";
    /**
     * Taken from MailProvider so this loader id does not clash with other loaders; restartLoader
     * and destroyLoader both use it.
     */
    protected static final int LOADER_ID = MailProvider.getUniqueLoaderId();
    /**
     * The six placeholders are bound in onCreateLoader: five copies of the wrapped query for the
     * LIKE columns, then "0" for hidden.
     */
    public static final String SEARCH_IN_FIELDS_SELECTION = "( " +
            "subject LIKE ? OR " +
            "from_column LIKE ? OR " +
            "cc LIKE ? OR " +
            "bcc LIKE ? OR " +
            "textbody LIKE ? " +
            ") AND hidden = ? " +
            "AND is_nma = 0";
    /**
     * Debounce time in milliseconds between the last keystroke and the search.
     */
    private static final long DELAY = 300;
    private static final int MSG_SEARCH_RUNNABLE = 20;
    private static final String ALREADY_ANIMATED_KEY = "SearchMailActivity.alreadyAnimated";
    private static final int ANIMATION_DURATION = 200;
    private static final int MSG_TOOLBAR_ANIMATION = 10;
    protected SearchView searchView;
    protected ActionMode actionMode;
    @Bind(R.id.coordinator)
    protected CoordinatorLayout coordinatorLayout;
    @Bind(R.id.search_mail_list_view)
    protected ObservableEnhancedListView listView;
    @Bind(R.id.actionmode_toolbar)
    protected Toolbar actionModeToolbar;
    @Bind(R.id.actionmode_toolbar_container)
    protected View actionmodeContainer;
    private MailListAdapter adapter;
    private Query searchQuery = new Query();
    private ActionMenuView amvMenu;
    private boolean animationInProgress;
    /**
     * Last positive height measured for the action mode container; it is saved in the instance
     * state because the pre-Lollipop slide animations compute positions from it.
     */
    private int actionModeContainerHeight;
    private int fabOriginalXPositionOffset = -1;
    /**
     * True once the Lollipop reveal has run; it blocks a second reveal until closeBottomToolbar
     * resets it, and after a restore it makes onCreate show the toolbar without animating.
     */
    private boolean alreadyAnimated = false;
    /**
     * Stays false until the window first gains focus; the Lollipop reveal is skipped before then.
     */
    private boolean animationsUnlocked = false;
    /**
     * Marks the retry runnables posted by onActionModeClosed, so removeCallbacksAndMessages with
     * this token cancels only those retries and not the search or toolbar messages.
     */
    private final Object closeRetryToken = new Object();
    /**
     * Only MSG_SEARCH_RUNNABLE and MSG_TOOLBAR_ANIMATION trigger work; any other message is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCH_RUNNABLE:
                    initMailList();
                    break;
                case MSG_TOOLBAR_ANIMATION:
                    animateActionModeToolbarIn();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Ids of selected messages. The adapter reads selection through this activity, so every change
     * here is followed by notifyDataSetChanged or an action mode refresh.
     */
    protected HashSet<Long> selectedMessageIds = new HashSet<>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.Theme_Android_Mail_Material_FullSizeNavigationDrawer);
        super.onCreate(savedInstanceState);

        // State is restored before setContentView and binding so that the alreadyAnimated check
        // and the initial search below see the restored values.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SELECTED_IDS_KEY)) {
                selectedMessageIds = (HashSet<Long>) savedInstanceState.getSerializable(SELECTED_IDS_KEY);
            }
            searchQuery = savedInstanceState.getParcelable(SEARCH_KEY);
            alreadyAnimated = savedInstanceState.getBoolean(ALREADY_ANIMATED_KEY, false);
            actionModeContainerHeight = savedInstanceState.getInt(ACTION_BAR_HEIGHT_KEY);
            fabOriginalXPositionOffset = savedInstanceState.getInt(FAB_ORIGINAL_X_POSITION_OFFSET_KEY);
        }

        setContentView(R.layout.search_mail_activity);
        ButterKnife.bind(this);

        // On Lollipop the reveal is skipped while alreadyAnimated is true, so a toolbar that was
        // open before a restart is made visible directly.
        if (alreadyAnimated) {
            showActionModeToolbar();
        }

        actionModeToolbar.setTitle(null);
        amvMenu = (ActionMenuView) actionModeToolbar.findViewById(R.id.amvMenu);
        amvMenu.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                return new ActionModeMenuActions().onSearchActionItemClicked(SearchMailActivity.this, userActionPerformer, SearchMailActivity.this,
                        SearchMailActivity.this, menuItem);
            }
        });
        // The bottom toolbar's ActionMenuView carries the message actions; clicks go to
        // ActionModeMenuActions with this activity as selector and action-mode owner.
        getMenuInflater().inflate(R.menu.message_list_actions, amvMenu.getMenu());

        adapter = new MailListAdapter(this, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(findViewById(R.id.layout_empty_no_results));

        listView.setOnItemLongClickListener(this);

        // Re-runs the search only when a restored query has text; a fresh start waits for typing.
        if (!TextUtils.isEmpty(searchQuery.getQuery())) {
            initMailList();
        }
    }

    protected void showActionModeToolbar() {
        actionModeToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message and runnable, so no debounced search, toolbar
        // animation or close retry runs after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(FOLDER_KEY, folderId);
        outState.putBoolean(ALREADY_ANIMATED_KEY, alreadyAnimated);
        outState.putParcelable(SEARCH_KEY, searchQuery);
        outState.putInt(ACTION_BAR_HEIGHT_KEY, actionModeContainerHeight);
        outState.putSerializable(SELECTED_IDS_KEY, selectedMessageIds);
        outState.putInt(FAB_ORIGINAL_X_POSITION_OFFSET_KEY, fabOriginalXPositionOffset);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_mail_list_options, menu);
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_option));
        if (searchView != null) {
            searchView.setIconifiedByDefault(false);
            searchView.setQueryHint(getString(R.string.search_action));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(final String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Removing the pending message first means only the last keystroke within 300
                    // ms triggers a search: typing "a", "ab", "abc" quickly gives one search for
                    // "abc".
                    handler.removeMessages(MSG_SEARCH_RUNNABLE);
                    if (!TextUtils.isEmpty(s)) {
                        searchQuery.setQuery(s);
                        handler.sendEmptyMessageDelayed(MSG_SEARCH_RUNNABLE, DELAY);
                    } else {
                        // Clearing the text stops the loader instead of searching for an empty
                        // string; LoaderManager then calls onLoaderReset, which empties the list.
                        getSupportLoaderManager().destroyLoader(LOADER_ID);
                    }
                    return true;
                }
            });
            searchView.setMaxWidth(5000);
            SearchView.SearchAutoComplete theTextArea =
                    (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            theTextArea.setTextColor(getResources().getColor(R.color.searchTextColor));
            theTextArea.setHintTextColor(getResources().getColor(R.color.searchHintTextColor));
            // Focus, and with it the keyboard, is requested only when no messages are selected.
            if (selectedMessageIds.isEmpty()) {
                searchView.requestFocus();
            }
            // Refills the field with the current or restored query; false means the text is not
            // submitted.
            searchView.setQuery(searchQuery.getQuery(), false);

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The search item is only forced visible for a valid account; otherwise it keeps the
        // visibility it was inflated with.
        if (accountId != AccountHelper.ACCOUNT_ID_INVALID) {
            menu.findItem(R.id.search_option).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Finishing the action mode first clears the selection before the default back handling
        // closes the activity.
        closeActionModeIfOpen(true);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onEventMainThread(UIMailMessagingListener.SyncFailedEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(ShowPGPNotActivatedMessage event) {
        // The event is sticky, so it is removed here to keep it from being delivered again on the
        // next registration.
        EventBus.getDefault().removeStickyEvent(event);
        // The view may already be unbound when the event arrives; then no snackbar is shown.
        if (coordinatorLayout != null) {
            ColoredSnackbar.make(coordinatorLayout, R.string.pgp_not_activated_warning,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void initMailList() {
        update(accountId, folderId, searchQuery);
    }

    /**
     * Only the query text is copied into the existing Query object, so the instance read by
     * onCreateLoader stays the same. restartLoader drops any running load and calls onCreateLoader
     * again with the new text.
     */
    public void update(final long accountId, final long folderId, final Query searchQuery) {
        this.accountId = accountId;
        this.folderId = folderId;
        this.searchQuery.setQuery(searchQuery.getQuery());
        getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    @Override
    public void closeActionModeIfOpen(final boolean finishActionMode) {
        // With false, the action mode object is not finished; the reference is still dropped and
        // the selection cleared.
        if (actionMode != null && finishActionMode) {
            actionMode.finish();
        }
        actionMode = null;
        // Clears the ids and redraws the list so no row still shows a check mark.
        setAllSelected(false);
    }

    @Override
    public void refreshActionMode() {
        // The action mode is only started or refreshed when the activity has a support action bar;
        // without one the whole refresh is skipped.
        if (getSupportActionBar() != null) {
            if (actionMode == null) {
                // Created lazily on the first selection; later calls reuse it and only invalidate
                // it so its title and items reflect the new count.
                actionMode = startSupportActionMode(new MailListActionModeCallback(this,
                        this, this));
            }
            actionMode.invalidate();
            animateActionModeToolbarIn();

            // Updates the bottom toolbar's menu items for the current account, folder and
            // selection.
            new ActionModeMenuActions().prepareMenu(this, userActionPerformer, this, accountId, folderId, true, amvMenu.getMenu());
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Set once and never reset, so after the first focus gain the Lollipop reveal is
            // allowed for the rest of the activity's life.
            animationsUnlocked = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // Only search intents change the query; any other intent delivered here is ignored.
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                searchQuery.setQuery(intent.getStringExtra(SearchManager.QUERY));
                changeActivitySearchMode();
            }
        }
    }

    private void changeActivitySearchMode() {
        initMailList();
    }

    @Override
    public void onClick(final View v) {
        onBackPressed();
    }

    @Override
    public void onActionModeClosed() {
        // While a toolbar animation runs, this retries every 50 ms until it ends. A pending
        // debounced search is kept.
        if (!animationInProgress) {
            // Lollipop and later use a circular reveal; older versions slide the container
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                closeBottomToolbarPreLollipop();
            } else {
                closeBottomToolbar();
            }
        } else {
            // Dropping an earlier retry and any queued reveal keeps at most one retry pending, so
            // the toolbar is not reopened after this close.
            handler.removeCallbacksAndMessages(closeRetryToken);
            handler.removeMessages(MSG_TOOLBAR_ANIMATION);
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    onActionModeClosed();
                }
            }, closeRetryToken, SystemClock.uptimeMillis() + 50);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void closeBottomToolbar() {
        // Reset first so the next selection can run the reveal again.
        alreadyAnimated = false;
        liftListView(false);

        //Calculate the X,Y coordinates of the circular animations center.
        int centerX = actionModeToolbar.getWidth() / 8 * 7;
        int centerY = (actionModeToolbar.getHeight() / 2);
        // radius that covers the whole toolbar, shrunk down to zero
        int finalRadius = Math.max(actionModeToolbar.getWidth(), actionModeToolbar.getHeight());
        Animator anim1 = ViewAnimationUtils.createCircularReveal(actionModeToolbar, centerX, centerY, finalRadius, 0);
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationStart(animation);
                actionModeToolbar.setVisibility(View.GONE);
                // Only here does the flag go back to false, which releases callers waiting in the
                // 50 ms retry loops.
                animationInProgress = false;
            }

            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                // Set on start so that reveal requests and further close calls wait until the
                // toolbar is gone.
                animationInProgress = true;
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(anim1);
        animatorSet.start();
    }

    protected void closeBottomToolbarPreLollipop() {
        // Moves the container so its bottom toolbar part leaves the screen: with a screen height
        // of 1824, a 112 px container and a 56 px toolbar, y goes to 1824 - (112 - 56) = 1768.
        ViewCompat.animate(actionmodeContainer)
                .withLayer()
                .setDuration(ANIMATION_DURATION)
                .y(getScreenHeight() - (actionModeContainerHeight - actionModeToolbar.getHeight()))
                .start();
        liftListView(false);
    }

    protected void animateActionModeToolbarIn() {
        // While an animation runs, the reveal is retried after 50 ms; removing the message first
        // keeps only one retry queued.
        if (!animationInProgress) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                revealBottomToolbarPreLollipop();

            } else {
                // On Lollipop the reveal runs once per opening and only after the window has had
                // focus; later calls while it is open do nothing.
                if (!alreadyAnimated && animationsUnlocked) {
                    revealBottomToolbar();
                }
            }
        } else {
            handler.removeMessages(MSG_TOOLBAR_ANIMATION);
            handler.sendEmptyMessageDelayed(MSG_TOOLBAR_ANIMATION, 50);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void revealBottomToolbar() {
        // Set before the animation starts, so selection changes during the reveal do not start it
        // again.
        alreadyAnimated = true;

        //Calculate the X,Y coordinates of the circular animations center.
        int toolbarWidth = getScreenWidth();
        int toolbarHeight = (int) getResources().getDimension(R.dimen.action_mode_toolbar_min_height);
        int centerX = toolbarWidth / 8 * 7;
        int centerY = (toolbarHeight / 2);
        // get the final radius for the clipping circle
        int finalRadius = Math.max(toolbarWidth, toolbarHeight);
        Animator anim1 = ViewAnimationUtils.createCircularReveal(actionModeToolbar, centerX, centerY, 0, finalRadius);
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                super.onAnimationStart(animation);
                actionModeToolbar.setVisibility(View.VISIBLE);
            }
        });
        anim1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // The list gets its bottom padding only after the toolbar is fully shown.
                liftListView(true);
                animationInProgress = false;
            }
        });

        // the start radius is zero; the view is made visible when the animation starts
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(anim1);
        animatorSet.start();
    }

    private void revealBottomToolbarPreLollipop() {
        // Waits for the next layout pass so the container has a size; the listener removes itself
        // so the slide runs once per call.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int actionBarHeight;
                // Before the first layout getHeight can still be 0, so the measured height is used
                // instead.
                if (actionmodeContainer.getHeight() == 0) {
                    actionBarHeight = actionmodeContainer.getMeasuredHeight();
                } else {
                    actionBarHeight = actionmodeContainer.getHeight();
                }
                Timber.v("animateActionModeToolbarIn - actionBarHeight: " + actionBarHeight);
                // A zero height keeps the previously stored value, which may have come from the
                // saved state.
                if (actionBarHeight > 0) {
                    actionModeContainerHeight = actionBarHeight;
                }
                // The target top of the container is the usable height minus its height: 1824 -
                // 112 = 1712 puts it flush with the bottom.
                int actionBarYDelta = getScreenHeight() - actionModeContainerHeight;
                Timber.v("animateActionModeToolbarIn - actionBarYDelta: " + actionBarYDelta);

                // A zero or negative target, for example when no height has ever been measured,
                // skips the slide but still lifts the list.
                if (actionBarYDelta > 0) {
                    ViewCompat.animate(actionmodeContainer)
                            .withLayer()
                            .setDuration(ANIMATION_DURATION)
                            .y(actionBarYDelta)
                            .start();
                }
                liftListView(true);
            }
        });
    }

    private int getScreenWidth() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Subtracts the gap between the visible frame top and the content view top from the display
     * height: a 1920 px display, frame top 72 and content top 168 give 1920 - |72 - 168| = 1824.
     */
    private int getScreenHeight() {
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        int contentViewTop =
                window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = Math.abs(statusBarHeight - contentViewTop);

        final int screenHeight = metrics.heightPixels - titleBarHeight;
        return screenHeight;
    }

    private void liftListView(boolean shouldLift) {
        if (shouldLift) {
            // Bottom padding equal to the toolbar height keeps the last rows from being hidden
            // under it. Both branches also set the other sides to 0.
            listView.setPadding(0, 0, 0, actionModeToolbar.getHeight());
        } else {
            listView.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public View getViewForSnackbar() {
        return coordinatorLayout;
    }

    @Override
    public String getScreenname() {
        return "search_mails";
    }

    @Override
    public boolean setSelected(long selectedId, boolean selected) {
        // add and remove report whether the set changed, so a repeated select or an unselect of an
        // id that is not selected returns false and leaves the action mode alone.
        boolean result = false;
        if (selected) {
            result = selectedMessageIds.add(selectedId);
        } else {
            result = selectedMessageIds.remove(selectedId);
        }
        if (result) {
            // Removing the last id closes the action mode and the toolbar; any other change
            // refreshes them.
            if (selectedMessageIds.isEmpty()) {
                closeActionModeIfOpen(true);
            } else {
                refreshActionMode();
            }
        }
        return result;
    }

    @Override
    public boolean isSelected(long id) {
        return selectedMessageIds.contains(id);
    }

    @Override
    public boolean noneSelected() {
        return selectedMessageIds.isEmpty();
    }

    @Override
    public boolean allSelected() {
        return true;
    }

    @Override
    public void setAllSelected(boolean selected) {
        if (!selected) {
            selectedMessageIds.clear();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getSelectedCount() {
        return selectedMessageIds.size();
    }

    @Override
    public long[] getSelectedIds() {
        // Unboxes the set into an array whose order follows the HashSet's iteration order, not the
        // list order.
        long[] selectedMessagesArr = new long[selectedMessageIds.size()];
        int i = 0;
        for (Long selectedMessage : selectedMessageIds) {
            selectedMessagesArr[i++] = selectedMessage;
        }
        return selectedMessagesArr;
    }

    @Override
    public boolean selectionUnread() {
        // Returns true as soon as one selected mail has unread equal to 1. An empty selection or a
        // null cursor gives false.
        Cursor selectedMails = MailProviderClient.getMailsExtended(getSelectedIds(), new String[]{"_id", "unread"});
        boolean selectionUnread = false;
        if (selectedMails != null) {
            while (selectedMails.moveToNext()) {
                int unread = selectedMails.getInt(selectedMails.getColumnIndex("unread"));
                if (unread == 1) {
                    selectionUnread = true;
                } else {
                    selectionUnread = false;
                }
                if (selectionUnread) {
                    break;
                }
            }
            selectedMails.close();
        }
        return selectionUnread;
    }

    @Override
    public void deleteSelected() {
        // Confirmation is on by default; only a stored false skips the dialog and deletes at once.
        boolean showConfirmation = getSharedPreferences("1und1MailerPreferences", Context.MODE_PRIVATE).getBoolean("show_delete_confirmation", true);
        if (showConfirmation) {
            FragmentManager manager = getSupportFragmentManager();

            FragmentTransaction ft = manager.beginTransaction();

            ConfirmDeleteMessageDialogFragment newFragment = new ConfirmDeleteMessageDialogFragment();
            // Putting the dialog on the back stack lets Back dismiss it before it can close the
            // activity.
            ft.addToBackStack(null);
            newFragment.show(ft, "dialog_delete");
        } else {
            directlyDeleteSelectedMails();
        }
    }

    @Override
    public void directlyDeleteSelectedMails() {
        // Deletes whatever ids are selected at the time of the call.
        userActionPerformer.deleteSelectedMessages(this, getSelectedIds());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        final Uri uri = MailProvider.getMailExtendedViewUri(this);
        // With an empty query no selection is set, so the loader returns every row of the view.
        // Otherwise the text is wrapped for substring matching: "bob" becomes "%bob%" in all five
        // LIKE arguments.
        if (!searchQuery.isQueryEmpty()) {
            Timber.d("Query: " + searchQuery);
            selection = SEARCH_IN_FIELDS_SELECTION;
            String query = "%" + searchQuery.getQuery() + "%";
            selectionArgs = new String[]{query, query, query, query, query, "0"};
        }
        return new CursorLoader(this, uri,
                MailProvider.MAIL_LIST_PROJECTION, selection, selectionArgs,
                "date DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.changeCursor(data);
        }
        // Runs after every load, so deletions or moves during a search prune the selection.
        checkValidSelection();
    }

    private void checkValidSelection() {
        Cursor selectedMails = null;
        try {
            // Re-queries the selected ids and rebuilds the set from the rows that come back. With
            // {4, 9} selected and mail 9 gone, the set becomes {4} and the action mode is
            // refreshed; a null cursor empties the set and closes it.
            selectedMails = MailProviderClient.getMailsExtended(getSelectedIds(), new String[]{"_id"});
            selectedMessageIds.clear();
            if (selectedMails != null) {
                while (selectedMails.moveToNext()) {
                    selectedMessageIds.add(selectedMails.getLong(selectedMails.getColumnIndex("_id")));
                }
            }
        } finally {
            // Closes the cursor even when the query or reading fails.
            Io.closeQuietly(selectedMails);
        }
        if (selectedMessageIds.size() > 0) {
            refreshActionMode();
        } else {
            closeActionModeIfOpen(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the cursor when the loader is reset or destroyed, which leaves the list empty.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list item is the cursor positioned on the clicked row, so the column reads below
        // apply to that row.
        final Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            // With nothing selected a tap opens the message; once selection has started a tap
            // toggles it instead.
            if (noneSelected()) {
                processClickNothingSelected(cursor);
            } else {
                processClickIfSomethingSelected(id, cursor);
            }
        }

    }

    private void processClickIfSomethingSelected(long id, final Cursor cursor) {
        // Rows with is_nma equal to 1 can never be selected.
        boolean isNma = cursor.getInt(cursor.getColumnIndex("is_nma")) == 1;
        if (!isNma) {
            setSelected(id, !isSelected(id));
            adapter.notifyDataSetChanged();
        }
    }

    private void processClickNothingSelected(final Cursor cursor) {
        long mailId = cursor.getLong(cursor.getColumnIndex("_id"));
        long folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
        String pgpType = cursor.getString(cursor.getColumnIndex("pgpType"));
        long mailAccountid = cursor.getLong(cursor.getColumnIndex("account_id"));
        // PGP is detected by a substring of pgpType; a null type counts as a plain mail.
        boolean isPGPMail = pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"));
        int folderType = FolderHelper.getFolderServiceType(folderId);
        // The order of the checks matters: a PGP mail in an account where PGP is off but can be
        // set up shows the activation dialog, even when it is a draft.
        if (isPGPMail && !MailProviderClient.isAccountPGPEnabled(mailAccountid) && MailProviderClient.isPGPSetupPossible(mailAccountid)) {
            ActivatePGPOnMobileDialogFragment dialogFragment = ActivatePGPOnMobileDialogFragment.newInstance(mailAccountid);
            dialogFragment.show(getSupportFragmentManager(), "ActivatePGPOnMobileDialogFragment");
        } else if (isPGPMail && folderType == FolderHelper.FOLDER_TYPE_DRAFTS) {
            final GenericDialogFragment dialogFragment = GenericDialogFragment.newInstance(
                    getString(R.string.pgp_draft_message_edit_dialog_title),
                    getString(R.string.pgp_draft_message_edit_dialog_message),
                    getString(R.string.ok),
                    null);
            dialogFragment.show(getSupportFragmentManager(), "GenericDialogFragment");
        } else {
            // The query is passed on together with the folder and message id.
            Interactions.startViewMessage(this, userActionPerformer, folderId, mailId, searchQuery);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        final Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        if (cursor != null) {
            // As with a tap, rows with is_nma equal to 1 are never selected.
            boolean isNma = cursor.getInt(cursor.getColumnIndex("is_nma")) == 1;
            if (!isNma) {
                final long selectedId = cursor.getLong(cursor.getColumnIndex("_id"));
                setSelected(selectedId, true);
                // Updates the pressed row at once, so it shows as selected without waiting for the
                // adapter to redraw.
                if (view.getTag() instanceof MailListViewHolder) {
                    MailListViewHolder viewHolder = (MailListViewHolder) view.getTag();
                    viewHolder.chkSelected.setChecked(true);
                    viewHolder.content.setBackgroundColor(getResources().getColor(R.color.listItemSelected));
                }
            }
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
