/*
 * Hosts every enabled module as a tab: each module supplies a main fragment, shown in a
 * non-swiping ViewPager, and a drawer fragment, placed in the navigation drawer. onCreate resolves
 * the account and folder ids from saved state, preferences or the mail provider, then builds the
 * pager and one tab per module. The pager adapter records each instantiated fragment's tag by
 * position, and the rest of the class uses that map to find module fragments again. Tab selection,
 * back presses, activity results, ad callbacks and incoming intents are routed to those fragments.
 * The launch intent is first handled once the pager has added one child view per module.
 */
package com.meltarix.portal.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.melletix.k9.R;
import com.melletix.k9.modules.ModulesActionsVersioningAdapter;
import com.meltarix.portal.android.lib.ads.AdFragment;
import com.meltarix.portal.android.lib.ads.network.Network;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.android.lib.rating.RatingDialog;
import com.meltarix.portal.android.lib.util.UI;
import com.meltarix.portal.helper.AccountHelper;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.helper.Interactions;
import com.meltarix.portal.helper.UASHelper;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.interception.InterceptionController;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.service.ServiceCommandFactory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.database.MailProviderClient;
import com.meltarix.portal.ui.mail.MailListFragment;
import com.meltarix.portal.ui.mail.NonSwipeViewPager;
import com.meltarix.portal.ui.navigator.NavigatorActionInterface;

import de.interrogare.lib.IRLSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import net.hockeyapp.android.CrashManager;

import timber.log.Timber;

public class HostActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, AdFragment.AdFragmentCallback, HostActivityApi, NavigatorActionInterface
{
    public static final int REQUEST_CODE_MAIL_VIEW = 1234;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back at the top of
     * onCreate; both places must use the same key for each value.
     */
    protected static final String ACCOUNT_KEY = "HostActivity.ACCOUNT_KEY";
    protected static final String FOLDER_KEY = "HostActivity.FOLDER_KEY";
    protected static final String DRAWER_ENABLED_KEY = "HostActivity.DRAWER_ENABLED_KEY";
    protected static final String PREVIOUSLY_SELECTED_TAB = "HostActivity.PREVIOUSLY_SELECTED_TAB";
    protected static final String POSITION_BY_FRAGMENT_TAG = "HostActivity.POSITION_BY_FRAGMENT_TAG";

    /**
     * Boolean extra set on an intent once a module fragment has handled it, so handleModuleIntent
     * skips that intent for the remaining positions.
     */
    protected static final String INTENT_HANDLED = "processed";


    /**
     * Supplied by the current main fragment in onMainFragmentLoaded; it is null until a page has
     * loaded, and while it is null changeDrawerIndicator only records the flag.
     */
    protected ActionBarDrawerToggle actionBarDrawerToggle;

    /**
     * Filled by the injection call in onCreate, so it can't be used before that line runs.
     */
    @Inject
    Tracker trackerHelper;

    @Bind(R.id.tab_layout)
    TabLayout tabLayout;

    @Bind(R.id.viewpager)
    NonSwipeViewPager viewPager;

    @Bind(R.id.drawer_layout)
    DrawerLayout navigationDrawer;


    /**
     * Maps each pager position to the tag the fragment manager gave that page's fragment, despite
     * the name. The adapter's instantiateItem fills it, and it is saved with the instance state so
     * restored fragments can still be found by tag.
     */
    private HashMap<Integer, String> positionByFragmentTag = new HashMap<>(5);
    /**
     * Modules in tab order: index i is pager page i and tab i.
     */
    private List<ModulesActionsVersioningAdapter> orderedEnabledModules = new ArrayList<>(5);
    /**
     * -1 means no tab has been selected yet; getFragmentForPosition returns null for it, so the
     * first selection unselects nothing.
     */
    private int previouslySelectedPosition = -1;
    /**
     * Set by the pager's hierarchy listener once every module page view has been added; until then
     * onResume does not handle the intent.
     */
    private boolean modulesInitialized;
    private boolean surveyWasInitialized = false;

