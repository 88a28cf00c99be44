/*
 * Connects a beacon configuration synchronization client to the NAO service. The constructor wraps
 * the given context, builds a sensors relay that posts through a main-looper handler, creates a
 * GATT manager and starts the service class it is given. start and stop queue registration and
 * unregistration with the service's beacon synchro manager on one background thread. GATT actions
 * arriving through onActionToExecute are forwarded to the GATT manager, whose listener is supplied
 * through setGattListener.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telmeno.helpers.ContextHelper;
import com.telmeno.naosdk.api.INAOBeaconConfigSynchroClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.gatt.GattAction;
import com.telmeno.naosdk.gatt.GattManager;
import com.telmeno.naosdk.gatt.INAOGattListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NAOBeaconConfSynchroProvider extends INAOBeaconConfigSynchroClient implements INAOServiceProvider {

    private BeaconSensorsRelay sensorsRelay;
    private GattManager gattManager;
    private ContextWrapper contextWrapper;
    private Handler handler;
    /**
     * Single-thread executor: tasks run one at a time in submission order, so registration and
     * unregistration never overlap and follow the order in which start and stop were called.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public NAOBeaconConfSynchroProvider(Context ctx,
                                        Class<?> serviceToBind,
                                        @NonNull NAOSensorsListener sensorsRelayListener) {
        super();
        contextWrapper = new ContextWrapper(ctx);
        // Handler tied to the application's main looper; it is handed to the sensors relay so the
        // relay can post through the UI thread.
        handler = new Handler(contextWrapper.getApplicationContext().getMainLooper());
        sensorsRelay = new BeaconSensorsRelay(handler, sensorsRelayListener, contextWrapper);
        gattManager = new GattManager(contextWrapper);
        //Start Service
        NaoServiceManager.startService(ctx, serviceToBind);
    }

    @Override
    public boolean start() {
        // The work runs off the caller's thread, so start returns true at once, before
        // registration is tried; a failure is reported only through onError.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Registration needs the NAO context; when ensureNaoContext returns false, the
                // client is not registered and GENERIC_ERROR goes to onError instead.
                if (ContextHelper.ensureNaoContext()) {
                    NAOBeaconConfSynchroProvider.this.registerSynchroClient();
                } else {
                    onError(NAOERRORCODE.GENERIC_ERROR, "Can't instantiate NaoContext");
                }
            }
        });

        return true;
    }

    private void registerSynchroClient() {
        // Registers this object together with the sensors relay, reaching the synchro manager
        // through the service started in the constructor.
        NaoServiceManager.getService().getNaoContext().beaconSynchroManager.registerBeaconConfSynchroClient(this, sensorsRelay);

    }

    @Override
    public void stop() {
        // Unregistration goes through the executor too, so it runs after a queued registration.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NaoServiceManager.getService().getNaoContext().beaconSynchroManager.unregisterBeaconConfSynchroClient(NAOBeaconConfSynchroProvider.this);
            }
        });
    }

    @Override
    public String getApiKey() {
        return null;
    }

    @Override
    public void notifyError(NAOERRORCODE errorCode, String errorMessage) {

    }

    @Override
    public Handler getMainHandler() {
        return null;
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application context of the context given to the constructor, not that
        // context itself.
        return contextWrapper.getApplicationContext();
    }

    @Override
    public void onError(NAOERRORCODE errorCode, String errorMessage) {

    }

    @Override
    public TPOWERMODE getPowerMode() {
        // Fixed value: LOW is reported regardless of any setPowerMode call.
        return TPOWERMODE.LOW;
    }

    @Override
    public void setPowerMode(TPOWERMODE powerMode) {

    }

    @Override
    public void synchronizeData(NAOSyncListener syncListener) {
        Log.e(this.getClass().getSimpleName(), "No synchro data implemented");
    }

    @Override
    public void onActionToExecute(GattAction action){
        Log.d(this.getClass().getSimpleName(), "onActionToExecute: " + action.toString());
        // Each action type maps to one GattManager call: READ and WRITE address a characteristic
        // by device id, service UUID and characteristic UUID, with WRITE also passing the value,
        // while CONNECT and DISCONNECT need only the device id. Any other type does nothing.
        switch (action.getType()){
            case READ:
                gattManager.readAttribute(action.getDeviceId(), action.getServiceUUID(), action.getCharacteristicUUID());
                break;
            case WRITE:
                gattManager.writeAttribute(action.getDeviceId(), action.getServiceUUID(), action.getCharacteristicUUID(), action.getValue());
                break;
            case CONNECT:
                gattManager.connectDevice(action.getDeviceId());
                break;
            case DISCONNECT:
                gattManager.disconnectDevice(action.getDeviceId());
                break;
        }
    }

    @Override
    public void setGattListener(INAOGattListener naoGattListener){
        Log.d(this.getClass().getSimpleName(), "Gatt listener set from native.");
        // Hands the listener to the same GattManager that carries out actions from
        // onActionToExecute.
        gattManager.setNaoGattListener(naoGattListener);
    }

}
