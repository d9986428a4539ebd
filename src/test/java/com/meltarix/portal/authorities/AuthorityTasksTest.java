/*
 * Drives the authority async tasks under Robolectric. A setup operation run through
 * AbstractAuthorityAsyncTask writes per-authority user data, EnableAuthorityAsyncTask turns
 * syncing on, and WipeAuthorityAsyncTask turns it off and deletes the account's raw contacts. The
 * setup services come from SetupServiceIntents and are bound directly, so the tasks reach them
 * within the test. A second test reads authority configs per brand name from
 * JsonAuthorityConfigFactoryFactory. The run helper executes each task for the contacts and
 * calendar authorities and then drains the main looper.
 */
package com.meltarix.portal.authorities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.meltarix.davsync.R;
import com.meltarix.davsync.syncservice.SyncSetup;
import com.meltarix.davsync.syncservice.legacy.FakeContactsProvider;
import com.meltarix.davsync.syncservice.setup.LegacyComsAuthorityConfig;
import com.meltarix.davsync.syncservice.utils.ServiceOperation;
import com.meltarix.davsync.syncservice.utils.SetupServiceIntents;
import com.meltarix.portal.helper.Lazy;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthorityTasksTest {

    private static final String CONTACTS = ContactsContract.AUTHORITY;
    private static final String CALENDAR = CalendarContract.AUTHORITY;

    @Test
    public void setsUpEnablesAndWipesThroughTheSetupServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Contacts permissions and a FakeContactsProvider registered under the contacts authority
        // let the test insert and query the raw contacts the wipe step removes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Robolectric.setupContentProvider(FakeContactsProvider.class, CONTACTS);
        // the host binds the setup services that the intents resolve to through the manifest
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        int services = 0;
        // Robolectric creates each setup intent's service class, and its binder is registered for
        // that exact intent, so a later bindService by the tasks connects to it. Exactly two
        // services are expected, one per authority.
        for (Intent intent : new SetupServiceIntents(app, Arrays.asList(CONTACTS, CALENDAR))) {
            @SuppressWarnings("unchecked")
            Service service = Robolectric.setupService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            services++;
        }
        assertEquals(2, services);

        // The account is added to AccountManager first, so the user data that setup writes can be
        // read back for it.
        final Account account = new Account("demo@localhost", app.getString(R.string.account_type));
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, null, null);
        Lazy<Account> lazyAccount = () -> account;
        final AuthorityConfigFactory configs = new JsonAuthorityConfigFactoryFactory(app).authorityConfigFactory("webde");
        // An empty anonymous subclass makes the abstract task runnable. Its operation sets up only
        // the authorities that the brand's config factory has.
        run(new AbstractAuthorityAsyncTask(app, new ServiceOperation<SyncSetup>() {
            @Override
            public void executeOn(SyncSetup setup) {
                if (configs.hasAuthority(setup.authority())) {
                    setup.setup(account, configs.authorityConfig(setup.authority()));
                }
            }
        }) {
        });
        // Setup stored a CardDAV URI and a scope for the account, but no caldav-uri.
        assertEquals("http://localhost:5233/", accountManager.getUserData(account, "carddav-uri"));
        assertEquals("addressbook_user_full_access", accountManager.getUserData(account, "scope"));
        assertEquals(null, accountManager.getUserData(account, "caldav-uri"));

        run(new EnableAuthorityAsyncTask(app, lazyAccount));
        assertTrue(ContentResolver.getSyncAutomatically(account, CONTACTS));
        // Enabling turns on automatic sync for contacts and marks the calendar as syncable (1).
        assertEquals(1, ContentResolver.getIsSyncable(account, CALENDAR));

        // One raw contact for the account gives the wipe something to delete; the query after the
        // wipe must count 0.
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        contact.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact);
        run(new WipeAuthorityAsyncTask(app, lazyAccount));
        assertFalse(ContentResolver.getSyncAutomatically(account, CONTACTS));
        assertEquals(0, app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void readsTheAuthoritiesOfABrand() {
        Application app = RuntimeEnvironment.getApplication();
        JsonAuthorityConfigFactoryFactory factories = new JsonAuthorityConfigFactoryFactory(app);
        // One brand maps contacts to LegacyComsAuthorityConfig and has no calendar. An unknown
        // brand name yields a factory without authorities instead of an error.
        assertTrue(factories.authorityConfigFactory("gmxde").authorityConfig(CONTACTS) instanceof LegacyComsAuthorityConfig);
        assertFalse(factories.authorityConfigFactory("gmxde").hasAuthority(CALENDAR));
        assertFalse(factories.authorityConfigFactory("unknown").hasAuthority(CONTACTS));
    }

    private static void run(AsyncTask<String, Void, Void> task) throws Exception {
        // Passes both authorities as the task params and waits up to 30 seconds for the background
        // work. The main looper is then idled, so onPostExecute and anything else posted there has
        // run before the caller asserts.
        task.execute(CONTACTS, CALENDAR).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
