package com.telmeno.naosdk;

import com.telmeno.NaoTestSupport;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.stubs.EngineStandIn;
import com.telmeno.stubs.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;

/**
 * An app with a location handle whose SDK points at the site server.
 */
public abstract class SiteServerTestSupport extends NaoTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    final LocationHandleTest.Recorder recorder = new LocationHandleTest.Recorder();
    SiteServer server;
    NAOLocationHandle handle;
    EngineStandIn engine;

    @Before
    public void startServer() throws IOException {
        server = serveSite(folder.getRoot(), DataSyncTest.SITE);
        // The one recorder fills both listener parameters of the handle.
        handle = new NAOLocationHandle(app, AppService.class, "key", recorder, recorder);
        engine = engine();
        NAOServicesConfig.setRootURL(server.url());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Syncs through the handle and gives the result the listener heard. */
    String sync() {
        DataSyncTest.SyncRecorder sync = new DataSyncTest.SyncRecorder();
        handle.synchronizeData(sync);
        waitFor("the sync result", () -> !sync.results.isEmpty());
        // Only the first result is returned, so a second result from the same sync is not checked
        // here.
        return sync.results.get(0);
    }
}
