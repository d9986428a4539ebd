/*
 * Robolectric tests for LoginLogic against the uas endpoints of StandInServer. A password login
 * and a login with a mobile token from getLoginToken must both reach LOGGED_IN and expose service
 * URIs under the server base. A wrong password or a locked account must give LOGGED_OUT with a
 * reason code and post a ForceLogoutEvent on the default EventBus. The test collects those events
 * in logouts. setUp starts the server, resolves the uas URL, sets the static headers and registers
 * the test, and tearDown unregisters it.
 */
package com.meltarix.portal.android.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.event.ForceLogoutEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginLogicTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events are added in arrival order, so index 0 is the first failed login and index 1 the
     * second.
     */
    private final List<ForceLogoutEvent> logouts = new ArrayList<>();
    private String uas;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        uas = context.getString(R.string.uas_server_url);
        // The headers are static, so they are set before any login in each test, and
        // getXuiAppHeader later passes them to the token request.
        LoginLogic.setXuiAndAppHeaders("Mail", "1.0");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without unregistering, an earlier test instance would keep receiving logout events
        // posted by later tests.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onLogout(ForceLogoutEvent event) {
        logouts.add(event);
    }

    @Test
    public void passwordAndTokenLoginReachTheServiceContext() throws Exception {
        LoginLogic byPassword = new LoginLogic(context, uas, "mail", "demo@localhost", "demo");
        assertEquals(LoginLogic.LoginResponseResult.Status.LOGGED_IN, byPassword.doLogin().getStatus());
        assertTrue(byPassword.getPacs().getRestFSServiceURI().startsWith(StandInServer.BASE + "/restfs/"));

        String token = LoginLogic.getLoginToken(context.getString(R.string.WEBDE_create_logintoken_url),
                "demo@localhost", "demo", "test", LoginLogic.getXuiAppHeader());
        // The token is also the assertion message, so a failure shows the value the server
        // returned.
        assertTrue(token, token.startsWith("urn:password:mobiletoken:"));

        LoginLogic byToken = new LoginLogic(context, uas, "mail", token);
        assertEquals(LoginLogic.LoginResponseResult.Status.LOGGED_IN, byToken.doLogin().getStatus());
        assertTrue(byToken.getPacs().getPacs2Uri().startsWith(StandInServer.BASE + "/pacs/"));
    }

    @Test
    public void wrongPasswordOrLockedAccountLogsOut() throws Exception {
        LoginLogic.LoginResponseResult wrong = new LoginLogic(context, uas, "mail", "demo@localhost", "nope").doLogin();
        assertEquals(LoginLogic.LoginResponseResult.Status.LOGGED_OUT, wrong.getStatus());
        // A wrong password gives reason 20, and the posted event carries the same code and the
        // user name that was tried.
        assertEquals(20, wrong.getReason());
        assertEquals(1, logouts.size());
        assertEquals("demo@localhost", logouts.get(0).getUserName());
        assertEquals(20, logouts.get(0).getErrorCode());

        // nanoTime makes the user name unique, so creating the locked account never collides with
        // one from an earlier run.
        String locked = "locked" + System.nanoTime() + "@localhost";
        StandInServer.request("POST", "/uas/users", "application/x-www-form-urlencoded", "username=" + locked + "&password=pw&locked=true");
        // A locked account gives reason 21, and its event is the second one collected, after the
        // wrong-password event.
        assertEquals(21, new LoginLogic(context, uas, "mail", locked, "pw").doLogin().getReason());
        assertEquals(21, logouts.get(1).getErrorCode());
    }
}
