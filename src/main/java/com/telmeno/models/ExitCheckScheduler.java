/*
 * Arms one exact wake-up alarm that sends a broadcast to BeaconCheckLostAlarmReceiver a set period
 * after each start call, and cancels it on request. The alarm does not repeat, so the caller has
 * to call startScheduling again to re-arm it.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class ExitCheckScheduler {

    private final PendingIntent alarmIntent;
    private final AlarmManager alarmManager;

    /**
     * Default delay of 90 seconds.
     */
    private int periodMs = 90000;

    public ExitCheckScheduler(Context applicationContext){
        alarmIntent = PendingIntent.getBroadcast(applicationContext, 1,
                new Intent(applicationContext, BeaconCheckLostAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Sets the scheduling period in seconds.
     */
    public void setPeriodSeconds(int period){
        // For example, 120 becomes 120000 ms; the new period takes effect on the next
        // startScheduling call.
        this.periodMs = period * 1000;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void startScheduling(){
        Log.d(ExitCheckScheduler.class.getSimpleName(), "startSchedulingCheckExitJob period (ms): "+ this.periodMs);
        // Reuses the same PendingIntent, so calling again replaces any pending alarm instead of
        // adding a second one.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis() + periodMs,
                alarmIntent);
    }

    public void stopScheduling(){
        if ( alarmManager != null && alarmIntent != null)
            alarmManager.cancel(alarmIntent);

        Log.d(ExitCheckScheduler.class.getSimpleName(), "stopScheduling: ");
    }
}
