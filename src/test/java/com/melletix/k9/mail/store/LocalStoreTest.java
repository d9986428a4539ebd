package com.melletix.k9.mail.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

import com.meltarix.portal.NewProcessApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApplication.class)
public class LocalStoreTest {

    private final Preferences preferences = Preferences.getPreferences(RuntimeEnvironment.getApplication());
    private final Account account = preferences.newAccount();
    private final Account other = preferences.newAccount();

    @After
    public void tearDown() {
        preferences.deleteAccount(account);
        preferences.deleteAccount(other);
    }

    @Test
    public void pendingCommandsComeBackInOrderUntilRemoved() throws Exception {
        LocalStore store = account.getLocalStore();
        assertEquals(0, store.getOldestCommandAge());
        LocalStore.PendingCommand move = new LocalStore.PendingCommand("move", new String[]{"INBOX", "Trash, \"old\"", "K9LOCAL:1"});
        store.addPendingCommand(move);
        store.addPendingCommand(new LocalStore.PendingCommand("empty", new String[0]));
        assertEquals(0, other.getLocalStore().getPendingCommands().size());

        List<LocalStore.PendingCommand> queued = store.getPendingCommands();
        assertEquals(2, queued.size());
        assertEquals("move", queued.get(0).getCommand());
        assertArrayEquals(move.getArguments(), queued.get(0).getArguments());
        assertEquals(0, queued.get(1).getArguments().length);

        // A command read back is removed, as is one still held from queueing; removing twice does no harm.
        store.removePendingCommand(queued.get(1));
        store.removePendingCommand(queued.get(1));
        assertEquals("move", store.getPendingCommands().get(0).getCommand());
        store.removePendingCommand(move);
        assertEquals(0, store.getPendingCommands().size());
    }
}
