/*
 * Robolectric tests for SmartDriveCommunicator and SlimRestFSClientImpl against the uas and restfs
 * endpoints of StandInServer. setUp registers RestFSContentProvider, creates a fresh user, logs in
 * and ensures PAC sync before wrapping the communicator in a client. It then registers for
 * OperationFinishedEvent, which onFinished records before counting down the latch. children reads
 * the rows the provider holds for a container, so assertions check stored rows rather than raw
 * server replies. The tests cover loading the root, creating folders, syncing, uploading by URI, a
 * create on a taken name, 304 and 404 listings, and clearing the synced mark after an outside
 * change.
 */
package com.meltarix.portal.android.lib.smartdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResponseInfo;
import com.meltarix.portal.android.lib.smartdrive.business.RestFSContentProvider;
import com.meltarix.portal.android.lib.smartdrive.business.SlimRestFSClientImpl;
import com.meltarix.portal.android.lib.smartdrive.event.OperationFinishedEvent;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.ListOperation;
import com.meltarix.portal.android.lib.smartdrive.utils.ResourceHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SmartDriveCommunicatorTest {

    /**
     * Alias key of the root container; system folders below it use alias keys too, such as
     * resourceAlias/TRASH.
     */
    private static final String ROOT = "resourceAlias/ROOT";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts down once, so each test can wait for one finished operation; later events only
     * overwrite event.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private SmartDriveCommunicator communicator;
    private SlimRestFSClientImpl client;
    private OperationFinishedEvent event;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // the host creates the app's providers before anything else runs
        Robolectric.setupContentProvider(RestFSContentProvider.class, Contract.getAuthority(context));
        // A new user per test keeps each test's drive apart from the others.
        String user = "drive" + System.nanoTime() + "@localhost";
        StandInServer.request("POST", "/uas/users", "application/x-www-form-urlencoded", "username=" + user + "&password=pw");
        LoginLogic.setXuiAndAppHeaders("Mail", "1.0");
        LoginLogic login = new LoginLogic(context, context.getString(R.string.uas_server_url), "mail", user, "pw");
        communicator = new SmartDriveCommunicator(context, login, "account-1");
        // PAC sync runs before the client is built, so the client is created on a communicator
        // that has already synced.
        communicator.ensurePACSync();
        client = new SlimRestFSClientImpl(communicator);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        client.shutdown();
    }

    @Subscribe
    public void onFinished(OperationFinishedEvent event) {
        this.event = event;
        finished.countDown();
    }

    /** name -> resource key of the rows the provider holds for a container */
    private Map<String, String> children(String container) {
        Map<String, String> rows = new HashMap<>();
        // loadInBackground runs the query on the test thread and returns the cursor directly; it
        // is closed once read.
        Cursor cursor = ((CursorLoader) client.loadContainer(container)).loadInBackground();
        while (cursor.moveToNext()) {
            // Keys are names, so if two rows share a name only the last one is kept.
            rows.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("resourceURI")));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void loadsRootCreatesFolderSyncsAndUploadsByUri() throws Exception {
        assertNotNull(communicator.downloadUserInfosAndSystemFolders());
        // Loading user infos and system folders fills the provider, which is how the TRASH row
        // with its alias key appears under the root.
        assertEquals("resourceAlias/TRASH", children(ROOT).get("TRASH"));

        client.requestCreateContainer(ROOT, "Docs");
        // Creating a container is asynchronous and reports only through OperationFinishedEvent, so
        // the test waits on the latch before reading rows.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        String docs = children(ROOT).get("Docs");
        // Folders the user creates get keys starting with resource/, unlike the alias keys of
        // system folders.
        assertTrue(docs, docs.startsWith("resource/"));

        ResponseInfo synced = client.performResourceSync(ROOT, docs);
        assertEquals("Docs", synced.info.name);
        assertTrue(synced.info.isContainer());

        String source = "/appconfig/upload-source-" + System.nanoTime();
        StandInServer.request("PUT", source, "application/json", "{\"note\":\"uploaded by uri\"}");
        // The upload takes its content from a file put on the server above, so the data travels by
        // URI rather than from the device.
        client.performUploadByUri(ROOT, Uri.parse(StandInServer.BASE + source), "note.json");
        // Listing the root again stores the new file's row, which children then finds by the name
        // note.json.
        communicator.performOperation(new ListOperation(ROOT, communicator.getInternalUserId()));
        assertTrue(children(ROOT).containsKey("note.json"));
    }

    @Test
    public void aTakenFolderNameIsPostedAsFailure() throws Exception {
        communicator.downloadUserInfosAndSystemFolders();
        // TRASH already exists under the root, so the create is expected to post an unsuccessful
        // event.
        client.requestCreateContainer(ROOT, "TRASH");
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertFalse(event.wasSuccessful());
    }

    @Test
    public void notModifiedKeepsRowsAndNotFoundDeletesOne() throws Exception {
        communicator.downloadUserInfosAndSystemFolders();
        client.requestCreateContainer(ROOT, "Old");
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        ListOperation list = new ListOperation(ROOT, communicator.getInternalUserId());
        communicator.performOperation(list);
        Map<String, String> before = children(ROOT);

        // The second listing sends the ETag from the first; the 304 reply must leave the
        // provider's rows equal to the map taken before it.
        ListOperation again = new ListOperation(ROOT, list.getHeaderETag(), communicator.getInternalUserId());
        communicator.performOperation(again);
        assertEquals(304, again.getRequestStatusLine().getStatusCode());
        assertEquals(before, children(ROOT));

        String old = before.get("Old");
        // The folder is deleted directly on the server, outside the client, using the restfs path
        // with BASE stripped and the API key header.
        StandInServer.request("DELETE", communicator.getRestFSBaseURI().substring(StandInServer.BASE.length()) + old, null, null,
                "X-UI-API-KEY", context.getString(R.string.restfs_api_key));
        // Syncing a resource the server no longer has gives null, and its row is removed, so the
        // root holds one row fewer than before.
        assertNull(client.performResourceSync(ROOT, old));
        assertEquals(before.size() - 1, children(ROOT).size());
    }

    @Test
    public void aFileChangedByAnotherClientIsNoLongerMarkedSynced() throws Exception {
        communicator.downloadUserInfosAndSystemFolders();
        String source = "/appconfig/upload-source-" + System.nanoTime();
        StandInServer.request("PUT", source, "application/json", "{\"v\":1}");
        client.performUploadByUri(ROOT, Uri.parse(StandInServer.BASE + source), "kept.json");
        communicator.performOperation(new ListOperation(ROOT, communicator.getInternalUserId()));
        String kept = children(ROOT).get("kept.json");
        client.performResourceSync(ROOT, kept);
        // The resource is marked synced with the etag value "synced", so the later listing has a
        // mark it can clear.
        ResourceHelper.markResourceSyncedInDB(context.getContentResolver(), kept, "synced", communicator.getInternalUserId());

        StandInServer.request("PUT", source, "application/json", "{\"v\":2}");
        // The same resource key is uploaded again from outside the client with the changed source,
        // so its content now differs from the marked version.
        StandInServer.request("POST", communicator.getRestFSBaseURI().substring(StandInServer.BASE.length()) + "upload?resource="
                + URLEncoder.encode(kept, StandardCharsets.UTF_8), "application/json", "{\"uri\":\"" + StandInServer.BASE + source + "\"}");
        communicator.performOperation(new ListOperation(ROOT, communicator.getInternalUserId()));
        Cursor row = ResourceHelper.queryResource(context.getContentResolver(), kept, communicator.getInternalUserId());
        assertTrue(row.moveToFirst());
        // After the new listing, the synced etag of the changed file is null, meaning it no longer
        // counts as synced.
        assertNull(row.getString(row.getColumnIndex("synced_etag")));
        row.close();
    }
}
