/*
 * Main messenger screen shown as a host tab. It puts either the chat list or the welcome screen
 * into one child container, choosing by whether settings are configured and whether a deleted
 * account matched the current email. Between onResume and onPause it is registered on the event
 * bus, so a RegistrationCompleteEvent repeats that choice; an account deletion arrives as a sticky
 * event read on resume. The host drives it through the ModuleFragmentApi methods, and children ask
 * canInitialize so they initialize only while this tab is selected.
 */
package com.meltarix.portal.mobilemessenger.library.communication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.events.AccountDeletedEvent;
import com.meltarix.portal.mobilemessenger.library.events.RegistrationCompleteEvent;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.ChatListFragment;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.WelcomeFragmentWithTokens;
import com.meltarix.portal.mobilemessenger.library.utils.ChatOpenUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

public class MessengerModuleFragment extends Fragment implements ModuleFragmentApi, FragmentInitializer {

    private static final String LOG_TAG = MessengerModuleFragment.class.getSimpleName();
    /**
     * Child currently in the container; reread from the child FragmentManager on every update and
     * used by onTabSelected.
     */
    private InitializableFragment activeFragment;
    /**
     * One-shot flag, set by a matching account deletion and reset at the end of
     * updateChildFragment.
     */
    private boolean isUserLoggedOut;

    @Inject MessengerSettings messengerSettings;
    @Inject EventBus eventBus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MessengerModule must have started or getLibComponent throws here; injection fills
        // messengerSettings and eventBus.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        setHasOptionsMenu(true);
        isUserLoggedOut = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messenger_module, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sticky event is checked before registering and before choosing the child, so a
        // deletion posted while paused already decides which screen shows.
        AccountDeletedEvent accountDeletedEvent = eventBus.getStickyEvent(AccountDeletedEvent.class);
        if (accountDeletedEvent != null) {
            onAccountDeleted(accountDeletedEvent);
        }
        eventBus.register(this);
        updateChildFragment();
    }

    private void updateChildFragment() {
        // The cast expects every child placed in the container to implement InitializableFragment.
        activeFragment = (InitializableFragment) getChildFragmentManager().findFragmentById(R.id.messenger_module_container);
        // Configured and not logged out shows the chat list unless it is already there; otherwise
        // the welcome screen unless already there. Example: configured, logged out, chat list
        // showing, so the second branch replaces it with a welcome screen told the user was logged
        // out.
        if (messengerSettings.isConfigured() && !isUserLoggedOut && (activeFragment == null || !(activeFragment instanceof ChatListFragment))) {
            ChatListFragment chatListFragment = ChatListFragment.newInstance(false);
            getChildFragmentManager().beginTransaction().replace(R.id.messenger_module_container, chatListFragment).commit();
            activeFragment = chatListFragment;
        } else if ((!messengerSettings.isConfigured() || isUserLoggedOut) && (activeFragment == null || !(activeFragment instanceof WelcomeFragmentWithTokens))) {
            WelcomeFragmentWithTokens welcomeFragment = WelcomeFragmentWithTokens.newInstance(isUserLoggedOut);
            getChildFragmentManager().beginTransaction().replace(R.id.messenger_module_container, welcomeFragment).commit();
            activeFragment = welcomeFragment;
        }
        // Reset so the forced welcome screen happens once; the next update with configured
        // settings returns to the chat list.
        isUserLoggedOut = false;
    }

    @Override
    public void onPause() {
        // Pairs with register in onResume, so events are delivered only while resumed.
        eventBus.unregister(this);
        super.onPause();
    }

    private HostActivityApi hostActivityApi() {
        return (HostActivityApi) getActivity();
    }

    /**
     * Delivered on the main thread by the event bus; the child is chosen again, for example
     * welcome swaps to chat list once settings are configured.
     */
    public void onEventMainThread(RegistrationCompleteEvent event) {
        updateChildFragment();
    }

    private void onAccountDeleted(AccountDeletedEvent event) {
        // Removed first so the same deletion is not handled on the next resume; a different email
        // just clears it.
        eventBus.removeStickyEvent(event);
        if (event.email != null && event.email.equals(messengerSettings.getEmail())) {
            isUserLoggedOut = true;
        }
    }

    /* interface ModuleFragmentApi: */

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onAccountChanged(long newAccountId) {

    }

    @Override
    public boolean onBackPressed() {
        // Back presses are never consumed here and are left to the host.
        return false;
    }

    @Override
    public boolean canHandleIntent(Intent intent) {
        // Only chat-opening intents are claimed; handleIntent always reports them handled.
        return ChatOpenUtils.isValidChatIntent(intent);
    }

    @Override
    public boolean handleIntent(Activity activity, Intent intent) {
        ChatOpenUtils.openChat(activity, intent);
        return true;
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        return new ActionBarDrawerToggle(
                activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    @Override
    public void onTabSelected() {
        // getActivity() is null while detached, so the drawer is toggled only when attached, and
        // it is enabled only once the messenger is configured.
        if (hostActivityApi() != null) {
            hostActivityApi().enableDrawer(messengerSettings.isConfigured());
        }
        if (activeFragment != null) {
            activeFragment.initialize();
        }
    }

    @Override
    public void onTabUnselected() {

    }

    /* interface FragmentInitializer: */

    @Override
    public void initialize(InitializableFragment fragment) {
        // A child is initialized at once only while this tab is selected; otherwise it waits for
        // onTabSelected to initialize the active child.
        if (canInitialize()) {
            LogUtils.d(LOG_TAG, "Tab selected, so initializing " + fragment);
            fragment.initialize();
        }
    }

    @Override
    public boolean canInitialize() {
        // Needs the attached activity to implement HostActivityApi.
        return hostActivityApi().isTabSelected(this);
    }

    /* IMPORTANT: Forward this to children! */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The list and each entry are checked for null before every child gets the same request
        // code and arrays.
        List<android.support.v4.app.Fragment> children = getChildFragmentManager().getFragments();
        if (children != null) {
            for (android.support.v4.app.Fragment child : children) {
                if (child != null) {
                    child.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }
}
