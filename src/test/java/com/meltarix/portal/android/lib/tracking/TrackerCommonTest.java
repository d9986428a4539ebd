/*
 * Runs TrackerCommon end to end against StandInServer. Two URIs are queued, a worker thread is
 * spawned to send them, and the test polls the server's /tracklog until the second one shows up
 * with a visitor cookie. The received helper scans that log for an entry whose uri equals a given
 * path and query.
 */
package com.meltarix.portal.android.lib.tracking;

import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerCommonTest {

    /** The sink's record of a URI path+query, or null. */
    private JsonNode received(String path) throws Exception {
        // Each call fetches and parses the whole log again, so repeated calls see requests logged
        // since the previous one.
        for (JsonNode hit : StandInServer.JSON.readTree(StandInServer.request("GET", "/tracklog", null, null))) {
            if (hit.path("uri").asText().equals(path)) {
                return hit;
            }
        }
        return null;
    }

    @Test
    public void queuedUrisReachTheSinkWithItsCookie() throws Exception {
        StandInServer.start();
        // A worker left by an earlier test of this JVM may sleep between batches: this test's URIs get a new one.
        TrackerCommon.clearWorkerThread();
        // System.nanoTime makes each query unique, so log entries from earlier runs against the
        // same server cannot match.
        String first = "/track/mail?page=inbox&n=" + System.nanoTime();
        String second = "/track/mail?page=compose&n=" + System.nanoTime();
        TrackerCommon.addToWorkQueue(URI.create(StandInServer.BASE + first));
        TrackerCommon.addToWorkQueue(URI.create(StandInServer.BASE + second));
        TrackerCommon.spawnWorkerThead(RuntimeEnvironment.getApplication());

        // Polls every 100 ms, at most 100 times (about 10 seconds), and stops as soon as the
        // second URI is in the log.
        for (int i = 0; i < 100 && received(second) == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(received(second) != null);
        // The logged cookie header must start with visitor=, so the worker sent a stored cookie
        // with the request.
        assertTrue(received(second).path("cookie").asText().startsWith("visitor="));
    }
}
