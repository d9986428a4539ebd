package com.meltarix.portal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melletix.k9.R;
import com.melletix.k9.activity.Accounts;
import com.meltarix.davsync.syncservice.utils.SetupServiceIntents;
import com.meltarix.portal.authenticator.AuthenticatorService;
import com.meltarix.portal.ui.HostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part for the mail jobs in tests, run with {@code @Config(application = NewProcessApplication.class)} (the
 * manifest's application as a new process; Robolectric would otherwise take the project's TestWebdeMailApplication,
 * which has no modules): users on the stand-in server, the app launched as the launcher does, the login typed in as a
 * person does, and the work the app leaves to the host (main looper, started services, their worker loopers) run.
 */
public final class MailJobs {

    public static final String PASSWORD = "secret";
    public static final String FORM = "application/x-www-form-urlencoded";
    private static final long TIMEOUT_MS = 20000;

    private MailJobs() {
    }

    /** Registers a new user on the stand-in server (unique per call) and answers its address. */
    public static String newUser() throws IOException {
        StandInServer.start();
        String email = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@web.de";
        StandInServer.request("POST", "/uas/users", FORM, "username=" + email + "&password=" + PASSWORD);
        return email;
    }

    /** Calls &lt;mail base URI&gt;/path of the user's mailbox as another client would (logged in at the UAS); answers the body. */
    public static String mailbox(String email, String method, String path, String contentType, String body) throws IOException {
        String pacs = StandInServer.request("POST", "/uas/login", FORM, "username=" + email + "&password=" + PASSWORD + "&serviceID=test");
        String base = StandInServer.JSON.readTree(pacs).path("mailInfo").path("baseURI").asText().substring(StandInServer.BASE.length());
        return StandInServer.request(method, base + path, contentType, body, "X-UI-APP", "test/1.0");
    }

    /** Sends plain text mails with the subjects from a new user to the address; the server delivers them to its inbox. */
    public static void deliver(String to, String... subjects) throws IOException {
        String from = newUser();
        for (String subject : subjects) {
            ObjectNode mail = StandInServer.JSON.createObjectNode().put("plaintextBody", "Text of " + subject);
            mail.putObject("mailHeader").put("subject", subject).put("from", from).putArray("to").add(to);
            mailbox(from, "POST", "MailSubmission", "application/json", mail.toString());
        }
    }

    /** Launches the launcher activity as the system does and follows the activities that hand over in onCreate. */
    public static Activity launch() throws IOException {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // What the system knows from the manifest: the app's sync adapters, and its setup services, bound when asked.
        String type = app.getString(R.string.account_type);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{new SyncAdapterType(ContactsContract.AUTHORITY, type, true, false),
                new SyncAdapterType(CalendarContract.AUTHORITY, type, true, false)});
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // The system creates the app's content providers as its process starts (Robolectric only on first use).
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).release();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        for (Intent intent : new SetupServiceIntents(app)) {
            Service service = Robolectric.setupService(type(intent, Service.class));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return start(new Intent(Intent.ACTION_MAIN).setClassName(app, Accounts.class.getName()));
    }

    /** Starts the activity that the given one started last and follows hand-overs. */
    public static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /** Creates and shows the activity of the intent as the system does; one that finishes in onCreate hands over. */
    public static Activity start(Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type(intent, Activity.class), intent).create();
        if (controller.get().isFinishing()) {
            return next(controller.get());
        }
        controller.start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    /** Types the address and password into the login screen and taps "Log in" (a disabled button takes no tap). */
    public static void typeLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.emailText)).setText(email);
        ((EditText) login.findViewById(R.id.passwdText)).setText(password);
        View button = login.findViewById(R.id.loginButton);
        if (button.isEnabled()) {
            button.performClick();
        }
    }

    /** From the start to the host screen: logs the user in, confirms the name, and answers the host screen. */
    public static HostActivity logIn(String email) throws IOException {
        return logIn(launch(), email);
    }

    /** From an open login screen to the host screen. */
    public static HostActivity logIn(Activity login, String email) {
        typeLogin(login, email, PASSWORD);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity names = next(login);
        names.findViewById(R.id.done).performClick();
        waitFor(() -> shadowOf(names).peekNextStartedActivity() != null);
        return (HostActivity) next(names);
    }

    /** Taps the toolbar's navigation button, which opens the drawer, and answers the drawer's texts. */
    public static List<String> openDrawer(HostActivity host) {
        Toolbar toolbar = (Toolbar) host.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        // The drawer slides in frame by frame; drawing a frame moves it on, and Robolectric draws no frames.
        DrawerLayout drawer = (DrawerLayout) host.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 100 && !drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        settle();
        return texts(host.findViewById(R.id.navigation_drawer_container));
    }

    /** Pulls the mail list down: the swipe layout ends that gesture by calling its listener, the list fragment. */
    public static void pullToRefresh(HostActivity host) {
        ((SwipeRefreshLayout.OnRefreshListener) host.getCurrentMainFragment()).onRefresh();
        settle();
    }

    /** Taps the shown view under root that shows the text: its nearest tappable ancestor, or its row in a list. */
    public static void tap(View root, String text) {
        for (View v = find(root, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                settle();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        throw new AssertionError("nothing to tap at \"" + text + "\" in " + texts(root));
    }

    /** The shown view under root that shows the text, or null. */
    public static View find(View root, String text) {
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root.isShown() && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the type under root (depth first), or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts the shown views under root show, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.isShown() && root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root.isShown() && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the host's part until the view under root shows the text (fails after a timeout). */
    public static void waitFor(View root, String text) {
        try {
            waitFor(() -> find(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown in " + texts(root));
        }
    }

    /** Runs the host's part, time passing on the main looper as it does, until the condition holds (fails after a timeout). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            settle();
        }
    }

    /**
     * Runs what is queued for the host until nothing is: main looper tasks, and the services the app started (created
     * and given their intents as the system does, their worker loopers run).
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Robolectric.buildService(type(intent, Service.class), intent).create().startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // an IntentService's looper that quit after its last intent has nothing left to run
                    }
                }
            }
        }
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** What the system's account manager does for the app's getAuthToken (and for a sync adapter's): binds the authenticator and asks it. */
    public static Bundle authToken(Account account, String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticatorService.class).onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle options = new Bundle();
        options.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
        Bundle[] result = new Bundle[1];
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorCode + " " + errorMessage);
            }
        }, account, type, options);
        if (result[0] == null || !result[0].containsKey(AccountManager.KEY_AUTHTOKEN)) {
            throw new AssertionError(String.valueOf(result[0]));
        }
        return result[0];
    }
}
