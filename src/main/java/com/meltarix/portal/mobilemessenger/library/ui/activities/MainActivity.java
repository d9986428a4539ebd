/*
 * Hosts the messenger's main screen on top of the drawer activity base: a welcome fragment until
 * the messenger is configured, the chat list afterwards. On first creation it opens a chat if the
 * launching intent carries one and installs the PIN lock manager; later intents go through
 * onNewIntent and the same chat check. Each resume registers for EventBus events, warms some
 * layouts and drawables if settings are not yet loaded, reselects the main fragment and locks or
 * unlocks the drawer. A permanent logout event starts the injected registration activity and
 * closes this one. It also implements host and fragment-initializer callbacks, mostly with fixed
 * answers.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.FragmentInitializer;
import com.meltarix.portal.mobilemessenger.library.communication.InitializableFragment;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentSimple;
import com.meltarix.portal.mobilemessenger.library.utils.ChatOpenUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PermanentLogoutEvent;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class MainActivity extends LibBaseDrawerActivity implements HostActivityApi, FragmentInitializer {
    public static final String TAG = "MainActivity";

    /**
     * Whatever is currently in fragmentContainer; initFragment refreshes it on every resume and
     * getCurrentMainFragment returns it.
     */
    private Fragment mainFragment;
    /**
     * Activity class launched on permanent logout, supplied by the lib component's qualified
     * binding.
     */
    @RegistrationActivity
    @Inject
    Class <? extends AppCompatActivity> registrationActivityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills registrationActivityClass before any logout event can arrive, since event
        // registration happens later, in onResume.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        // Skipped on recreation, so the launch intent's chat is not opened again and the PIN lock
        // manager is installed only once.
        if (savedInstanceState == null) {
            checkForIntent(getIntent());
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(),
                    getSupportFragmentManager());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first because cleanIntent works on getIntent(), so the extras are
        // stripped from this new intent rather than the old one.
        setIntent(intent);
        checkForIntent(intent);
    }

    private void checkForIntent(Intent intent) {
        if (ChatOpenUtils.isValidChatIntent(intent)) {
            ChatOpenUtils.openChat(this, intent);
            // Removing the chat extras stops a later check of the same intent from opening the
            // chat again.
            cleanIntent();
        }
    }

    private void cleanIntent() {
        getIntent().removeExtra(ChatFragment.CHAT_NAME);
        getIntent().removeExtra(ChatFragment.CHAT_TYPE);
        getIntent().removeExtra(ChatFragment.CHAT_MESSAGE);
        getIntent().removeExtra(ChatFragment.CHAT_FILE_URI);
        getIntent().removeExtra(ChatFragment.CHAT_FILE_MEDIA_TYPE);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        checkDoOptionalPreparations();
        // Re-evaluated on every resume, so the screen switches from welcome to chat list once
        // configuration has completed while the activity was in the background.
        initFragment();
        enableNavigationDrawer();
    }

    /**
     * Pre-heats some caches while the messenger settings are not yet initialized.
     * <p>
     * It loads some often used layouts and creates a FloatingActionButton and a FloatingActionMenu
     * in order to have their resources in memory from the very first display.
     */
    private void checkDoOptionalPreparations() {
        final LibComponent libComponent = MessengerModule.INSTANCE.getLibComponent();

        final boolean initialized = libComponent.isMessengerSettingsInitialized();

        LogUtils.d(TAG, "Settings initialized in onResume: " + initialized);

        if (!initialized) {
            // only do potentially time-consuming actions if more than one CPU seems to be
            // available (i.e., this is a Dual-Core device at least)
            final int coreCount = Runtime.getRuntime().availableProcessors();
            // For example, availableProcessors returning 1 skips the whole warm-up.
            if (coreCount > 1) {
                final long start = System.currentTimeMillis();

                final Context context = Utils.getThemedContext(this);

                context.getResources().getLayout(R.layout.row_chatlist_image_2lines);
                context.getResources().getLayout(R.layout.fragment_chat_list);

                new FloatingActionButton(context);
                new FloatingActionMenu(context);

                final int[] resources = new int[]{
                        R.drawable.ic_clock,
                        R.drawable.ic_chat_placeholder,
                        R.drawable.ic_group_chat,
                        R.drawable.ic_new_message,
                        R.drawable.ic_single,
                        R.drawable.ic_group,
                        R.drawable.ic_permission_denied,
                        R.drawable.ic_arrow_to_fab
                };

                // stop early once the settings are initialized
                for (int res : resources) {
                    if (libComponent.isMessengerSettingsInitialized()) {
                        break;
                    }
                    context.getResources().getDrawable(res);
                }

                // Elapsed wall-clock time of the warm-up, logged together with whether the
                // settings finished loading in the meantime.
                final long took = System.currentTimeMillis() - start;
                LogUtils.d(TAG, "Pre-init in " + took + " ms; settings now initialized: "
                        + libComponent.isMessengerSettingsInitialized());
            }
        }
    }

    /**
     * Keeps the existing fragment when it already matches the configuration state and replaces it
     * otherwise. For example, when unconfigured with a ChatListFragment in the container, the
     * toolbar is hidden and a WelcomeFragmentSimple replaces the list.
     */
    void initFragment() {
        mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (!MessengerModule.INSTANCE.getLibComponent().getMessengerSettings().isConfigured()) {
            // The toolbar is hidden on the welcome screen and shown again for the chat list.
            toolbar.setVisibility(View.GONE);

            if (mainFragment == null || !(mainFragment instanceof WelcomeFragmentSimple)) {
                mainFragment = new WelcomeFragmentSimple();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, mainFragment).commit();
            }
        } else {
            toolbar.setVisibility(View.VISIBLE);
            if (mainFragment == null || !(mainFragment instanceof ChatListFragment)) {
                mainFragment = ChatListFragment.newInstance(false);
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, mainFragment).commit();
            }
        }
    }

    /**
     * Delivered by EventBus on the posting thread while resumed; the registration activity is
     * started before finish(), so it takes this screen's place.
     */
    public void onEvent(PermanentLogoutEvent event) {
        AnalyticsTrackerInstance.trackEvent("logout");

        final Intent login = new Intent(this, registrationActivityClass);
        startActivity(login);
        finish();
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, the mirror image of registering after super.onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void enableDrawer(boolean enable) {
    }

    @Override
    public boolean isDrawerOpened() {
        // Checks only the start-side drawer, the same one that enableNavigationDrawer locks.
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    @Override
    public Fragment getCurrentMainFragment() {
        return mainFragment;
    }

    @Override
    public boolean isTabSelected(ModuleFragmentApi moduleFragmentApi) {
        // Always true, so every module fragment is treated as selected.
        return true;
    }

    @Override
    public void initialize(InitializableFragment fragment) {
        // Initializes the fragment immediately; because canInitialize always returns true, nothing
        // is deferred.
        fragment.initialize();
    }

    @Override
    public boolean canInitialize() {
        return true;
    }

    /**
     * Unlocked when the module should be enabled for this activity; otherwise locked closed, so
     * the drawer cannot be swiped open.
     */
    private void enableNavigationDrawer() {
        final boolean isTariffEnabled = MessengerModule.INSTANCE.shouldModuleBeEnabled(this);
        final int lock = isTariffEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawerLayout.setDrawerLockMode(lock, Gravity.START);
    }

}
