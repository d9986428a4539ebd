/*
 * Robolectric test for AppConfigUpdateLibTools. It publishes a German and a default config under a
 * path unique to the run, then checks which one a listener receives: the language config when its
 * URL exists, the default config when it does not. check passes the queue's add method as the
 * listener and waits up to ten seconds for one config.
 */
package com.meltarix.portal.android.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigUpdateLibToolsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * poll on the blocking queue waits for the callback on whichever thread it arrives.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    private JSONObject check(String languageUrl, String defaultUrl) throws InterruptedException {
        new AppConfigUpdateLibTools(context, languageUrl, defaultUrl).checkForUpdatesNow(received::add);
        // poll returns null on timeout, which the next line turns into a failed assertion with a
        // message.
        JSONObject config = received.poll(10, TimeUnit.SECONDS);
        assertTrue("no config received", config != null);
        return config;
    }

    @Test
    public void listenersGetTheConfigAndTheDefaultUrlStandsIn() throws Exception {
        // nanoTime keeps each run's config files apart from those of earlier runs.
        String base = "/appconfig/" + System.nanoTime();
        StandInServer.request("PUT", base + "_de.json", "application/json", "{\"config\":{\"magazine.enabled\":true}}");
        StandInServer.request("PUT", base + ".json", "application/json", "{\"config\":{\"magazine.enabled\":false}}");

        // The flag is read at the top level of the received object although the file nests it
        // under config, so listeners get the inner config object. The _de file exists, so its true
        // value wins.
        assertTrue(check(StandInServer.BASE + base + "_de.json", StandInServer.BASE + base + ".json").getBoolean("magazine.enabled"));
        // No _fr file was ever put, so the default file's false value is delivered.
        assertEquals(false, check(StandInServer.BASE + base + "_fr.json", StandInServer.BASE + base + ".json").getBoolean("magazine.enabled"));
    }
}
