/*
 * Connects Android app code to a native NAO service manager. The "naojni" library loads once, when
 * the class loads. The constructor gathers device details, a storage folder and a sensors manager,
 * and passes them to INAOServiceManager.createInstance. It then adds the geofence handler. Set the
 * static rootUrl before construction. shutdown stops the service manager first and then releases
 * the sensors manager.
 */
package com.telmeno.naosdk.managers;

import android.content.Context;
import android.content.ContextWrapper;

import com.telmeno.helpers.DeviceHelper;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.AndroidPlatformThreads;
import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TMOBILETYPE;
import com.telmeno.platform.PlatformServices;

import java.io.File;

public class NaoNativeCppProxy {

	static {
        try {
            System.loadLibrary("naojni");
        } catch(UnsatisfiedLinkError e) {
            // A missing library is only logged, so class loading still completes.
            Log.alwaysError("NaoNativeCppProxy", "naojni : library not found! -- " + e.toString());
        }
        
    }
	
	/**
	 * Only the constructor reads this, so a later change does not reach service managers that
	 * already exist.
	 */
	public static String rootUrl = null;
 
    public INAOServiceManager serviceManager;
    private SensorsManager sensorsManagerHolder;
	
	
    @Override
    protected void finalize() {
    }
    
    public void shutdown(){
        serviceManager.stop();
        sensorsManagerHolder.release();
    }
	
    
    
	public NaoNativeCppProxy(Context ctx) {
		
		DeviceHelper hs = new DeviceHelper(ctx);
				
		// The sensors manager, storage path and geofence handler all use the application context,
		// not the caller's context.
		ContextWrapper contextWrapper = new ContextWrapper(ctx.getApplicationContext());
		sensorsManagerHolder = new SensorsManager(contextWrapper);
		
		
		File f = contextWrapper.getExternalFilesDir(".nao");
		String location = f.getAbsolutePath();

		final String manufacturer = hs.getManufacturer();
		final String model = hs.getModel();

		// The device name joins manufacturer and model with no separator, so "Acme" and "X1" give
		// "AcmeX1".
		DeviceInfo deviceInfo = new DeviceInfo(
				TMOBILETYPE.MOBILE_ANDROID, manufacturer+model, hs.getModel(), System.getProperty("http.agent"), hs.getOsVersion(),
		        ctx.getPackageName());
		
		serviceManager = INAOServiceManager
                .createInstance(sensorsManagerHolder, new AndroidPlatformThreads(), new PlatformServices(), deviceInfo, location);
		
		if (rootUrl != null) {
		    serviceManager.setRootURL(rootUrl);
		}
		
		AndroidGeofenceHandler geofenceHandler = new AndroidGeofenceHandler(contextWrapper);
		serviceManager.setAndroidGeofenceInterface(geofenceHandler);
		

	}
	
	public SensorsManager getSensorsManager() {
		return sensorsManagerHolder;
	}
	
	public void registerLoggerListener(LoggerNaoLocationListener loggerLocationListener) {
	    sensorsManagerHolder.setLoggerListener(loggerLocationListener);
	}
	
	/**
	 * This returns the library default, not the rootUrl field.
	 */
	public static String getRootURL() {
        return INAOServiceManager.getDefaultRootURL();
    }
	
	public static String getSoftwareVersion() {
	    return INAOServiceManager.getSoftwareVersion();
	}
	
}
