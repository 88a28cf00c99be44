/*
 * Base for the service providers. It binds an API key, an external error listener and a sensor
 * listener to the Android context, starts the backing service, and builds the concrete internal
 * client through createServiceClient. start copies the bundled licence and site data into the
 * app's local directory, then either runs an emulator replay or starts the subclass services and
 * reapplies the power mode. stop ends the replay if one was created, and otherwise stops the
 * subclass services. The key "emulator", in any letter case, moves start, stop and synchronization
 * onto the replay path with no server request.
 */
package com.telmeno.naosdk.api;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.telmeno.broker.SyncListenerAdapter;
import com.telmeno.helpers.AssetCopier;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoFilePaths;
import com.telmeno.models.LocationPacket;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOErrorListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;
import com.telmeno.naosdk.managers.SensorRequestAdapter;
import com.telmeno.replay.ReplayBase;

import java.io.File;
import java.util.ArrayList;

/**
 * Provider parameterized by an external NaoErrorListener of subclass Listener, and a internal
 * Service client of class ServiceClient
 *
 * @param <ExternalListener>
 * @param <InternalServiceClient>
 */

public abstract class INAOServiceProvider<ExternalListener extends NAOErrorListener, InternalServiceClient>
{
    protected final SensorRequestAdapter myISensorRequestListener;
    protected InternalServiceClient serviceClient;
    protected final NaoFilePaths mPathHelper;
    protected final String myApiKey;

    protected final ExternalListener myExternalListener;

    protected final ContextWrapper myContext;

    /**
     * Stored so start can reapply it after services start; HIGH until setPowerMode is called.
     */
    protected TPOWERMODE powerMode = TPOWERMODE.HIGH;

    /**
     * Created on the first setExternalLocation call and then updated in place.
     */
    protected Location externalLocation;

    /**
     * Bound to the application's main looper; postToMainThread queues work on it.
     */
    final Handler mainHandler;

    /**
     * Created lazily by start for the emulator key; once non-null it also selects the replay
     * branch in stop.
     */
    private ReplayBase emulatorHelper;

    /**
     * Order matters: the main-thread handler exists before the sensor adapter that receives it,
     * and the service is started before createServiceClient. That call runs before the subclass
     * constructor body, so an override cannot rely on the subclass's own field initializers.
     */
    public INAOServiceProvider(Context context, Class<?> serviceClass, @NonNull String apiKey,
                               @NonNull ExternalListener externalListener, @NonNull NAOSensorsListener
                                       externalSensorListener)
    {
        this.myApiKey = apiKey;
        myExternalListener = externalListener;

        myContext = new ContextWrapper(context);
        mainHandler = new Handler(myContext.getApplicationContext().getMainLooper());

        myISensorRequestListener = new SensorRequestAdapter(mainHandler, externalSensorListener,
                myContext);

        mPathHelper = new NaoFilePaths(context);
        NaoServiceManager.startService(context, serviceClass);
        // Only a warning; with the emulator key the service is still started and the client still
        // created here.
        if (apiKey.equalsIgnoreCase("emulator"))
            Log.alwaysWarn(this.getClass().getName(), "Using EMULATOR_KEY");
	    serviceClient = createServiceClient();
    }

    /**
     * Helper to get the Context instance passed as a parameter to instantiate the INAO service Provider.
     *
     * @return the application context
     */
    public Context getApplicationContext()
    {
        return myContext.getApplicationContext();
    }

    protected INAOServiceManager getServiceManager()
    {
        // Resolved through NaoServiceManager on every call rather than cached in a field.
        return NaoServiceManager.getService().getNaoContext().serviceManager;
    }

    /**
     * Called by the base constructor to create the internal service client.
     *
     * @return an instance of ServiceClient
     */
    protected abstract InternalServiceClient createServiceClient();

