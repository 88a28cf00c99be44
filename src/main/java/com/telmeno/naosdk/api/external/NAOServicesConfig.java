/*
 * Gives static access for configuring and querying the NAO engine without holding a service
 * handle. Most methods look up the process-wide context through NaoServiceManager, then act on it,
 * fall back to a static default, or throw through getNaoContextOrThrow when it is absent.
 * setIdentifier and the callback form of uploadNAOLogInfo instead start the service from the class
 * name stored in preferences. They then hand the work to a new thread, which waits for the service
 * and queues it on the shared single-thread executor. Wake-up registration, log reading and
 * Location conversion work from preferences, the log file and the last fix.
 */
package com.telmeno.naosdk.api.external;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.telmeno.helpers.FileUtils;
import com.telmeno.helpers.Log;
import com.telmeno.helpers.NaoFilePaths;
import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.controllers.GpsGeofencingManager;
import com.telmeno.naosdk.controllers.WakeUpScanController;
import com.telmeno.naosdk.managers.NaoContext;
import com.telmeno.naosdk.managers.NaoServiceManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NAOServicesConfig {

	/**
	 * Size cap in bytes for getNAOLog; a longer log file yields only its last this-many bytes.
	 */
	private static final long CONST_MAX_LOG_FILE_SIZE = 64000;

	/**
	 * One worker thread shared by IdentifierTask and LogUploadTask, so queued identifier and
	 * upload work runs one job at a time, in submission order.
	 */
	static ExecutorService executor = Executors.newSingleThreadExecutor();

	public static final String[] BASIC_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
	};

	//#region NaoContext config
	/**
	 * Override the standard location of the NAO servers.
	 * @param url the root URL of the NAO servers.
	 */
	public static void setRootURL(String url) {

		// The static value is written even when no context exists yet; if a context is live, it is
		// updated as well.
		NaoContext.rootUrl = url;

		if(NaoServiceManager.getService()!=null && NaoServiceManager.getService().getNaoContext()!=null)
			NaoServiceManager.getService().getNaoContext().setRootURL(url);
	}

	/**
	 * Sets the http proxy to use.
	 *
	 * @param host the http proxy host.
	 * @param port the http proxy port.
	 * @param username the http proxy login.
	 * @param password the http proxy password.
	 */
	public static void setProxy(String host, int port, String username, String password) {

		// Same pattern as setRootURL: the static config is always replaced, and a live context
		// also receives the new proxy.
		NaoContext.proxyConfig = new NaoContext.ProxyConfig(host, port, username, password);

		if(NaoServiceManager.getService()!=null && NaoServiceManager.getService().getNaoContext()!=null)
			NaoServiceManager.getService().getNaoContext().setProxy(host, port, username, password);
	}

	public static String getRootURL() {
		// Reads the live service manager's value when a context exists, otherwise the static
		// NaoContext value.
		if(NaoServiceManager.getService()!=null && NaoServiceManager.getService().getNaoContext()!=null)
			return NaoServiceManager.getService().getNaoContext().serviceManager.getRootURL();
		else
			return NaoContext.getRootURL();
	}

    //#region Power mode
    /**
     * Returns the implicitly enforced power mode.
     *
     * @return the current power mode, or {@link TPOWERMODE#LOW} when no NaoContext exists.
     */
	public static TPOWERMODE getPowerMode () {
        // Both the service and its context must exist; without either, LOW is reported rather than
        // an engine value.
        if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
            return NaoServiceManager.getService().getNaoContext().getPowerMode();
        } else {
            return TPOWERMODE.LOW;
        }
	}

    //#endregion

	/**
	 * Returns the version of the NAO engine, just as a string ID.
	 * @return the version string ID.
	 */
	public static String getSoftwareVersion() {
		return NaoContext.getSoftwareVersion();
	}

	public static void enableOnSiteWakeUp(@NonNull Context context, @NonNull String appKey, @NonNull Class<? extends NAOWakeUpNotifier> wakeUpNotifierClass, NAOWakeUpRegistrationListener naoWakeUpRegistrationListener) {
		// The stored class name is what isWakeUpNotifierRegistered checks.
		PrefHelper.put(context, "[logger]wake_up_notifier", wakeUpNotifierClass.getName());

		// Below API 26 (O), wake-up uses GPS geofences; from API 26 on, it uses
		// WakeUpScanController, and the listener goes to whichever is chosen.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
			GpsGeofencingManager gpsGeofencingManager = new GpsGeofencingManager(context);
			gpsGeofencingManager.setRegistrationListener(naoWakeUpRegistrationListener);
			gpsGeofencingManager.monitorGpsGeofences(appKey);
		} else {
			new WakeUpScanController(context).registerWakeUp(appKey, naoWakeUpRegistrationListener);
		}
	}


	/**
	 * Clears the stored notifier and the inside-area flag, then stops both mechanisms whatever the
	 * API level, so either path taken by enableOnSiteWakeUp is undone.
	 */
	public static void disableOnSiteWakeUp(@NonNull final Context context, @NonNull String appKey, NAOWakeUpRegistrationListener naoWakeUpRegistrationListener) {
		PrefHelper.put(context, "[logger]wake_up_notifier", null);
		PrefHelper.put(context, "inside_geofence_area", false);
		WakeUpScanController wakeUpScanController = new WakeUpScanController(context);
		wakeUpScanController.stopMonitoring();

		GpsGeofencingManager gpsGeofencingManager = new GpsGeofencingManager(context);
		gpsGeofencingManager.setRegistrationListener(naoWakeUpRegistrationListener);
		gpsGeofencingManager.clearGpsGeofences();
	}

	public static boolean isWakeUpNotifierRegistered(Context context) {
		// Becomes false once disableOnSiteWakeUp stores null under the same key.
		return PrefHelper.get(context, "[logger]wake_up_notifier", null) != null;
	}

	/**
	 * Returns true only when the ID is applied at once to a live context; every other path returns
	 * false, including the deferred one that may still apply it later.
	 */
	public static boolean setIdentifier(Context context, String userId, Boolean enableUserID) throws NAOException {

		if (userId==null || userId.isEmpty()){
			return false;
		}
		// Boolean.TRUE.equals treats a null flag as off without an unboxing exception.
		if(!Boolean.TRUE.equals(enableUserID)){
			return false;
		}
		if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {

			NaoContext naoContext = getNaoContextOrThrow();
			naoContext.serviceManager.setInstanceID(userId);
			return true;
		} else {
			// Deferred path: the service is started, and an IdentifierTask thread applies the ID
			// once the service is ready; if no service class was stored, the exception is printed
			// and nothing is applied.
			try {
				createNaoServiceManager(context);
				new Thread(new IdentifierTask(userId)).start();
			} catch (NAOException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Returns an empty string when the log file is missing or cannot be read.
	 */
	public static String getNAOLog(Context context) {
		NaoFilePaths naoFilePaths = new NaoFilePaths(context);
		String log = "";
		try {
			if (FileUtils.fileExists(naoFilePaths.getLogFilePath())) {
				long fileSize = new File(naoFilePaths.getLogFilePath()).length();
				// Example: a 100000-byte file exceeds 64000, so only its last 64000 bytes are read
				// through the negative offset; a file of exactly 64000 bytes is read whole.
				if(fileSize>CONST_MAX_LOG_FILE_SIZE){
					File file = new File(naoFilePaths.getLogFilePath());
					// read log file at seek position and return its content at most CONST_MAX_LOG_FILE_SIZE last bytes
					log = FileUtils.readFileContent(file,-Math.toIntExact(CONST_MAX_LOG_FILE_SIZE)," ");
				} else {
					log = FileUtils.readTextFile(naoFilePaths.getLogFilePath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.alwaysWarn(NAOServicesConfig.class.getSimpleName(), "error while reading naolog file. " + e.getMessage());
		} finally {
			// any other failure still yields what was read so far
			return log;
		}
	}
	
	public static void uploadNAOLogInfo(String extraInfos) throws NAOException {
		// A null value becomes empty; unlike the callback overload, this form never starts the
		// service and throws when no context exists.
		if(extraInfos==null) extraInfos = "";
		getNaoContextOrThrow().serviceManager.uploadNAOLogInfo(extraInfos);
	}

	public static void uploadNAOLogInfo(Context context, String message, String extraInfos, ICallback callback) {

        // The key is written when a handle starts or synchronizes; while it is absent, the
        // callback fails at once.
        String appKey = PrefHelper.get(context.getApplicationContext(), "[logger]logs_app_key", null);
        if (appKey == null) {
            callback.onFailure("NaoContext instance is not initialized");
            return;
        }
		if(extraInfos==null) extraInfos = "";
		// With a live context the upload is started on the calling thread; otherwise the service
		// is started and a LogUploadTask thread waits for it.
		if (NaoServiceManager.getService() != null && NaoServiceManager.getService().getNaoContext() != null) {
			NaoServiceManager.getService().getNaoContext().serviceManager.uploadNAOLogDirectory(message, extraInfos, callback);
		} else {
			try {
				createNaoServiceManager(context);
				new Thread(new LogUploadTask(message, extraInfos, callback)).start();
			} catch (NAOException e) {
				// Reached only when no service class name was stored.
				callback.onFailure("UploadNAOLogInfo failed: cannot create NaoContext instance");
				e.printStackTrace();
			}
		}
	}
	
	public static void startLoggingMeasurements() throws NAOException {
		// Throws NAOException when no context exists, like the other measurement and sensor calls.
		getNaoContextOrThrow().serviceManager.getMeasureLogger().startLoggingMeasurements("", true);
	}

	public static void stopLoggingMeasurements() throws NAOException {
		getNaoContextOrThrow().serviceManager.getMeasureLogger().stopLoggingMeasurements();
	}
	
	public static void setSensorBypass(String sensorType, boolean state) throws NAOException {
		// TSENSORTYPE.valueOf needs the exact, case-sensitive constant name; any other string
		// throws IllegalArgumentException, and null throws NullPointerException.
		getNaoContextOrThrow().serviceManager.setSensorBypass(TSENSORTYPE.valueOf(sensorType), state);
	}

	/**
	 * Shared guard for calls that cannot work without a context: it throws instead of returning
	 * null.
	 */
	public static NaoContext getNaoContextOrThrow() throws NAOException {
		if(NaoServiceManager.getService() == null || NaoServiceManager.getService().getNaoContext() == null) {
			throw new NAOException("No NaoContext instance: you must first instantiate a service handle.");
		}
		return NaoServiceManager.getService().getNaoContext();
	}

	public static Location getLastKnownLocation() {
		LocationFix locationFix = null;

		// Without a service or context there is no fix to read, so null is returned.
		if(NaoServiceManager.getService()!=null && NaoServiceManager.getService().getNaoContext()!=null){
			locationFix = NaoServiceManager.getService().getNaoContext().serviceManager.getLastKnownLocation();

			// no fix yet, or an empty one
			if (locationFix == null || (!locationFix.getIsIndoor() && !locationFix.getIsOnGraph() && locationFix.getX() == 0
					&& locationFix.getY() == 0 && locationFix.getZ() == 0 && locationFix.getTime() == 0 &&
					locationFix.getHeading() == 0 && locationFix.getHrzAccuracy() == 0)) {
				return null;
			} else {
				return toLocation(locationFix);
			}

		}

		return null;
		}

		/**
		 * Maps x to longitude, y to latitude and z to altitude; the elapsed-realtime stamp is the
		 * conversion moment, not the fix time.
		 */
		private static Location toLocation (LocationFix fix){
			Location location = new Location("NAOSDK");
			location.setTime(fix.getTime());
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
				location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			location.setLongitude(fix.getX());
			location.setLatitude(fix.getY());
			location.setAltitude(fix.getZ());

			// Vertical accuracy by case: indoor stays 0, outdoor on the graph gets -500, and
			// outdoor off the graph gets -1000 with altitude removed.
			float verticalAccuracyMeters = 0;
			if(!fix.getIsIndoor())
				if(!fix.getIsOnGraph()) {
					location.removeAltitude();
					verticalAccuracyMeters = -1000f;
				}
				else
					verticalAccuracyMeters = -500f;


			if(fix.getHrzAccuracy()>0) {
				double accuracy = fix.getHrzAccuracy();
				// Example: 1012.5 becomes 12.5 while 800 stays 800; zero or negative accuracy is
				// never set, so the Location then has no accuracy.
				if( accuracy > 1000)
					accuracy -= 1000;
				location.setAccuracy((float) accuracy);
			}
			float heading = (float)fix.getHeading();
			// Heading is folded into [0, 360): -90 gives 270, -450 gives 270 and 400 gives 40; 720
			// and above, or below -720, leaves the bearing unset.
			if(heading>=0 && heading<360)
				location.setBearing(heading);
			else if(heading<0 && heading>=-360)
				location.setBearing(heading+360);
			else if(heading<-360 && heading>=-720)
				location.setBearing(heading+720);
			else if(heading<720 && heading>=360)
				location.setBearing(heading-360);

			Bundle locExtras = new Bundle();
			// This extra holds the raw heading, before the folding above.
			locExtras.putFloat("heading_accuracy", heading);
			location.setExtras(locExtras);
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
				location.setVerticalAccuracyMeters(verticalAccuracyMeters);
			locExtras.putFloat("vertical_accuracy",verticalAccuracyMeters);
			locExtras.putString("site_code",getCurrentSiteId());
			// Extras are set again after the last two entries are added, so the returned Location
			// carries all three.
			location.setExtras(locExtras);
			return location;
		}

	public static String getCurrentSiteId() {
		// Returns an empty string when the service has no context.
		if(NaoServiceManager.getService().getNaoContext()!=null){
			return NaoServiceManager.getService().getNaoContext().serviceManager.getCurrentSiteId();
		} else {
			return "";
		}
	}

	/**
	 * Instantiates NaoServiceManager and starts the NAO Service if it has not been instantiated yet.
	 *
	 * @throws NAOException exception thrown when no service class has been stored
	 */
	private static void createNaoServiceManager(Context context) throws NAOException {

		// The class name saved in preferences is the only way to start the service from here.
		String serviceClass = PrefHelper.get(context, "[logger]service_name", null);
		Log.restricted("NAOServicesConfig", "createNaoServiceManager >> " + serviceClass);
		if (serviceClass != null) {
			try {
				Class<?> naoServiceClass = Class.forName(serviceClass);
				// The service is started only if none exists, so repeated calls do not start a
				// second one.
				if (NaoServiceManager.getService() == null) {
					NaoServiceManager.startService(context, naoServiceClass);
				}
			} catch (Exception e) {
				// Class lookup or start failures are only printed; the caller continues, and its
				// waiting thread decides the outcome.
				e.printStackTrace();
			}
		}
		else {
			// Thrown only when no service class name was ever stored.
			throw new NAOException("NaoContext instance has not been initialized");
		}
	}
}
