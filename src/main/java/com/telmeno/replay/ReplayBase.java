/*
 * Base for timer-driven replays: it resolves the replay file, owns the main-thread Handler and the
 * Timer, and leaves the file name, timing, task and start/stop to subclasses.
 */
package com.telmeno.replay;

import android.content.ContextWrapper;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ReplayBase<ExternalClient>
{
    protected boolean running;
    protected String filePath;
    ExternalClient listener;
    protected Handler handler;

    protected Timer timer;
    protected int playbackIndex;

    public abstract int getInitialDelay();

    public abstract int getPeriod();

    public abstract String getFileName();

    public ReplayBase(ExternalClient listener, ContextWrapper context)
    {
        // getFileName is called here, before subclass fields are set, so overrides must not depend
        // on instance state.
        File externalFolder = context.getExternalFilesDir(".nao");
        handler = new Handler(context.getApplicationContext().getMainLooper());
        running = false;
        filePath = new File(externalFolder, getFileName()).getAbsolutePath();
        Log.d(getClass().getName() ,"emulation file path " + filePath);
        this.listener = listener;
    }

    public abstract boolean start();

    public abstract void stop();

    protected boolean schedule()
    {
        timer = new Timer();
        // Each call creates a new Timer that runs the task at a fixed rate, with both values in
        // milliseconds.
        timer.scheduleAtFixedRate(createTask(), getInitialDelay(), getPeriod());
        return true;
    }

    protected abstract TimerTask createTask();

    protected void cancelTimer()
    {
        if (timer != null)
            timer.cancel();
    }
}
