/*
 * Gives the app an entry point for running NAO service commands off the calling thread. The
 * constructor asks for the service to start. Each public command is then queued on one background
 * thread, where it blocks until AppStateUtils reports the service ready and then calls into the
 * service's NaoContext. If the wait fails, the task reports a generic error through the logger
 * given to the constructor. Tasks run one after another in the order they were called, and
 * releaseInternalClient must be the last call.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.helpers.AppStateUtils;
import com.telmeno.models.BleAdvertisementBatch;
import com.telmeno.naosdk.api.INAOInternalClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalClient extends INAOInternalClient {

    private ContextWrapper contextWrapper;
    private LoggerNaoLocationListener logger;
    /**
     * One worker thread makes the queued commands run strictly in call order, so a registerLogger
     * queued before startLogging completes first. The waits for the service block this thread, not
     * the caller.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler;

    public InternalClient(Context context, Class<?> serviceClass, LoggerNaoLocationListener loggerListener, Handler handler) {
        this.handler = handler;
        logger = loggerListener;
        contextWrapper = new ContextWrapper(context);
        // Asks for the service to start before any task is queued, so the tasks below have a
        // service to wait for.
        NaoServiceManager.startService(context, serviceClass);
    }

    public void startNaoContext() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    // Starts the service manager only when it has no clients yet, so calling this
                    // again while clients are attached does not restart it.
                    if ((NaoServiceManager.getService().getNaoContext().serviceManager.hasServiceClients() == false)) {
                        NaoServiceManager.getService().getNaoContext().serviceManager.start();
                    }
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR,"Can't instantiate NaoContext");
                }
            }
        });
    }

    public void setSensorsEnabled(final boolean wifi, final boolean ble, final boolean mems, final boolean locos) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    NaoServiceManager.getService().getNaoContext().getSensorsManager().setSensorsEnabled(wifi, ble, mems, locos);
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });

    }

    public void injectUserLocation(final long time, final double y, final double x, final double z, final int floor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    // The fix is built with x before y, the reverse of the parameter order, with
                    // two fixed zero fields and a true flag.
                    NaoServiceManager.getService().getNaoContext().serviceManager.onNewUserLoc(new LocationFix(time, x, y, z, 0, 0, true), floor);
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void startLogging(final String dir, final int setMemsRecording) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    // Any nonzero value turns MEMS recording on, and 0 turns it off. The flag is
                    // set before logging starts so the new session uses it.
                    NaoServiceManager.getService().getNaoContext().serviceManager.setMemsRecording((setMemsRecording == 0) ? false : true);
                    NaoServiceManager.getService().getNaoContext().serviceManager.startLoggingMeasurements(dir, false);
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    public void stopLogging() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    NaoServiceManager.getService().getNaoContext().serviceManager.stopLoggingMeasurements();
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }

    /**
     * Forwards a BLE advertisement batch from native code to the logger.
     *
     * @param rawAdvertisementList raw advertisement bytes
     */
    @Override
    public  void onBleListTranslated(byte[] rawAdvertisementList) {
        // Wraps the raw bytes in a batch and hands it to the logger passed to the constructor, not
        // to one passed to registerLogger.
        BleAdvertisementBatch bleAdvertisements= new BleAdvertisementBatch(rawAdvertisementList);
        logger.onNewNativeBleListArray(bleAdvertisements);
    }

    @Override
    public void onError(NAOERRORCODE errorCode, String errorMessage) {
        // Errors from failed service waits reach here on the executor thread, so the logger must
        // accept calls from that thread.
        logger.onError(errorCode, errorMessage);
    }

    /**
     * The two flags act independently. setSensorSink registers this client as the internal client
     * under dirPrefix, and listenLocationAndStatus attaches the given listener to the NaoContext.
     */
    public void registerLogger(final LoggerNaoLocationListener loggerNaoLocationListener, final String dirPrefix, final boolean listenLocationAndStatus, final boolean setSensorSink) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    if (setSensorSink) {
                        registerInternal(dirPrefix);
                    }
                    if (listenLocationAndStatus) {
                        NaoServiceManager.getService().getNaoContext().registerLoggerListener(loggerNaoLocationListener);

                    }
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
    }
    /**
     * After this returns, the executor is shut down, so any later command that queues work is
     * rejected with a RejectedExecutionException.
     */
    public void releaseInternalClient() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (AppStateUtils.waitForNaoService()) {
                    unregisterInternal();
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });
        // The queued release still runs; the thread then ends.
        executor.shutdown();
    }


    private void registerInternal(String dirPrefix) {
        NaoServiceManager.getService().getNaoContext().serviceManager.registerInternalClient(dirPrefix,this, null);
    }

    private void unregisterInternal() {
        NaoServiceManager.getService().getNaoContext().serviceManager.unregisterInternalClient(this);

    }

}
