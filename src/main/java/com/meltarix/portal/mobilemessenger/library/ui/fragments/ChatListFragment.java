/*
 * Shows the user's open chats in a list fed by a cursor loader, and keeps that list behind the
 * messenger's setup checks: configuration and registration, the contacts permission and read-only
 * mode. Once the fragment is attached, a host that acts as FragmentInitializer is asked on each
 * resume to call initialize(). That call may launch registration, re-send the push key, request
 * the contacts permission, show the new-chat menu or open the phone-update screen. Loader
 * callbacks fill the adapter built in onActivityCreated, and the event-bus handlers only receive
 * events between onResume and onPause. The update-phone dismissal flag survives recreation through
 * the saved instance state.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.meltarix.portal.android.lib.moduleintegrator.module.Push;
import com.meltarix.portal.mobilemessenger.Callback;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.gateway.registration.RegistrationManager;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.FragmentInitializer;
import com.meltarix.portal.mobilemessenger.library.communication.InitializableFragment;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.configuration.PushRegistrationInfoHolder;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.di.qualifiers.RegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.events.AccountDeletedEvent;
import com.meltarix.portal.mobilemessenger.library.events.AddressBookSyncFailedEvent;
import com.meltarix.portal.mobilemessenger.library.events.HistoryConversationsUpdatedEvent;
import com.meltarix.portal.mobilemessenger.library.events.ReadOnlyModeStateChangedEvent;
import com.meltarix.portal.mobilemessenger.library.events.RefreshTokenStatusEvent;
import com.meltarix.portal.mobilemessenger.library.events.StartNewChatEvent;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.ui.activities.LibRegistrationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.activities.NewConversationActivity;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatListAdapter;
import com.meltarix.portal.mobilemessenger.library.utils.ChatOpenUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

/**
 * Row clicks open the chat under the cursor, and the InitializableFragment side lets the host
 * decide when initialize() runs.
 */
