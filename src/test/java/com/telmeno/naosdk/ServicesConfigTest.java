/*
 * Drives NAOServicesConfig against the local site server from SiteServerTestSupport. It covers
 * reading and uploading the SDK log, routing requests through a proxy, logging measurements
 * between start and stop and uploading them on sync, and passing an identifier and a sensor bypass
 * to the engine. Results are checked against the server's stored files and requests, the engine's
 * state and Robolectric's location shadow.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.external.NAOServicesConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

/**
 * J9: the services configuration (root URL, proxy, identifier, logs, measurement logging).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesConfigTest extends SiteServerTestSupport {

    @Test
    public void logWrittenThroughTheSdkIsReadAndUploadedWithItsCallback() throws Exception {
        assertEquals("success on main", sync());
        Log.writeToLog("ServicesConfigTest", "hello engine");
        // The log text read back holds each entry as "tag : message".
        assertTrue(NAOServicesConfig.getNAOLog(app).contains("ServicesConfigTest : hello engine"));

        List<String> results = new CopyOnWriteArrayList<>();
        NAOServicesConfig.uploadNAOLogInfo(app, "support request", "extra", new ICallback() {
            @Override
            public void onSuccess(String success) {
                results.add("success");
            }

            @Override
            public void onFailure(String error) {
                results.add("failure " + error);
            }
        });
        // The upload reports through the callback, which may run on another thread, hence the
        // polling.
        waitFor("the upload callback", () -> !results.isEmpty());
        assertEquals("success", results.get(0));
        // The upload lands on the server as key/logs/logs.zip, which must contain an entry named
        // naoServices.naolog.
        try (ZipFile zip = new ZipFile(server.file("key/logs/logs.zip"))) {
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().equals("naoServices.naolog")));
        }
    }

    @Test
    public void proxySettingCarriesTheRequests() {
        // The proxy points at the local server's port with empty credentials. The root URL uses
        // the reserved .invalid domain, which never resolves, so the sync succeeds only if the
        // request goes through the proxy.
        NAOServicesConfig.setProxy("localhost", server.port(), "", "");
        NAOServicesConfig.setRootURL("http://nao.invalid/");
        assertEquals("http://nao.invalid/", NAOServicesConfig.getRootURL());
        assertEquals("success on main", sync());
        assertTrue(server.requests.contains("GET /key/site.json"));
    }

    @Test
    public void measurementLogHoldsTheFramesBetweenStartAndStopAndIsSentOnSync() throws Exception {
        handle.start();
        waitFor("the location client", () -> !engine.locationClients.isEmpty());
        // Logging starts after the location client exists, so the next fix is logged.
        NAOServicesConfig.startLoggingMeasurements();
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522));
        waitFor("the location", () -> !recorder.locations.isEmpty());
        // Logging stops before the second fix, so the log must hold exactly one LOCOS line.
        NAOServicesConfig.stopLoggingMeasurements();
        simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.9, 2.4));
        waitFor("the second location", () -> recorder.locations.size() == 2);

        String name = engine.getMeasureLogger().getLogFileName();
        File log = new File(engine.rootDir, name);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("LOCOS;"));

        assertEquals("success on main", sync());
        // Sync uploads the log unchanged to key/measures/ under its own file name, then removes
        // the local file.
        assertEquals(lines, Files.readAllLines(server.file("key/measures/" + name).toPath()));
        assertFalse(log.exists());
    }

    @Test
    public void identifierAndSensorBypassReachTheEngine() throws Exception {
        assertTrue(NAOServicesConfig.setIdentifier(app, "user-42", true));
        assertEquals("user-42", engine.getInstanceID());
        // A second call with false returns false. The assertions do not check whether the instance
        // id changed.
        assertFalse(NAOServicesConfig.setIdentifier(app, "user-43", false));

        handle.start();
        waitFor("the location client", () -> !engine.locationClients.isEmpty());
        // Bypassing "LOCOS", the same name that starts the location frames in the log, must end
        // the GPS location requests.
        NAOServicesConfig.setSensorBypass("LOCOS", true);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        waitFor("the location sensor to stop", () -> shadowOf(manager)
                .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
