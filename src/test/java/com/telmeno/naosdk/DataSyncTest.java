/*
 * Exercises site data synchronization against a local HTTP server inherited from
 * SiteServerTestSupport, which also supplies the location handle, the engine object and the sync()
 * helper used here. Each test runs a sync through the handle and then checks what landed: the site
 * file under the engine's rootDir, the reported database version, the request the server saw and,
 * where relevant, the OS geofence stored in preferences. SyncRecorder turns each listener callback
 * into a string, so outcomes are compared as text such as "success on main" or "failure
 * GENERIC_ERROR". The failure test changes server and network state in sequence, so each later
 * step builds on the earlier ones.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J3: data sync through any handle, the engine's HTTP file transfer, the root URL.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends SiteServerTestSupport {

    /**
     * Site document the server serves, which the tests compare byte for byte after a sync: version
     * "7", site code "hq", a site circle of radius 100, one geofence named hall with the alert
     * "Welcome", and one beacon named door. Other test classes reuse it through this public
     * constant.
     */
    public static final String SITE = "{\"version\":\"7\",\"site\":\"hq\",\"lat\":48.8566,\"lon\":2.3522,\"radius\":100,"
            + "\"geofences\":[{\"id\":1,\"name\":\"hall\",\"lat\":48.8566,\"lon\":2.3522,\"radius\":20,\"alert\":\"Welcome\"}],"
            + "\"beacons\":[{\"uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"name\":\"door\"}]}";

    /** Records the sync results and whether they came on the main thread. */
    public static class SyncRecorder implements NAOSyncListener {
        /**
         * Callbacks append from their own threads while the test thread polls, and the
         * copy-on-write list lets both sides iterate without ConcurrentModificationException.
         */
        public final List<String> results = new CopyOnWriteArrayList<>();

        @Override
        public void onSynchronizationSuccess() {
            // Looper.myLooper() is null on a thread without a looper, so any callback delivered
            // off the main thread records plain "success" and fails the "success on main" checks.
            results.add("success" + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
        }

        @Override
        public void onSynchronizationFailure(NAOERRORCODE errorCode, String message) {
            // The message is dropped, so tests compare only the error code.
            results.add("failure " + errorCode);
        }
    }

    @Test
    public void syncLandsTheSiteFileAndIsHeardOnTheMainThread() throws IOException {
        assertEquals("success on main", sync());
        File synced = new File(engine.rootDir, "key/site.json");
        assertEquals(SITE, new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8));
        assertEquals("7", handle.getDatabaseVersions());
        // The server is asked for the same relative path, key/site.json, that the file is stored
        // at under rootDir.
        assertTrue(server.requests.contains("GET /key/site.json"));
        // The engine registers the site circle as an OS geofence after the sync.
        waitFor("the OS geofence", () -> PrefHelper.get(app, "geofences_provider", "").equals("hq"));
    }

    @Test
    public void unmodifiedSiteFileIsKept() throws IOException {
        assertEquals("success on main", sync());
        File synced = new File(engine.rootDir, "key/site.json");
        // The server's copy changes but stays older than the local one: the server answers 304.
        Files.write(server.file("key/site.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // Back-dated by 60,000 ms, the server copy is one minute older than the local file even
        // though its content is now "{}". The local file still holding SITE afterwards shows that
        // it was not overwritten.
        server.file("key/site.json").setLastModified(synced.lastModified() - 60_000);
        assertEquals("success on main", sync());
        assertEquals(SITE, new String(Files.readAllBytes(synced.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void listAndMultiSiteFormsSync() {
        SyncRecorder list = new SyncRecorder();
        // List form of the call, naming the site code "hq".
        handle.synchronizeData(list, new ArrayList<>(Arrays.asList("hq")));
        SyncRecorder multi = new SyncRecorder();
        // Boolean form of the call, the multi-site variant.
        handle.synchronizeData(multi, Boolean.TRUE);
        // Both syncs are started before either result is awaited, so they may overlap, and each
        // recorder must end with exactly one result.
        waitFor("both results", () -> list.results.size() == 1 && multi.results.size() == 1);
        assertEquals("success on main", list.results.get(0));
        assertEquals("success on main", multi.results.get(0));
    }

    @Test
    public void missingFileDownServerAndOfflineFail() {
        // Three causes follow each other: a missing file, a closed server, then no active network.
        // Each must surface as GENERIC_ERROR. The steps accumulate, so the offline case runs with
        // the server already closed.
        server.file("key/site.json").delete();
        assertEquals("failure GENERIC_ERROR", sync());

        server.close();
        assertEquals("failure GENERIC_ERROR", sync());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline to anything that asks
        // ConnectivityManager.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("failure GENERIC_ERROR", sync());
    }
}
