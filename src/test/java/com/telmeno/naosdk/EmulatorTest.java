/*
 * Checks the replay mode selected by the API key "emulator", where location fixes and geofence
 * alerts are replayed instead of coming from sensors. The location test also checks that starting
 * an already started handle reports GENERIC_ERROR, and that stopping it reports the fix as
 * unavailable.
 */
package com.telmeno.naosdk;

import static org.junit.Assert.assertEquals;


import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingHandle;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * J12: with the API key "emulator", the handles replay nao.kml and alerts_emulator.json.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorTest extends NaoTestSupport {

    @Test
    public void locationHandleReplaysTheKmlInOrderThenFixUnavailableWhenStopped() {
        LocationHandleTest.Recorder recorder = new LocationHandleTest.Recorder();
        NAOLocationHandle handle = new NAOLocationHandle(app, AppService.class, "emulator", recorder, recorder);
        handle.start();
        waitFor("the three placemarks", () -> recorder.locations.size() >= 3);
        // Only the first three fixes are compared, because the replay may deliver more before the
        // check. Longitude is formatted before latitude, rounded to five decimals, so 2.3522
        // becomes "2.35220".
        List<String> points = recorder.locations.subList(0, 3).stream()
                .map(l -> String.format("%.5f,%.5f", l.getLongitude(), l.getLatitude())).collect(Collectors.toList());
        assertEquals(List.of("2.35220,48.85660", "2.35241,48.85672", "2.35263,48.85685"), points);
        assertEquals(TNAOFIXSTATUS.NAO_FIX_AVAILABLE, recorder.statuses.get(0));

        // A second start without a stop in between must produce the error awaited below.
        handle.start();
        waitFor("the error of the second start", () -> recorder.events.contains("error " + NAOERRORCODE.GENERIC_ERROR));

        handle.stop();
        waitFor("fix unavailable", () -> recorder.statuses.contains(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE));
    }

    @Test
    public void geofencingHandleReplaysTheAlertsInOrder() {
        SiteServicesTest.Recorder recorder = new SiteServicesTest.Recorder();
        new NAOGeofencingHandle(app, AppService.class, "emulator", recorder, recorder).start();
        // Alerts must arrive in replay order: the enter alert first, then the exit alert.
        waitFor("both alerts", () -> recorder.events.size() >= 2);
        assertEquals("alert Welcome to the hall ENTERGEOFENCERULE", recorder.events.get(0));
        assertEquals("alert Goodbye EXITGEOFENCERULE", recorder.events.get(1));
    }
}