public class ChatListFragment extends MultiCursorLoaderBoundFragment implements AdapterView.OnItemClickListener,
        InitializableFragment {

    public static final String FRAGMENT_TAG = "ChatListFragment";
    private static final String LOGTAG = "ChatListFragment";
    private static final boolean SHOW_CONTACT_SYNC_ERRORS = false;

    /**
     * Bundle key for the list view's scroll state, which is read in onCreateView and applied once
     * after the first load.
     */
    static final String STATE_LIST = "STATE_LIST";
    /**
     * The only loader id this fragment serves; loadData and getAdapter throw
     * IllegalArgumentException for any other id.
     */
    static final int CHATS_LOADER_ID = 1000302;
    static final String ARG_SWIPE_TO_DELETE_ENABLED = "SWIPE_TO_DELETE_ENABLED";
    /**
     * The same key is used in the arguments bundle and in the saved instance state, and onCreate
     * prefers the saved value.
     */
    static final String ARG_UPDATE_PHONE_NUMBER_IS_SHOWN = "updatePhoneNumberIsShown";
    /**
     * Both request codes are told apart in onActivityResult, and each one leads to a different
     * reaction when the user cancels.
     */
    private static final int UPDATE_PHONE_NUMBER_REQUEST_CODE = 442;
    private static final int REGISTRATION_REQUEST_CODE = 441;

    /**
     * Stays null until onActivityCreated runs, which is why the history-update handler checks it
     * before notifying.
     */
    protected ChatListAdapter chatListAdapter;

    @Inject
    Clock appClock;
    @Inject
    MessengerSettings messengerSettings;
    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject
    DynamicDataProvider dynamicDataProvider;
    @Inject
    EventBus eventBus;
    @Inject
    PicassoEncrypted picassoEncrypted;
    @Inject
    RegistrationManager registrationManager;
    @Inject
    PushRegistrationInfoHolder pushRegistrationInfoHolder;
    @Inject
    Push messengerPush;
    @Inject
    ProfilePictureLoader profilePictureLoader;

    /**
     * Activity started both for first registration and, with the update-phone extra, for the
     * read-only phone-update flow.
     */
    @RegistrationActivity
    @Inject
    Class<? extends AppCompatActivity> registrationActivityClass;
    ListView listView;
    View emptyView;
    /**
     * Weak reference to the temporary token-failure snackbar, so repeated failures don't stack
     * snackbars and a later success can dismiss it without this fragment keeping it alive.
     */
    WeakReference<Snackbar> snackbarRefreshTokenFailedTemp;
    /**
     * Pending scroll state, kept because the list is empty until the cursor arrives;
     * restoreListPosition consumes it and then clears it.
     */
    private Parcelable listViewSavedInstanceState;
    /**
     * Set when an account-deleted event matches the configured email, after which getLoaderIds
     * returns no loaders.
     */
    private boolean isAccountLoggedOut;
    private FloatingActionMenu newMessageButton;
    /**
     * True once the user has cancelled the update-phone screen, which stops showUpdatePhoneNumber
     * from reopening it automatically.
     */
    private boolean isUpdatePhoneNumberShown;
    private static final int PERMISSION_READ_CONTACTS_REQUEST_CODE = 42;
    private View contactsPermissionDeniedRationaleView;
    private ImageView contactsPermissionDeniedImageView;
    private TextView contactsPermissionDeniedMessageView;
    private View grantContactsPermissionButton;
    /**
     * After one denial, initialize stops prompting for contacts on its own, and only the grant
     * button asks again.
     */
    private boolean wasPermissionDenied = false;
    /**
     * Stays null when neither the activity nor the parent fragment implements FragmentInitializer,
     * and then onResume never triggers initialize().
     */
    private FragmentInitializer fragmentInitializer;

    /**
     * Starts with the update-phone flag false, so the first initialize() in read-only mode opens
     * the phone-update screen.
     */
    public static ChatListFragment newInstance(boolean enableSwipeToDelete) {
        ChatListFragment chatListFragment = new ChatListFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_SWIPE_TO_DELETE_ENABLED, enableSwipeToDelete);
        arguments.putBoolean(ARG_UPDATE_PHONE_NUMBER_IS_SHOWN, false);
        chatListFragment.setArguments(arguments);
        return chatListFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity takes precedence over a parent fragment when both could act as the
        // initializer.
        if (context instanceof FragmentInitializer) {
            fragmentInitializer = (FragmentInitializer) context;
        } else if (getParentFragment() != null && getParentFragment() instanceof FragmentInitializer) {
            fragmentInitializer = (FragmentInitializer) getParentFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first because every @Inject field is used later, from onCreateView
        // onwards.
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        Bundle args = getArguments();
        if (args != null) {
            // Saved state wins so that a cancelled update-phone screen stays dismissed after
            // recreation; without arguments the flag keeps its default of false.
            isUpdatePhoneNumberShown = savedInstanceState != null ?
                    savedInstanceState.getBoolean(ARG_UPDATE_PHONE_NUMBER_IS_SHOWN) :
                    args.getBoolean(ARG_UPDATE_PHONE_NUMBER_IS_SHOWN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveListState(outState);
        outState.putBoolean(ARG_UPDATE_PHONE_NUMBER_IS_SHOWN, isUpdatePhoneNumberShown);
    }

    private void saveListState(Bundle outState) {
        // Nothing is saved if the view was never created or has already been destroyed.
        if (listView != null) {
            outState.putParcelable(STATE_LIST, listView.onSaveInstanceState());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with the messenger's themed context, so theme attributes in the
        // layout and the FAB colours resolve against that theme.
        Context contextThemeWrapper = Utils.getThemedContext(getActivity());

        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View rootLayout = localInflater.inflate(R.layout.fragment_chat_list, container, false);

        initListView(rootLayout);

        emptyView = rootLayout.findViewById(R.id.emptyLayout);
        newMessageButton = rootLayout.findViewById(R.id.new_chat);

        initFabMenu(contextThemeWrapper);

        // The menu starts hidden, and initialize() shows it only when the messenger is configured,
        // contacts access is granted and read-only mode is off.
        showFab(false);

        // Only stored here, because restoring now would hit an empty list; loadFinished applies
        // it.
        if (savedInstanceState != null) {
            listViewSavedInstanceState = savedInstanceState.getParcelable(STATE_LIST);
        }

        contactsPermissionDeniedRationaleView = rootLayout.findViewById(R.id.contacts_permission_denied_rationale_layout);
        contactsPermissionDeniedMessageView = rootLayout.findViewById(R.id.contacts_permission_denied_message_view);
        contactsPermissionDeniedImageView = rootLayout.findViewById(R.id.contacts_permission_denied_image_view);
        grantContactsPermissionButton = rootLayout.findViewById(R.id.contacts_grant_permission_button);

        return rootLayout;
    }

    private void initFabMenu(Context contextThemeWrapper) {
        int colorTransparent = ContextCompat.getColor(contextThemeWrapper, android.R.color.transparent);
        int primaryRoundIconColor = Utils.getThemeColor(contextThemeWrapper, R.attr.primaryRoundButtonButtonIconColor);
        int primaryRoundButtonBackgroundColor = Utils.getThemeColor(contextThemeWrapper, R.attr.primaryRoundButtonBackgroundColor);
        int secondaryRoundButtonBackgroundColor = Utils.getThemeColor(contextThemeWrapper, R.attr.secondaryRoundButtonBackgroundColor);
        int primaryTextColor = Utils.getThemeColor(contextThemeWrapper, R.attr.primaryTextColor);
        newMessageButton.setIconAnimated(false);
        Drawable mainIcon = DrawableTintUtils.tintDrawable(ContextCompat.getDrawable(contextThemeWrapper, R.drawable.ic_new_message), primaryRoundIconColor);
        newMessageButton.getMenuIconView().setImageDrawable(mainIcon);
        // One listener serves both menu items: it posts a StartNewChatEvent that this fragment's
        // own onEvent handler turns into an activity start, then closes the menu without
        // animation.
        View.OnClickListener fabClickListener = v -> {
            if (v.getId() == R.id.new_group_chat) {
                eventBus.post(new StartNewChatEvent(NewConversationActivity.ARG_TYPE_GROUP_CHAT));
            } else if (v.getId() == R.id.new_1_to_1_chat) {
                eventBus.post(new StartNewChatEvent(NewConversationActivity.ARG_TYPE_SINGLE_CHAT));
            }
            newMessageButton.close(false);
        };

        FloatingActionButton famOneToOneChat = newMessageButton.findViewById(R.id.new_1_to_1_chat);
        initFAButton(contextThemeWrapper,
                R.drawable.ic_single,
                colorTransparent,
                primaryRoundIconColor,
                primaryRoundButtonBackgroundColor,
                secondaryRoundButtonBackgroundColor,
                primaryTextColor,
                fabClickListener,
                famOneToOneChat);
        FloatingActionButton famGroupChat = newMessageButton.findViewById(R.id.new_group_chat);
        initFAButton(contextThemeWrapper,
                R.drawable.ic_group,
                colorTransparent,
                primaryRoundIconColor,
                primaryRoundButtonBackgroundColor,
                secondaryRoundButtonBackgroundColor,
                primaryTextColor,
                fabClickListener,
                famGroupChat);
    }

    private void initFAButton(Context contextThemeWrapper,
                              int iconDrawableRes,
                              int colorTransparent,
                              int primaryRoundIconColor,
                              int primaryRoundButtonBackgroundColor,
                              int secondaryRoundButtonBackgroundColor,
                              int primaryTextColor,
                              View.OnClickListener fabClickListener,
                              FloatingActionButton fab) {
        Drawable singleChatIcon = DrawableTintUtils.tintDrawable(ContextCompat.getDrawable(contextThemeWrapper, iconDrawableRes), primaryRoundIconColor);
        fab.setColorNormal(primaryRoundButtonBackgroundColor);
        fab.setColorPressed(secondaryRoundButtonBackgroundColor);
        fab.setColorRipple(secondaryRoundButtonBackgroundColor);
        fab.setImageDrawable(singleChatIcon);
        // Transparent label colours combined with a text shadow keep the label readable without a
        // bubble; the cast expects the label TextView to be stored under the fab_label tag.
        fab.setLabelColors(colorTransparent, colorTransparent, colorTransparent);
        ((TextView) fab.getTag(R.id.fab_label))
                .setShadowLayer(4, 1, 3, primaryTextColor);
        fab.setOnClickListener(fabClickListener);
    }

    private void showFab(boolean show) {
        // GONE rather than INVISIBLE, so the hidden menu also gives up its layout space.
        newMessageButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void initListView(View rootLayout) {
        listView = rootLayout.findViewById(R.id.chat_list_view);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built once the activity exists, because it needs the themed activity
        // context, and it must be set before the loaders deliver cursors.
        Context themedContext = Utils.getThemedContext(getActivity());
        chatListAdapter = new ChatListAdapter(themedContext, appClock, messengerSettings, picassoEncrypted,
                databaseConnection, dynamicDataProvider, profilePictureLoader);
        listView.setAdapter(chatListAdapter);
    }

    @Override
    public void initialize() {
        // Fall back to the phone number known to the registration manager
        if (messengerSettings.isConfigured() && !messengerSettings.hasPhoneNumber() && registrationManager.hasPhoneNumber()) {
            messengerSettings.setPhoneNumber(registrationManager.getPhoneNumber());
        }
        // Being configured with a phone number, or being in read-only mode, counts as registered;
        // the push id is re-sent only when it has not reached the server yet and is non-empty.
        if (messengerSettings.isConfigured() && (messengerSettings.hasPhoneNumber() || messengerSettings.isReadOnlyMode())) {
            if (!pushRegistrationInfoHolder.getKeySentToServer() && !pushRegistrationInfoHolder.getRegistrationId().isEmpty()) {
                messengerPush.registerPush(pushRegistrationInfoHolder.getRegistrationId());
            }
        } else {
            // Being configured without a phone number outside read-only mode is unexpected, so it
            // is logged and reported before registration is started; an unconfigured messenger
            // goes straight to registration.
            if (messengerSettings.isConfigured()) {
                String message = "Config OK but no phone";
                LogUtils.e(LOGTAG, message);
                AnalyticsTrackerInstance.trackException(new Exception(message));
            }
            fireRegistrationIntent();
        }

        // The check also asks for the permission as a side effect, unless it was denied before, so
        // the rationale is hidden and the menu shown only when access is already granted.
        if (messengerSettings.isConfigured() && isContactsPermissionGranted(!wasPermissionDenied)) {
            contactsPermissionDeniedRationaleView.setVisibility(View.INVISIBLE);
            showFab(!messengerSettings.isReadOnlyMode());
        }

        // When the update-phone screen has just been launched, the disabled-account snackbar is
        // skipped.
        boolean startActivity = showUpdatePhoneNumber();

        if (!startActivity) {
            checkDisplayAccountDisabledSnackbar();
        }

        // The page view is tracked through a Handler on the calling thread's looper, 20 ms after
        // initialization.
        new Handler().postDelayed(() -> AnalyticsTrackerInstance.trackPI("conversations"), 20);
    }

    private void fireRegistrationIntent() {
        Intent login = new Intent(getActivity(), registrationActivityClass);
        startActivityForResult(login, REGISTRATION_REQUEST_CODE);
    }

    /**
     * Returns true only when it actually starts the update-phone screen, that is in read-only mode
     * and when the user hasn't cancelled it before.
     */
    private boolean showUpdatePhoneNumber() {
        boolean updatePhoneNumberShown = true;
        boolean isReadOnlyMode = messengerSettings.isReadOnlyMode();
        if (isReadOnlyMode && !isUpdatePhoneNumberShown) {
            Intent registrationIntent = new Intent(getContext(), registrationActivityClass);
            registrationIntent.putExtra(LibRegistrationActivity.B_UPDATE_PHONE, true);
            startActivityForResult(registrationIntent, UPDATE_PHONE_NUMBER_REQUEST_CODE);
        } else {
            updatePhoneNumberShown = false;
        }
        return updatePhoneNumberShown;
    }

    private void checkDisplayAccountDisabledSnackbar() {
        boolean isReadOnlyMode = messengerSettings.isReadOnlyMode();
        if (isReadOnlyMode && getView() != null) {
            Snackbar accountDisabledSnackbar = Snackbar.make(getView(), R.string.account_disabled_snackbar_message, Snackbar.LENGTH_INDEFINITE);
            // The action clears the dismissal flag first, so the update-phone screen opens again
            // even after an earlier cancel.
            accountDisabledSnackbar.setAction(R.string.account_disabled_snackbar_button_text, v -> {
                isUpdatePhoneNumberShown = false;
                showUpdatePhoneNumber();
            });
            Utils.showCustomSnackbar(accountDisabledSnackbar, getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration hands over the last sticky event of each subscribed type straight
        // away, so a read-only change or token status posted earlier is still acted on.
        eventBus.registerSticky(this);

        // Paired with the unbind in onPause.
        PicassoEncrypted.with(getActivity()).bind();

        LogUtils.d(LOGTAG, "In onResume(), will try to init now");
        if (fragmentInitializer != null) {
            // The initializer decides whether and when initialize() is called back on this
            // fragment.
            fragmentInitializer.initialize(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling registration finishes the host activity, since the chat list cannot work
        // unregistered, while a successful registration needs no action here.
        if (requestCode == REGISTRATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        } else if (requestCode == UPDATE_PHONE_NUMBER_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            isUpdatePhoneNumberShown = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns whether READ_CONTACTS is granted, and when it is not and isRequested is true it also
     * starts a request whose answer arrives in onRequestPermissionsResult.
     */
    private boolean isContactsPermissionGranted(boolean isRequested) {
        boolean permissionGranted = true;
        int permissionStatus = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            if (isRequested) {
                doRequestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACTS_REQUEST_CODE);
            }
        }
        return permissionGranted;
    }

    private void doRequestPermissions(String[] permissions, int requestCode) {
        // When the fragment is nested, the request goes through the parent fragment rather than
        // this one.
        if (getParentFragment() != null) {
            getParentFragment().requestPermissions(permissions, requestCode);
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_READ_CONTACTS_REQUEST_CODE: {
                // An empty result array, as in an interrupted request, is ignored, and only the
                // first entry is read because just one permission is ever requested here.
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        LogUtils.d(LOGTAG, "Permission granted!");
                        // The sync flag is set before the attempt, so if the service is not bound
                        // yet the sync still runs later from serviceBound or loggedIn.
                        messengerSettings.setContactsSyncRequired(true);
                        runContactsSyncIfRequired();
                    } else if (grantResult == PackageManager.PERMISSION_DENIED) {
                        LogUtils.d(LOGTAG, "Permission denied!");
                        // Stops initialize() from prompting again, and the grant button set up
                        // below becomes the only way back.
                        wasPermissionDenied = true;
                        contactsPermissionDeniedRationaleView.setVisibility(View.VISIBLE);
                        initContactsPermissionMessageAndImage();
                        grantContactsPermissionButton.setOnClickListener(v -> displayContactsPermissionRationale());
                    }
                }
                break;
            }
        }

    }

    /**
     * A sync postponed because the service was unbound starts here once the binding exists.
     */
    @Override
    public void serviceBound() {
        super.serviceBound();
        LogUtils.d(LOGTAG, "Service bound");
        runContactsSyncIfRequired();
    }

    private void runContactsSyncIfRequired() {
        LogUtils.d(LOGTAG, "Contacts sync required: " + messengerSettings.isContactsSyncRequired() + ", bound: " + serviceBound);
        // The flag is cleared before the sync is triggered, so the grant, serviceBound and
        // loggedIn paths together start at most one sync per request.
        if (messengerSettings.isContactsSyncRequired() && serviceBound) {
            LogUtils.d(LOGTAG, "Starting contacts sync");
            messengerSettings.setContactsSyncRequired(false);
            serviceBinder.triggerContactsSync();
        }
    }

    private void initContactsPermissionMessageAndImage() {
        // When the system no longer offers a rationale after a denial, the permission counts as
        // permanently denied, so settings directions and a different image are shown.
        boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        if (shouldShowRationale) {
            contactsPermissionDeniedMessageView.setText(R.string.permissions_denied_message_contacts);
            contactsPermissionDeniedImageView.setImageResource(R.drawable.ic_permission_denied);
        } else {
            contactsPermissionDeniedMessageView.setText(String.format("%s\n\n%s", getString(R.string.permissions_denied_message_contacts),
                    getString(R.string.permissions_denied_message_contacts_directions)));
            contactsPermissionDeniedImageView.setImageResource(R.drawable.ic_permission_denied_permanently);
        }
    }

    private void displayContactsPermissionRationale() {
        boolean shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        // The button asks again while the system still shows the dialog, and otherwise opens the
        // app's settings, because only there can the permission be granted.
        if (shouldShowRationale) {
            doRequestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_READ_CONTACTS_REQUEST_CODE);
        } else {
            Utils.goToAppSettings(this);
        }
    }

    @Override
    public int[] getLoaderIds() {

        // No loaders while the messenger is unconfigured or the account was deleted, so the list
        // is never queried in those states.
        if (messengerSettings.isConfigured() && !isAccountLoggedOut) {
            return new int[]{CHATS_LOADER_ID};
        } else {
            return new int[]{};
        }
    }

    @Override
    public Loader<Cursor> loadData(int loaderId, ServiceBinder serviceBinder) {
        // The user id and phone number are read each time a loader is created, so the query
        // follows the current settings.
        String userId = messengerSettings.getUserId();
        String phoneNumber = messengerSettings.getPhoneNumber();

        if (loaderId == CHATS_LOADER_ID) {
            return databaseConnection.loadOpenChats(userId, phoneNumber);
        } else {
            throw new IllegalArgumentException("Unknown loader ID: " + loaderId);
        }
    }

    @Override
    public void loadFinished(int loaderID) {

        // The saved scroll position is applied here because only now does the list hold rows.
        restoreListPosition();

        // The empty view appears only for zero chats with contacts access granted; the check
        // passes false, so it never prompts, and without access the rationale view is shown
        // instead.
        if (chatListAdapter.getCount() == 0 && isContactsPermissionGranted(false)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void loggedIn() {
        // After login, any pending contacts sync is started and the user's own profile is fetched
        // if it is not stored locally.
        super.loggedIn();
        runContactsSyncIfRequired();
        // todo: maybe this should be its own Fragment?
        final String currentUserJid = messengerSettings.getUserId();
        if (currentUserJid != null) {
            final Profile profile = databaseConnection.loadProfileByJid(currentUserJid);
            if (profile == null) {
                LogUtils.d(LOGTAG, "No profile for current user, need to get it");
                // The outcome of the profile sync is only logged, and errors are ignored.
                serviceBinder.syncUserProfile(currentUserJid, new Callback<Boolean, Throwable>() {
                    @Override
                    public void onSuccess(@Nullable Boolean result) {
                        LogUtils.d(LOGTAG, "Synced current user profile: " + result);
                    }

                    @Override
                    public void onError(@Nullable Throwable error) {
                    }
                });
            } else {
                LogUtils.d(LOGTAG, "Current user profile already exists");
            }
        }
    }

    /**
     * One-shot: clearing the state keeps later reloads from jumping back to the old position.
     */
    protected void restoreListPosition() {
        if (listViewSavedInstanceState != null) {
            listView.onRestoreInstanceState(listViewSavedInstanceState);
            listViewSavedInstanceState = null;
        }
    }

    @Override
    public CursorAdapter getAdapter(int loaderID) {
        if (loaderID == CHATS_LOADER_ID) {
            return chatListAdapter;
        } else {
            throw new IllegalArgumentException("Unknown loader ID: " + loaderID);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list item is the adapter's cursor moved to the clicked row, and the chat-name column
        // serves as the chat id.
        Cursor cursor = (Cursor) listView.getItemAtPosition(position);
        String chatId = cursor.getString(cursor.getColumnIndex(Database.COLUMN_CHAT_NAME));
        String type = cursor.getString(cursor.getColumnIndex(Database.COLUMN_TYPE));
        ChatOpenUtils.openChat(getActivity(), chatId, type, null, null, null);

        // Any type other than the group type is tracked as single.
        AnalyticsTrackerInstance.trackEvent("event", "conversation",
                "type", type.equals(Chat.TYPE_GROUP) ? "group" : "single");
    }

    protected void setListView(ListView listView) {
        this.listView = listView;
    }

    protected Parcelable getListViewSavedInstanceState() {
        return listViewSavedInstanceState;
    }

    public void onEventMainThread(AddressBookSyncFailedEvent syncFailedEvent) {
    }

    /**
     * The list is redrawn only when the event reports changed data and the adapter already exists.
     */
    public void onEventMainThread(HistoryConversationsUpdatedEvent historyConversationsUpdatedEvent) {
        if (historyConversationsUpdatedEvent.updatedData && chatListAdapter != null) {
            chatListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Delivered on the posting thread, which for the menu's clicks is the main thread; a detached
     * fragment has no context and starts nothing.
     */
    public void onEvent(StartNewChatEvent startNewChatEvent) {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, NewConversationActivity.class);
            intent.putExtra(NewConversationActivity.ARG_CONVERSATION_TYPE, startNewChatEvent.chatType);
            startActivity(intent);
        }
    }

    public void onEvent(AccountDeletedEvent newAccountDeletedEvent) {
        // Only the configured account's deletion counts, and it empties getLoaderIds from then on.
        if (newAccountDeletedEvent.email.equals(messengerSettings.getEmail())) {
            isAccountLoggedOut = true;
        }
    }

    public void onEventMainThread(ReadOnlyModeStateChangedEvent readOnlyModeStateChangedEvent) {
        // Ignored until the host says initialization is possible; after that the menu follows the
        // read-only state, and entering read-only mode opens the phone-update screen unless it was
        // dismissed.
        if (fragmentInitializer != null && fragmentInitializer.canInitialize()) {
            showFab(!readOnlyModeStateChangedEvent.isReadOnly);

            if (readOnlyModeStateChangedEvent.isReadOnly) {
                showUpdatePhoneNumber();
            }
        }
    }

    public void onEvent(RefreshTokenStatusEvent refreshTokenStatusEvent) {
        View view = getView();
        // A temporary failure shows one indefinite snackbar, unless the weakly held one still
        // exists, and a permanent failure shows nothing here.
        if (refreshTokenStatusEvent.error && !refreshTokenStatusEvent.errorIsPermanent) {
            if (view != null && (snackbarRefreshTokenFailedTemp == null || snackbarRefreshTokenFailedTemp.get() == null)) {
                Snackbar snack = Snackbar.make(view, getString(R.string.msgErrorRefreshTokenFailedTemporarily), Snackbar.LENGTH_INDEFINITE);
                Utils.showCustomSnackbar(snack, getActivity());
                snackbarRefreshTokenFailedTemp = new WeakReference<>(snack);
            }
        } else if (!refreshTokenStatusEvent.error) {
            if (snackbarRefreshTokenFailedTemp != null) {
                Snackbar snackbar = snackbarRefreshTokenFailedTemp.get();
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
            snackbarRefreshTokenFailedTemp = null;
        }
    }

    @Override
    public void onPause() {
        // Unregistering here mirrors the registration in onResume, so event handlers never run
        // while the fragment is paused.
        eventBus.unregister(this);
        PicassoEncrypted.with(getActivity()).unbind();
        super.onPause();
    }

}
