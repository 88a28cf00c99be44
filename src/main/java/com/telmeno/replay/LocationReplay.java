/*
 * Replays positions from nao.kml to an INAOLocationClient as if they came from a live fix, one per
 * second. start parses the file with KmlParser and schedules LocationTask; each tick turns the
 * next parsed Location into a LocationFix stamped with the current time, and loops back to the
 * first point after the last. Availability is signalled around the stream: NAO_FIX_AVAILABLE
 * whenever playback is at index 0, and NAO_FIX_UNAVAILABLE whenever the timer is cancelled.
 */
package com.telmeno.replay;

import android.content.ContextWrapper;
import android.location.Location;

import com.telmeno.helpers.KmlParser;
import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOLocationClient;
import com.telmeno.naosdk.api.LocationFix;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import java.util.TimerTask;

public class LocationReplay extends ReplayBase<INAOLocationClient>
{
    private KmlParser kmlParser;

    public LocationReplay(INAOLocationClient listener, ContextWrapper ctxt)
    {
        super(listener, ctxt);
    }

    @Override
    public int getInitialDelay()
    {
        return 1000;
    }

    @Override
    public int getPeriod()
    {
        return 1000;
    }

    @Override
    public String getFileName()
    {
        return "nao.kml";
    }

    @Override
    public boolean start()
    {
        kmlParser = new KmlParser();
        // Parse errors reach the listener directly on the caller's thread, not through the
        // handler.
        if (kmlParser.parseFile(filePath) == false)
        {
            listener.onError(NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot read KML file");
            Log.alwaysError(LocationReplay.class.getName(), "ERROR : cannot read KML file");
            return false;
        }
        if (running)
        {
            listener.onError(NAOERRORCODE.GENERIC_ERROR, "ERROR : cannot start replay (object already in use)");
            Log.alwaysError(LocationReplay.class.getName(), "ERROR : cannot start replay (object already in use)");
            return false;
        }
        playbackIndex = 0;
        boolean started = schedule();
        if (started == false)
        {
            playbackIndex = -1;
            kmlParser = null;
            return false;
        }
        running = true;
        Log.restricted(LocationReplay.class.getName(), "Replay of file " + filePath + " has started");
        return true;
    }

    public class LocationTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Index 0 occurs at start and after every wrap, so availability is announced again
            // just before point 0 of each loop.
            if (playbackIndex == 0)
                listener.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_AVAILABLE);
            if (playbackIndex >= 0 && playbackIndex < kmlParser.getLocationCount())
            {
                if (listener != null)
                {
                    Location location = kmlParser.getLocation(playbackIndex++);
                    // The recorded time is replaced by now; a 5-point track sends points 0 to 4,
                    // spends the sixth tick resetting, and sends point 0 again on the seventh.
                    location.setTime(System.currentTimeMillis());
                    Log.restricted("Nao location", "(lat,lon,alt) = " + location.getLatitude() + " , " + location.getLongitude() + " , " + location.getAltitude());
                    LocationFix fix = new LocationFix(location.getTime(), location.getLongitude(), location.getLatitude(),
                            location.getAltitude(), location.getAccuracy(), location.getBearing(), true, true);
                    listener.onNewLocation(fix);
                }
            }
            else if (playbackIndex >= 0)
                playbackIndex = 0;
            else
            {
                INAOLocationClient listener;
                if ((listener = LocationReplay.this.listener) != null)
                    listener.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
                // stop calls the overridden cancelTimer, so the listener is told
                // NAO_FIX_UNAVAILABLE both here and through stop.
                stop();
            }
        }
    }

    @Override
    protected TimerTask createTask()
    {
        return new LocationTask();
    }

    @Override
    public void stop()
    {
        cancelTimer();
        running = false;
        playbackIndex = -1;
        kmlParser = null;
    }

    @Override
    protected void cancelTimer()
    {
        // Every cancellation, including the one in stop, tells a non-null listener that the fix is
        // unavailable.
        super.cancelTimer();
        if (listener != null)
            listener.onStatusChanged(TNAOFIXSTATUS.NAO_FIX_UNAVAILABLE);
    }
}
