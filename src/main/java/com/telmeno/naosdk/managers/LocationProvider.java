/*
 * Turns location fixes from the shared service manager into android.location.Location objects. It
 * delivers them to an external NAOLocationListener on the main thread, together with status, site
 * and error events. buildLocation maps a LocationFix's coordinates, accuracy, heading and
 * indoor/graph flags onto a Location and its extras. It serves both the live fixes in
 * LocationClient and getLastKnownLocation. The provider registers, restarts and unregisters its
 * client with the service manager and passes externally supplied locations to the sensors manager.
 * Database versions, the last known location and the site id are read directly from the service
 * context, with fallback values when it is absent.
 */
package com.telmeno.naosdk.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.INAOServiceProvider;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.replay.LocationReplay;
import com.telmeno.replay.ReplayBase;

public class LocationProvider extends INAOServiceProvider<NAOLocationListener, INAOLocationClient> {
    /**
     * Optional receiver of the limited-accuracy notice; buildLocation skips the notice while this
     * is null.
     */
    private LoggerNaoLocationListener myLoggerListener;
    /**
     * Ensures the first-fix log line in onNewLocation is written once per provider instance.
     */
    private boolean firstLocationReceived = false;
    /**
     * Counts fixes whose horizontal accuracy carried the 1000 offset. It only grows, so the notice
     * at 10 fires at most once.
     */
    private int mLimitedAccuracyCount = 0 ;