    /**
     * Saved with the instance state and reapplied by initNavigationDrawer whenever a drawer is set
     * up.
     */
    private boolean isDrawerEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window and layout
        // are created.
        setTheme(R.style.Theme_Android_Mail_Material_FullSizeNavigationDrawer);
        MailApplication.app.initAfterOnCreate();
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        setContentView(R.layout.host_activity);
        // The layout must be inflated before ButterKnife.bind can resolve the three view fields.
        ButterKnife.bind(this);
        // -333 marks an unset account id, -300 an unset folder id
        if (savedInstanceState != null) {
            // Restored ids win over the lookups below: a restored valid account skips both the
            // preference check and selectAccount.
            accountId = savedInstanceState.getLong(ACCOUNT_KEY, AccountHelper.ACCOUNT_ID_INVALID);
            folderId = savedInstanceState.getLong(FOLDER_KEY, FolderHelper.FOLDER_ID_INVALID);
            isDrawerEnabled = savedInstanceState.getBoolean(DRAWER_ENABLED_KEY, true);
            previouslySelectedPosition = savedInstanceState.getInt(PREVIOUSLY_SELECTED_TAB, -1);
            positionByFragmentTag = (HashMap<Integer, String>) savedInstanceState.getSerializable(POSITION_BY_FRAGMENT_TAG);
        }
        // A limit this large lets the pager keep every module page instantiated, so each position
        // gets a tag in positionByFragmentTag and the hierarchy listener can reach its count of
        // one view per module.
        viewPager.setOffscreenPageLimit(100);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // onTabSelected is overridden without calling the base method, so handleTabSelection moves
        // the pager itself (without animation) as well as doing the per-tab work.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                handleTabSelection(tab.getPosition());
            }
        });
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // With no saved account, the last used id from preferences is checked against the mail
        // provider. An empty cursor drops it back to invalid, and a null cursor is accepted only
        // for the unified account id.
        if (accountId == AccountHelper.ACCOUNT_ID_INVALID) {
            accountId = Preferences.getPreferences(this).getLastUsedAccountId(AccountHelper.ACCOUNT_ID_INVALID);
            if (accountId != AccountHelper.ACCOUNT_ID_INVALID) {
                Cursor accountCursor = MailProviderClient.getAccount(accountId);
                if ((accountCursor == null && accountId != AccountHelper.UNIFIED_ACCOUNT_ID) || (accountCursor != null && !accountCursor.moveToFirst())) {
                    accountId = AccountHelper.ACCOUNT_ID_INVALID;
                }
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }
        }
        // Still invalid: selectAccount takes the first provider account, copying accounts from
        // preferences first if the provider has none. It returns false after starting account
        // creation.
        if (accountId == AccountHelper.ACCOUNT_ID_INVALID) {
            boolean hasAccounts = selectAccount();
            if (!hasAccounts) {
                Timber.e("Wow some bad stuff is going on, there is no account");
                finish();
            }
        }
        if (folderId == FolderHelper.FOLDER_ID_INVALID) {
            folderId = FolderHelper.getDefaultFolderId(accountId);
        }
        // Runs after the ids are settled because the mail module's main fragment receives
        // accountId and folderId in its arguments.
        initModules();
        // The interception check is skipped while one is already being handled; its callback only
        // logs.
        if (ConfigHandler.isInterceptionEnabled() && !interceptionHandlingInProgress()) {
            Timber.d("Checking for potential interceptions");
            InterceptionController.checkForInterceptions(new InterceptionController.OnInterceptionUrlCheckedListener() {
                @Override
                public void onInterceptionUrlChecked() {
                    Timber.d("onInterceptionUrlChecked done");
                }
            });
        }
    }

    /**
     * Shows the page, titles the activity with the module's tab name and, if that page's fragment
     * exists, rewires the drawer for it, tells it it is selected and tracks the section. The
     * previous fragment is unselected only when the position changes: going from 0 to 2 unselects
     * page 0 and stores 2, while reselecting 2 leaves everything as it is.
     */
    private void handleTabSelection(int position) {
        viewPager.setCurrentItem(position, false);
        // Guards the title lookup; the tracker call below indexes the same list without this
        // check.
        if (position < orderedEnabledModules.size()) {
            setTitle(orderedEnabledModules.get(position).getTabName());
        }
        ModuleFragmentApi currentMainFragment = getFragmentForPosition(position);
        if (currentMainFragment != null) {
            onMainFragmentLoaded(currentMainFragment, position);
            currentMainFragment.onTabSelected();
            trackerHelper.callEnhancedTracker("host_activity", trackerHelper.getSectionByTabName(orderedEnabledModules.get(position).getTabName()));
        }
        if (previouslySelectedPosition != position) {
            ModuleFragmentApi previousFragment = getFragmentForPosition(previouslySelectedPosition);
            if (previousFragment != null) {
                previousFragment.onTabUnselected();
            }
            previouslySelectedPosition = position;
        }
    }

    /**
     * Writes the same five values that onCreate restores, including the position-to-tag map.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(ACCOUNT_KEY, accountId);
        outState.putLong(FOLDER_KEY, folderId);
        outState.putBoolean(DRAWER_ENABLED_KEY, isDrawerEnabled);
        outState.putInt(PREVIOUSLY_SELECTED_TAB, previouslySelectedPosition);
        outState.putSerializable(POSITION_BY_FRAGMENT_TAG, positionByFragmentTag);
        super.onSaveInstanceState(outState);
    }

    /**
     * Any view gaining focus switches off the drawer indicator and locks the drawer;
     * enableDrawer(true) is the way back.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            changeDrawerIndicator(false);
        }
    }

    /**
     * Registered as the toolbar navigation click listener in onMainFragmentLoaded, so when the
     * drawer indicator is off, the toolbar button acts as back.
     */
    public void onClick(View v) {
        onBackPressed();
    }

    /**
     * Records the flag even when no toggle exists yet, so initNavigationDrawer can apply it later.
     * The toggle, drawer lock, navigation icon and action bar home button are updated together,
     * then synced.
     */
    private void changeDrawerIndicator(boolean enabled) {
        isDrawerEnabled = enabled;
        if (this.actionBarDrawerToggle != null) {
            if (enabled) {
                this.actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                // DrawerLayout lock mode 0 is unlocked and 1 is locked closed, so a disabled
                // indicator also stops the drawer from being swiped open.
                this.navigationDrawer.setDrawerLockMode(0);
            } else {
                this.actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                this.navigationDrawer.setDrawerLockMode(1);
                if (getToolbar() != null) {
                    getToolbar().setNavigationIcon(null);
                }
            }
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(enabled);
                supportActionBar.setHomeButtonEnabled(enabled);
            } else {
                Timber.e("supportActionBar was null");
            }
            // Redraws the toggle's icon so it matches the drawer state and the indicator setting
            // just applied.
            this.actionBarDrawerToggle.syncState();
        }
    }

    /**
     * Back first hides the keyboard, then closes an open drawer. Otherwise the current module
     * fragment gets the event, and the default back handling runs only when that fragment is a
     * ModuleFragmentApi and returns false.
     */
    public void onBackPressed() {
        UI.hideSoftwareKeyboard(this);
        if (isDrawerOpened()) {
            closeDrawer();
            return;
        }
        Fragment currentFragment = getCurrentMainFragment();
        if (currentFragment instanceof ModuleFragmentApi && !((ModuleFragmentApi) currentFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    protected void onStart() {
        super.onStart();
        initSurveyLib();
    }

    protected void onStop() {
        super.onStop();
        terminateSurveyLib();
    }

    /**
     * Starts the survey session on each onStart when both the config flag and the brand allow it;
     * any exception is logged and swallowed so the activity still starts.
     */
    private void initSurveyLib() {
        try {
            if (ConfigHandler.isAgofSurveyEnabled() && brandSupportsSurvey()) {
                IRLSession.initIRLSession(this, getString(R.string.agof_appname), false);
                IRLSession.startSession();
                this.surveyWasInitialized = true;
            }
        } catch (Exception ex) {
            Timber.i(ex, "Agof Survey could not be initialized");
        }
    }

    /**
     * A brand whose app-name string resource is empty has the survey turned off.
     */
    private boolean brandSupportsSurvey() {
        return getString(R.string.agof_appname).length() > 0;
    }

    /**
     * Ends only a session that initSurveyLib actually started, then clears the flag so a second
     * stop does nothing.
     */
    private void terminateSurveyLib() {
        try {
            if (this.surveyWasInitialized) {
                IRLSession.terminateSession();
                this.surveyWasInitialized = false;
            }
        } catch (Exception ex) {
            Timber.i(ex, "Agof Survey could not be terminated");
        }
    }

    /**
     * Picks an account when none is known. If the mail provider returns a null cursor or no rows,
     * every account in preferences is inserted into it and a folder listing is requested for each.
     * With no accounts in preferences, account creation is started, the activity finishes and
     * false is returned.
     */
    private boolean selectAccount() {
        boolean isDatabaseEmpty = false;
        long selectedAccountId = AccountHelper.ACCOUNT_ID_INVALID;
        Preferences preferences = Preferences.getPreferences(this);
        Timber.v("Migrating accounts to UI DB");
        Cursor allAccounts = MailProviderClient.getAllAccounts();
        if(allAccounts == null || allAccounts.getCount() == 0){
            isDatabaseEmpty = true;
        }
        if(allAccounts != null)
            allAccounts.close();
        if (isDatabaseEmpty) {
            if (preferences.getAccounts().length > 0) {
                for (Account account : preferences.getAccounts()) {
                    int brand = AccountHelper.getBrand(account);
                    String uuid = account.getUuid();
                    String name = account.getName();
                    String description = account.getDescription();
                    // The last path segment of the Uri returned by addAccount is parsed as the new
                    // account's id.
                    selectedAccountId = Long.parseLong(MailProviderClient.addAccount(uuid, name, description, brand).getLastPathSegment());
                    ServiceCommandFactory.listFolders(selectedAccountId, true, true);
                }
            } else {
                Interactions.startCreateNewAccount(this);
                finish();
                return false;
            }
        }
        // The provider is queried again and its first row wins, so after copying several accounts
        // the selected id is that of the first row, not the last one inserted.
        allAccounts = MailProviderClient.getAllAccounts();
        if(allAccounts != null){
            if(allAccounts.moveToFirst()){
                selectedAccountId = allAccounts.getLong(allAccounts.getColumnIndex("_id"));
            }
            allAccounts.close();
        }
        accountId = selectedAccountId;
        // Tells the current module fragment, if any, about the new account.
        Fragment currentFragment = getCurrentMainFragment();
        if (currentFragment instanceof ModuleFragmentApi) {
            ((ModuleFragmentApi) getCurrentMainFragment()).onAccountChanged(selectedAccountId);
        }
        // Returns true even when the second query found no row and selectedAccountId is still
        // invalid.
        return true;
    }

    /**
     * Safe to call before binding, when the drawer field is still null.
     */
    public boolean isDrawerOpened() {
        return this.navigationDrawer != null && this.navigationDrawer.isDrawerOpen(GravityCompat.START);
    }

    public void closeDrawer() {
        this.navigationDrawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Reapplies the saved indicator state. It then reuses a drawer fragment already in the
     * fragment manager, for example after recreation, or else asks the module for a new one. If
     * the module supplies none, the indicator is switched off.
     */
    private void initNavigationDrawer(int position) {
        Fragment drawerFragment;
        changeDrawerIndicator(isDrawerEnabled);
        Fragment fragment = findRestoredNavigationDrawerFragment(position);
        if (fragment == null) {
           drawerFragment = getNavigationDrawerFragment(position);
            if (drawerFragment != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                String canonicalName = drawerFragment.getClass().getCanonicalName();
                // The fragment's canonical class name is its tag, which is what
                // findRestoredNavigationDrawerFragment looks up.
                fragmentTransaction.replace(R.id.navigation_drawer_container, drawerFragment, canonicalName);
                // This may run from pager page creation or tab selection after the state has been
                // saved; allowing state loss avoids an exception there, at the risk of losing the
                // transaction.
                fragmentTransaction.commitAllowingStateLoss();
                return;
            }
            Timber.wtf("some bad stuff happened. This should not ever happen omg.");
            changeDrawerIndicator(false);
        }
    }

    /**
     * Asks the module for a drawer fragment only to read its class name, then looks for a fragment
     * already registered under that tag.
     */
    private Fragment findRestoredNavigationDrawerFragment(int position) {
        Fragment restoredFragment = null;
        ModulesActionsVersioningAdapter moduleAdapter = orderedEnabledModules.get(position);
        if (moduleAdapter == null) {
            Timber.e("orderedEnabledModules.get(position) returned NULL");
        } else {
            String tag = moduleAdapter.getNavigationDrawerFragment(null).getClass().getCanonicalName();
            restoredFragment = getSupportFragmentManager().findFragmentByTag(tag);
        }
        return restoredFragment;
    }

    /**
     * The mail module's drawer is opened on the account and folder the mail list currently shows.
     * Those values are first copied into accountId and folderId, so they are also what gets saved.
     * Other modules get an empty bundle.
     */
    private Fragment getNavigationDrawerFragment(int position) {
        Fragment fragment = null;
        ModulesActionsVersioningAdapter moduleAdapter = orderedEnabledModules.get(position);
        if (moduleAdapter == null) {
            Timber.e("orderedEnabledModules.get(position) returned NULL");
        } else {
            switch (moduleAdapter.getModuleType()) {
                case MAIL:
                    Bundle extras = new Bundle();
                    Fragment currentFragment = getCurrentMainFragment();
                    if (currentFragment instanceof MailListFragment) {
                        folderId = ((MailListFragment) currentFragment).getCurrentFolderId();
                        accountId = ((MailListFragment) currentFragment).getCurrentAccountId();
                    } else {
                        Timber.e("getNavigationDrawerFragment: currentFragment wasn't instanceof MailListFragment");
                    }
                    extras.putLong("NavigationDrawerFragment.AccountId", accountId);
                    extras.putLong("NavigationDrawerFragment.FolderId", folderId);
                    fragment = moduleAdapter.getNavigationDrawerFragment(extras);
                    break;
                default:
                    fragment = moduleAdapter.getNavigationDrawerFragment(new Bundle());
                    break;
            }
        }
        return fragment;
    }

    /**
     * Builds one main fragment per enabled module, passing the mail module the resolved account
     * and folder. It then installs the pager adapter and the hierarchy listener and adds a tab per
     * module.
     */
    private void initModules() {
        orderedEnabledModules = MailApplication.app.getModulesManager().getOrderedEnabledModules();
        List<ModuleFragmentApi> fragments = new ArrayList<>(5);
        for (ModulesActionsVersioningAdapter module : orderedEnabledModules) {
            switch (module.getModuleType()) {
                case MAIL:
                    Bundle bundle = new Bundle();
                    bundle.putLong("MailListFragment.AccountId", accountId);
                    bundle.putLong("MailListFragment.FolderId", folderId);
                    fragments.add(module.getMainFragment(bundle));
                    break;
                default:
                    fragments.add(module.getMainFragment(new Bundle()));
                    break;
            }
        }

        viewPager.setAdapter(new HostActivityFragmentPagerAdapter(fragments));
        viewPager.setOnHierarchyChangeListener(new HostActivityOnHierarchyChangeListener());
        for (ModulesActionsVersioningAdapter module2 : orderedEnabledModules) {
            TabLayout.Tab tab = tabLayout.newTab();
            // Tabs carry only icons; the module's tab name is shown as the activity title in
            // handleTabSelection instead.
            tab.setIcon(module2.getTabIcon());
            tabLayout.addTab(tab);
        }
        // With fewer than two modules the tab strip is hidden.
        this.tabLayout.setVisibility(isInSingleModuleMode() ? View.GONE : View.VISIBLE);
    }

    public boolean isInSingleModuleMode() {
        return orderedEnabledModules.size() < 2;
    }

    /**
     * Runs after onCreate: it clears the home-as-up arrow and title, then styles the drawer's
     * shadow, scrim and status bar colour.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("");
        navigationDrawer.setClickable(true);
        this.navigationDrawer.setDrawerShadow(R.drawable.nine_patch_slide_in_shadow, GravityCompat.START);
        this.navigationDrawer.setScrimColor(getResources().getColor(R.color.navDrawerScrimColor));
        this.navigationDrawer.setStatusBarBackgroundColor(getResources().getColor(R.color.statusBarColor));
    }

    /**
     * Each module fragment supplies its own drawer toggle. It replaces the drawer listener and
     * routes toolbar navigation clicks to onClick, then sets up that module's drawer fragment.
     */
    private void onMainFragmentLoaded(ModuleFragmentApi fragment, int position) {
        this.actionBarDrawerToggle = fragment.getActionBarDrawerToggle(this, this.navigationDrawer, getToolbar(), R.string.drawer_open, R.string.drawer_close);
        this.actionBarDrawerToggle.setToolbarNavigationClickListener(this);
        this.navigationDrawer.setDrawerListener(this.actionBarDrawerToggle);
        initNavigationDrawer(position);
    }

    protected void onResume() {
        super.onResume();
        // Waits until all module pages exist so that module fragments can take the intent; before
        // that the hierarchy listener handles it.
        if (this.modulesInitialized) {
            handleIntent(getIntent());
        }
        Fragment currentFragment = getCurrentMainFragment();
        // The current fragment is told it is selected again on every resume, not only on tab
        // changes.
        if (currentFragment instanceof ModuleFragmentApi) {
            ((ModuleFragmentApi) currentFragment).onTabSelected();
        }
        displayRatingDialog();
    }

    /**
     * Results are forwarded only to the main fragment of the page shown now.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment currentFragment = getCurrentMainFragment();
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A new intent is handled at once, without waiting for modulesInitialized.
     */
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Messenger web links and intents with the tab-link action select a tab by name. Any other
     * intent is offered to the module fragments.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String intentAction = intent.getAction();
            Timber.d("Received new Intent action: " + intentAction);
            if (isDirectMessengerLink(intent)) {
                openTabByName("Messenger");
                // Clearing the activity's intent stops onResume, which handles getIntent() on
                // every resume, from replaying the link.
                setIntent(null);
                trackerHelper.callEnhancedTracker(getScreenname(), TrackerSection.MESSENGER_DEEP_LINK_RECEIVED);
                String id = intent.getData().getQueryParameter("id");
                if (id != null) {
                    // The invitation id is URL-encoded and sent with the current time in
                    // milliseconds.
                    trackerHelper.trackCustomUrl("http://tracking.example/s?name=mmsw.event.invitationOpened&id=" + Uri.encode(id) + "&timestamp=" + System.currentTimeMillis() + "&ua=mma");
                }
            } else if ("info.layer.link".equals(intentAction)) {
                openTabByName(intent.getStringExtra("tab"));
                setIntent(null);
            } else {
                handleModuleIntent(intent);
            }
        }
    }

    /**
     * Each page's fragment is asked in order. The pager moves to every page whose fragment says it
     * can handle the intent. Once one returns true, the extra is set and the later pages are
     * skipped; a fragment that returns false lets the next capable one try.
     */
    private void handleModuleIntent(Intent intent) {
        for (int i = 0; i < orderedEnabledModules.size(); i++) {
            ModuleFragmentApi subscriber = getFragmentForPosition(i);
            boolean handled = intent.getBooleanExtra(INTENT_HANDLED, false);
            if (!handled && subscriber != null && subscriber.canHandleIntent(intent)) {
                viewPager.setCurrentItem(i, false);
                if (subscriber.handleIntent(this, intent)) {
                    intent.putExtra(INTENT_HANDLED, true);
                }
            }
        }
    }

    /**
     * Matches http or https links whose host is the messenger host; the scheme and host are
     * compared case-insensitively, and an intent without data never matches.
     */
    private boolean isDirectMessengerLink(Intent intent) {
        String scheme = intent.getScheme();
        Uri data = intent.getData();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && data != null && "messenger.example".equalsIgnoreCase(data.getHost());
    }

    /**
     * Selects, with animation, the page whose module tab name equals tabName exactly; a null or
     * unknown name leaves the pager where it is.
     */
    private void openTabByName(String tabName) {
        for (int i = 0; i < orderedEnabledModules.size(); i++) {
            if (tabName != null && tabName.equals(orderedEnabledModules.get(i).getTabName())) {
               viewPager.setCurrentItem(i);
            }
        }
    }

    /**
     * The rating dialog is only considered while the activity is not finishing and page 0 is
     * shown; RatingDialogConditions supplies the remaining checks.
     */
    private void displayRatingDialog() {
        if (!isFinishing() && isMailModuleSelected()) {
            RatingDialog.showRatingDialog(this, getSupportFragmentManager(), new RatingDialogConditions());
        }
    }

    @Override
    public void onAdDisplayed(Network network) {
        // Forwards the ad event to every instantiated module fragment that implements the ad
        // callback; pages without a fragment are skipped.
        for (int i = 0; i < orderedEnabledModules.size(); i++) {
            Object fragment = getFragmentForPosition(i);
            if (fragment instanceof AdFragment.AdFragmentCallback) {
                ((AdFragment.AdFragmentCallback) fragment).onAdDisplayed(network);
            }
        }
    }

    @Override
    public void onAdsRemoveClicked(String sku) {
        for (int i = 0; i < orderedEnabledModules.size(); i++) {
            Object fragment = getFragmentForPosition(i);
            if (fragment instanceof AdFragment.AdFragmentCallback) {
                ((AdFragment.AdFragmentCallback) fragment).onAdsRemoveClicked(sku);
            }
        }
    }

    /**
     * True when the pager isn't bound yet or its current item is below 1, that is, page 0.
     */
    boolean isMailModuleSelected() {
        return this.viewPager == null || viewPager.getCurrentItem() < 1;
    }

    public Fragment getCurrentMainFragment() {
        // Returns null when the current page's fragment hasn't been instantiated or has no
        // recorded tag.
        ModuleFragmentApi moduleApi = getFragmentForPosition(viewPager.getCurrentItem());
        return moduleApi != null ? moduleApi.getFragment() : null;
    }

    /**
     * Positions at or past the map's size give null, as does any position without a tag. For
     * example, -1 finds no entry, the empty tag gives null, and no fragment lookup is made.
     */
    private ModuleFragmentApi getFragmentForPosition(int position) {
        String tag;
        if (position >= positionByFragmentTag.size()) {
            tag = null;
        } else {
            tag = positionByFragmentTag.get(position);
        }
        return !TextUtils.isEmpty(tag) ? (ModuleFragmentApi) getSupportFragmentManager().findFragmentByTag(tag) : null;
    }

    public void enableDrawer(boolean enable) {
        changeDrawerIndicator(enable);
    }

    /**
     * Compares classes rather than instances, so any fragment of the same class as the current
     * main fragment counts as selected.
     */
    public boolean isTabSelected(ModuleFragmentApi moduleFragmentApi) {
        boolean result = false;
        Fragment mainFragment = getCurrentMainFragment();
        if (!(mainFragment == null || moduleFragmentApi == null)) {
            Class mainFragmentClass = mainFragment.getClass();
            result = mainFragmentClass == moduleFragmentApi.getClass();
        }
        return result;
    }

    public void jump(String partnerData, String jobId, int imapStatus) {
        // Looks up the account for getAccountId() in preferences and does nothing when there is no
        // such account.
        Account account = Preferences.getPreferences(this).getAccount(getAccountId());
        if (account != null) {
            UASHelper.makeUasJump(this, null, account, partnerData, jobId);
        }
    }

    public void openBrowser(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The new-task flag lets this start the browser from any context that holds the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Serves the prebuilt module fragments. As a FragmentPagerAdapter it calls getItem only when
     * the fragment manager has no fragment for a page, so after recreation the restored fragments
     * are used instead of the new ones.
     */
    private class HostActivityFragmentPagerAdapter extends FragmentPagerAdapter {
        private final List<ModuleFragmentApi> fragments;

        public Object instantiateItem(ViewGroup container, int position) {
            // The base class adds the fragment and gives it its tag, so the tag can only be read
            // after this call.
            Object item = super.instantiateItem(container, position);
            if (item instanceof ModuleFragmentApi) {
                ModuleFragmentApi fragment = (ModuleFragmentApi) item;
                // Records the tag so getFragmentForPosition can find this page's fragment later.
                positionByFragmentTag.put(position, fragment.getFragment().getTag());
                // The page shown now gets its drawer toggle and drawer fragment as soon as it is
                // created, before any tab selection.
                if (position == viewPager.getCurrentItem()) {
                    onMainFragmentLoaded(fragment, position);
                }
            }
            return item;
        }

        public HostActivityFragmentPagerAdapter(List<ModuleFragmentApi> fragments) {
            super(getSupportFragmentManager());
            this.fragments = fragments;
        }

        public Fragment getItem(int position) {
            return fragments.get(position).getFragment();
        }

        public int getCount() {
            return fragments.size();
        }

        public CharSequence getPageTitle(int position) {
            return orderedEnabledModules.get(position).getTabName();
        }
    }

    private class RatingDialogConditions extends RatingDialog.DefaultRatingCondition {
        private RatingDialogConditions() {
        }

        @Override
        public boolean shouldShowRating() {
            // Rating is allowed only when the crash manager reports no stored stack traces and no
            // valid interceptions exist.
            return CrashManager.hasStackTraces(new WeakReference<>(HostActivity.this)) == 0 && !InterceptionController.areThereValidInterceptions();
        }

        public int getDaysAfterStart() {
            return 7;
        }

        public int getNumberOfNeededStarts() {
            return 30;
        }
    }

    /**
     * Counts child views added to the pager. When the count equals the number of enabled modules
     * it marks the modules initialized and handles the launch intent. It checks for equality, so
     * this happens once; later additions past that count do nothing.
     */
    private class HostActivityOnHierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {
        private int numberOfAddedChildren;

        private HostActivityOnHierarchyChangeListener() {
            this.numberOfAddedChildren = 0;
        }

        public void onChildViewAdded(View parent, View child) {
            this.numberOfAddedChildren++;
            // The module count is read fresh from the modules manager, not from
            // orderedEnabledModules.
            if (this.numberOfAddedChildren == MailApplication.app.getModulesManager().getOrderedEnabledModules().size()) {
               modulesInitialized = true;
                handleIntent(getIntent());
            }
        }

        public void onChildViewRemoved(View parent, View child) {
        }
    }
}