    /**
     * The default returns null, which makes start return false for the emulator key; providers
     * that support replay override it.
     */
    protected ReplayBase createEmulatorHelper()
    {
        return null;
    }
    void copyAssetsIfNeeded() {
        AssetCopier assetCopier = new AssetCopier(myContext);

        File licenceFile = new File(getServiceManager().getRootDir() + File.separator +
                "app.json");
        File oldDeviceFile = new File(getServiceManager().getRootDir() + File.separator +
                "ltedb.json");

        // Only go on when one of the bundled app.json / ltedb.json assets was copied
        if (assetCopier.copyAssetFile(licenceFile.getName(), licenceFile.getParent())
                || assetCopier.copyAssetFile(oldDeviceFile.getName(), oldDeviceFile.getParent())) {
            String pdbRootDirPath = getServiceManager().getAppLocalDir(myApiKey);

            String oldAppFilePath = getServiceManager().getAppFilePath(myApiKey);

            // The app.json copy in the root directory must exist at this point, because overwrite
            // compares the app file already in place with it. Example: if the bundled licence
            // differs, overwrite is true and the bundled pdbs directory replaces existing files;
            // otherwise existing files are left alone.
            boolean overwrite = INAOServiceManager.needsToCopyAssets(
                    oldAppFilePath,
                    licenceFile.getAbsolutePath());

            assetCopier.copyAssetDirectory("pdbs", pdbRootDirPath, overwrite);

            File oldAppFile = new File(oldAppFilePath);
            // The app file is rewritten when the bundled one differs or when none exists yet.
            if (overwrite || !oldAppFile.exists())
                assetCopier.copyAssetFile(oldAppFile.getName(), pdbRootDirPath);

            // ltedb.json is never overwritten here, only supplied when it is missing.
            if (!(new File(pdbRootDirPath + File.separator + "ltedb.json")).exists())
                assetCopier.copyAssetFile("ltedb.json", pdbRootDirPath);

            // Removes the temporary root copies; any exception is ignored so start can go on.
            try {
                licenceFile.delete();
                oldDeviceFile.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * starts services specific to InaoServiceProvider sub classes.
     *
     * @return the result of any attempt to start services specific to the service provider.
     */
    protected abstract boolean startServices();

    /**
     * stops services specific to InaoServiceProvider sub classes.
     */
    protected abstract void stopServices();

    /**
     * Restarts the concrete service; the base implementation does nothing and reports success.
     */
    public boolean restartService()
    {
        return true;
    }

    protected void postToMainThread(Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    public boolean start()
    {
        // Runs on every start, on both the emulator and normal paths, before any service is
        // touched.
        copyAssetsIfNeeded();

        if (myApiKey.equalsIgnoreCase("emulator")) {
            // The replay helper is created and its data file copied only once; later starts reuse
            // it.
            if (emulatorHelper == null) {
                emulatorHelper = createEmulatorHelper();
                if (emulatorHelper == null)
                    return false;
                AssetCopier assetCopier = new AssetCopier(myContext);
                assetCopier.copyAssetFile(emulatorHelper.getFileName(), mPathHelper.getDirectoryWithSeparator());
            }
            emulatorHelper.start();
            return true;
        } else {
            boolean result = startServices();
            // Reapplies the stored mode to the freshly started services even when startServices
            // reported failure; the value returned is still the result of startServices.
            setPowerMode(powerMode);
            return result;
        }
    }

    public final void stop()
    {
        // Once a replay helper exists, stop only stops the replay and never calls stopServices.
        if (emulatorHelper != null) {
            emulatorHelper.stop();
        } else {
            stopServices();
        }
    }

    public void synchronizeData(NAOSyncListener syncListener)
    {
        SyncListenerAdapter mySyncListener = new SyncListenerAdapter(myContext, myApiKey,
                syncListener);
        // For the emulator key no sync request is made and success is reported at once through the
        // adapter; the two overloads below follow the same pattern.
        if (!myApiKey.equalsIgnoreCase("emulator")) {
            getServiceManager().synchronizeData(myApiKey, mySyncListener);
        } else {
            mySyncListener.onSyncSuccess();
            Log.alwaysWarn(this.getClass().getName(), "onSynchronizationSuccess...");
        }
    }

    public void synchronizeData(NAOSyncListener syncListener,
                                ArrayList<String> excludedSitesList)
    {
        SyncListenerAdapter mySyncListener = new SyncListenerAdapter(myContext, myApiKey,
                syncListener);
        if (!myApiKey.equalsIgnoreCase("emulator")) {
            getServiceManager().synchronizeDataForSites(myApiKey, mySyncListener,
                    excludedSitesList);
        } else {
            mySyncListener.onSyncSuccess();
            Log.alwaysWarn(this.getClass().getName(), "onSynchronizationSuccess...");
        }
    }

    public void synchronizeData(NAOSyncListener syncListener, Boolean multiSitesFlag)
    {
        SyncListenerAdapter mySyncListener = new SyncListenerAdapter(myContext, myApiKey,
                syncListener);
        if (!myApiKey.equalsIgnoreCase("emulator")) {
            getServiceManager().synchronizeMultiSitesData(myApiKey, mySyncListener, multiSitesFlag);
        } else {
            mySyncListener.onSyncSuccess();
            Log.alwaysWarn(this.getClass().getName(), "onSynchronizationSuccess...");
        }
    }

    public TPOWERMODE getPowerMode()
    {
        return powerMode;
    }

    /**
     * Sets the NAO SDK power mode and applies it.
     *
     * @param newPowerMode the NAO sdk power mode to be set.
     */
    public void setPowerMode(@NonNull TPOWERMODE newPowerMode)
    {
        // The field is set before applyPowerMode runs, so getPowerMode already returns the new
        // value and a later start reapplies it.
        powerMode = newPowerMode;
        applyPowerMode(powerMode);
        Log.restricted(getClass().getName(), "Set Power Mode to " + powerMode.name());
    }

    protected abstract void applyPowerMode(TPOWERMODE newPowerMode);

    public void setExternalLocation(@NonNull Location location)
    {
        Log.restricted(getClass().getName(), "setExternalLocation");
        // Changes the caller's own Location, setting its provider before any copy is made.
        location.setProvider(LocationPacket.MOVING_SITE_TYPE);

        // The first call makes a private copy; later calls update that same object, so its monitor
        // stays the lock every call takes.
        if (externalLocation == null) {
            externalLocation =
                    new Location(location);
        }
        synchronized (externalLocation) {
            externalLocation.set(location);

            // Pushed only while the service manager reports clients for the empty key; otherwise
            // the fix is just stored.
            if (getServiceManager().hasServiceClients("")) {
                pushExternalLocation(externalLocation);
            }

        }
    }

    protected abstract void pushExternalLocation(Location externalLocation);


    public String getApiKey() {
        return myApiKey;
    }

     public void notifyError(NAOERRORCODE error, String details)
     {
         // Runs on the calling thread rather than being posted to mainHandler.
         if (null != myExternalListener)
         {
             myExternalListener.onError(error, details);
         }
     }
}