    public LocationProvider(Context context, Class<?> serviceClass, @NonNull String apiKey, @NonNull NAOLocationListener listener, @NonNull NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, listener, sensorsListener);
    }

    /**
     * Some fields are left unset and stay absent on the Location: accuracy when the fix reports 0
     * or less, and bearing when the heading lies outside [-720, 720).
     */
    private Location buildLocation(LocationFix fix) {
        Location ret = new Location("NAOSDK");
        ret.setTime(fix.getTime());
        // On API 17 and later, elapsed realtime is stamped with the time of building, not the fix
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ret.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        }
        ret.setLongitude(fix.getX());
        ret.setLatitude(fix.getY());
        ret.setAltitude(fix.getZ());
        // Indoor fixes keep 0 and their altitude. Outdoor fixes on the graph get -500. Outdoor
        // fixes off the graph get -1000 and lose their altitude.
        float vAccuracyValue = 0 ;
        if (!fix.getIsIndoor()) {
            if (fix.getIsOnGraph())
            {
                vAccuracyValue = -500 ;
            }
            else {
                ret.removeAltitude();
                vAccuracyValue = -1000 ;

            }
        }
        double accuracy = fix.getHrzAccuracy();
        if (accuracy > 0) {
            // values above 1000 carry a 1000 offset; the logger is told at the tenth such fix
            if (accuracy > 1000) {
                // Example: 1012.5 becomes 12.5 m and bumps the counter, while 8.0 is used as is.
                accuracy -= 1000;
                mLimitedAccuracyCount++ ;
                if (myLoggerListener != null && mLimitedAccuracyCount == 10) {
                    myLoggerListener.deviceHasLimitedAccuracy();
                }
            }
            ret.setAccuracy((float) accuracy);
        }
        // Folds the heading into [0, 360): -90 becomes 270, -450 becomes 270 and 400 becomes 40. A
        // heading of 720 or -721 leaves the bearing unset.
        float heading = (float) fix.getHeading();
        if (heading >= 0 && heading < 360)
            ret.setBearing(heading);
        else if (heading < 0 && heading >= -360)
            ret.setBearing(heading + 360);
        else if ((heading < -360) && heading >= -720) {
            ret.setBearing(heading + 720);
        } else if ((heading < 720) && heading >= 360) {
            ret.setBearing(heading - 360);
        }
        Bundle extras = new Bundle();
        // The extra holds the raw heading before folding, so -90 is stored as -90 even though the
        // bearing is 270.
        extras.putFloat("heading_accuracy", heading) ;

        ret.setExtras(extras);

        // setVerticalAccuracyMeters exists only from API 26, so older devices get the value only
        // through the vertical_accuracy extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret.setVerticalAccuracyMeters(vAccuracyValue);
        }
        extras.putFloat("vertical_accuracy", vAccuracyValue);
        // This is an empty string when no service context exists.
        extras.putString("site_code", getCurrentSiteId()) ;
        // The bundle is set again after the last two keys are added, so the Location holds all
        // four extras.
        ret.setExtras(extras);
        return ret;
    }

	@Override
	protected boolean startServices() {
		return getServiceManager().registerLocationClient(serviceClient, myApiKey, myISensorRequestListener);
	}

	@Override
	public boolean restartService() {
		// Restart goes through the service manager with the same client, key and sensor listener
		// that startServices uses.
		return getServiceManager().restartLocationService(serviceClient, myApiKey, myISensorRequestListener);
	}

	@Override
	public  void stopServices() {
		getServiceManager().unregisterLocationClient(serviceClient);
	}

	@Override
	protected INAOLocationClient createServiceClient() {
		return new LocationClient();
	}

	@Override
	public ReplayBase createEmulatorHelper() {
		return new LocationReplay(serviceClient, myContext);
	}

	@Override
	protected void applyPowerMode(@NonNull TPOWERMODE powerMode) {
		getServiceManager().setLocationClientPowerMode(powerMode, serviceClient);
	}

	@Override
	protected void pushExternalLocation(@NonNull Location location) {
		// Locations that arrive before the context exists are dropped. Any exception from the
		// sensor update is printed and swallowed, so callers never see it.
		try {
			if (NaoServiceManager.getService().getNaoContext() != null) {
				NaoServiceManager.getService().getNaoContext().getSensorsManager().locosSensor.updateExternalLocation(location);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public String getDatabaseVersions() {
		// "Unknown" is returned when no service context is running.
		String dbVersion = "Unknown" ;
		if (NaoServiceManager.getService().getNaoContext() != null) {
			dbVersion = NaoServiceManager.getService().getNaoContext().serviceManager.getDatabaseVersions();
		}
		return dbVersion ;
	}

	
    public Location getLastKnownLocation() {
        Location lastLocation = null ;
        if (NaoServiceManager.getService().getNaoContext() != null) {
	        LocationFix lastKnownLocation = NaoServiceManager.getService().getNaoContext().serviceManager.getLastKnownLocation();
            // A fix with every field zero or false counts as no fix, so null is returned rather
            // than a Location at 0,0.
            if (lastKnownLocation != null &&
                    (lastKnownLocation.getIsOnGraph() ||
                    lastKnownLocation.getIsIndoor() ||
                    lastKnownLocation.getX() != 0 ||
                    lastKnownLocation.getY() != 0 ||
                    lastKnownLocation.getZ() != 0 ||
                    lastKnownLocation.getTime() != 0 ||
                    lastKnownLocation.getHeading() != 0 ||
                    lastKnownLocation.getHrzAccuracy() != 0))
	            lastLocation = buildLocation(lastKnownLocation);
        }
	        return lastLocation;
    }

	
	public String getCurrentSiteId() {
		String siteCode = "";
		if (NaoServiceManager.getService().getNaoContext() != null) {
			siteCode = NaoServiceManager.getService().getNaoContext().serviceManager.getCurrentSiteId();
		}
		return siteCode;
	}

	private class LocationClient extends INAOLocationClient {
		private LocationClient() {
		}

		@SuppressLint("NewApi")
		@Override
		public void onNewLocation(LocationFix fix) {
			{
				if (!firstLocationReceived) {
					firstLocationReceived = true;
					Log.writeToLog(LocationClient.class.getName(), "First location received : " + fix.getX() + ", " + fix.getY() + ", " + fix.getZ());
				}
				// Convert to location object
				final Location naoBaseLocation = buildLocation(fix);

				// The Location is built on the callback thread before posting, so the Runnable
				// only captures the finished object. The listener is checked for null again when
				// the Runnable runs.
				postToMainThread(new Runnable() {
					public void run() {
						if (myExternalListener != null)
							myExternalListener.onLocationChanged(naoBaseLocation);
					}
				});
			}
		}

		@Override
		public void onStatusChanged(final TNAOFIXSTATUS status) {
			postToMainThread(new Runnable() {
				public void run() {
					if (myExternalListener != null)
						myExternalListener.onLocationStatusChanged(status);
				}
			});
		}

		@Override
		public void onEnterSite(final String siteId) {
			postToMainThread(new Runnable() {
				public void run() {
					if (myExternalListener != null) {
						myExternalListener.onEnterSite(siteId);
					}
				}
			});
		}

		@Override
		public void onExitSite(final String siteId) {
			postToMainThread(new Runnable() {
				public void run() {
					if (myExternalListener != null) {
						myExternalListener.onExitSite(siteId);
					}
				}
			});
		}

		@Override
		public void onError(final NAOERRORCODE errorCode, final String errorMessage) {
			Log.writeToLog(LocationClient.class.getName(), "onError code=" + errorCode + " msg=" + errorMessage);
			postToMainThread(new Runnable() {
				public void run() {
					if (myExternalListener != null)
						myExternalListener.onError(errorCode, errorMessage);
				}
			});
		}
	}
}
