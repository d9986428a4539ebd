package com.melletix.k9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melletix.k9.MailApplication;
import com.meltarix.portal.k9ui.activity.LoginActivity;

import com.meltarix.portal.NewProcessApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class AccountsTest {

    /** Robolectric creates the manifest's application in its test variant (the project's TestWebdeMailApplication). */
    @Test
    public void startWithoutAccountLeadsToTheLogin() {
        assertSame(RuntimeEnvironment.getApplication(), MailApplication.app);
        Accounts accounts = Robolectric.buildActivity(Accounts.class).create().get();
        assertTrue(accounts.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }
}
