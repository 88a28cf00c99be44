/*
 * Replays a list of geofencing alerts read from alerts_emulator.json to a NAOGeofencingListener,
 * one alert per tick. start loads the alerts and schedules AlertTask on the base class timer; each
 * tick fires the alert at playbackIndex and advances it, wrapping back to the start after the last
 * one. The index moves on the timer thread while listener calls are posted to the main-thread
 * handler. stop cancels the timer and sets playbackIndex to -1, and a tick that still sees -1
 * calls stop again.
 */
package com.telmeno.replay;

import android.content.ContextWrapper;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.api.INAOServiceManager;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOGeofencingListener;
import com.telmeno.naosdk.api.external.NaoAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class GeofenceReplay extends ReplayBase<NAOGeofencingListener>
{

    private List<NaoAlert> alerts;

    public GeofenceReplay(NAOGeofencingListener listener, ContextWrapper ctxt)
    {
        super(listener, ctxt);
    }

    @Override
    public int getInitialDelay()
    {
        // Delays are in milliseconds, so the first alert is due three seconds after start and
        // another every three seconds.
        return 3000;
    }

    @Override
    public int getPeriod()
    {
        return 3000;
    }

    @Override
    public String getFileName()
    {
        return "alerts_emulator.json";
    }

    @Override
    public void stop()
    {
        cancelTimer();
        running = false;
        playbackIndex = -1;
        alerts = null;
    }

    public boolean loadAlerts()
    {
        try
        {
            // filePath was resolved by ReplayBase inside the external .nao folder; a parse
            // exception is printed and reported as false.
            alerts = INAOServiceManager.parseAlertsFromFile(filePath);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean start()
    {
        // The running check comes first, so a second start() leaves the replay in progress alone.
        if (running)
        {
            notifyError("ERROR : cannot start replay (object already in use)");
            Log.alwaysError(GeofenceReplay.class.getName(), "ERROR : cannot start replay (object already in use)");
            return false;
        }
        alerts = new ArrayList<>();
        // a failed load keeps the empty list and the replay still starts
        loadAlerts();
        playbackIndex = 0;
        boolean started = schedule();
        if (started == false)
        {
            // When schedule reports failure, the index and list are reset so the object can be
            // started again.
            playbackIndex = -1;
            alerts = null;
            return false;
        }
        running = true;
        Log.restricted(GeofenceReplay.class.getName(), "Replay of file " + filePath + " has started");
        return true;
    }

    public class AlertTask extends TimerTask
    {
        @Override
        public void run()
        {
            // With three alerts, ticks fire indices 0, 1 and 2, the fourth tick only resets to 0,
            // and the fifth fires alert 0 again; an empty list just resets on every tick.
            if (playbackIndex >= 0 && playbackIndex < getAlertCount())
                fireNextAlert();
            else if (playbackIndex >= 0)
                playbackIndex = 0;
            else
                stop();
        }
    }

    @Override
    protected TimerTask createTask()
    {
        return new AlertTask();
    }

    public int getAlertCount()
    {
        return alerts.size();
    }

    public void notifyError(String errorMsg)
    {
        Runnable notify = new Runnable()
        {
            @Override
            public void run()
            {
                {
                    NAOGeofencingListener listener;
                    // The listener is read when the Runnable runs on the main thread, not when the
                    // error is raised.
                    if ((listener = GeofenceReplay.this.listener) != null)
                        listener.onError(NAOERRORCODE.GENERIC_ERROR, errorMsg);
                }
            }
        };
        handler.post(notify);
        Log.alwaysError(GeofenceReplay.class.getName(), errorMsg);
    }

    public void fireNextAlert()
    {
        if (listener != null)
        {
            // The index advances on the timer thread before posting; when listener is null nothing
            // advances, and the same alert is tried again on the next tick.
            final NaoAlert alert = alerts.get(playbackIndex++);
            Log.restricted("Fire alert ", alert.getName());
            Runnable notification = new Runnable()
            {
                @Override
                public void run()
                {
                    {
                        NAOGeofencingListener listener;
                        if ((listener = GeofenceReplay.this.listener) != null)
                            listener.onFireNaoAlert(alert);
                    }
                }
            };
            handler.post(notification);
        }
    }
}
