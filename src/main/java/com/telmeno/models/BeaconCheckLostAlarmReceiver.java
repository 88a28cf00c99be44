/*
 * Runs on each lost-beacon alarm. It marks regions that have not been seen recently as exited,
 * then takes one of three branches. It fires the exit-region handling and stops the checks, or it
 * stops the checks when WakeUpScanController reports the device outside any beacon region, or it
 * schedules the next check.
 */
package com.telmeno.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.telmeno.helpers.Log;
import com.telmeno.naosdk.controllers.WakeUpScanController;

public class BeaconCheckLostAlarmReceiver extends BroadcastReceiver {

    public BeaconCheckLostAlarmReceiver() {
        super();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.writeToLog(getClass().getSimpleName(), "Check beacon lost: ");

        // State comes from PrefsBeaconStore, so each alarm sees what earlier broadcasts persisted.
        RegionMonitor monitor = new RegionMonitor(new PrefsBeaconStore(context));
        ExitCheckScheduler scheduler = new ExitCheckScheduler(context);

        // Must run before shouldTriggerExit, which reads the exit events written here.
        monitor.checkExitEvents();

        if (monitor.shouldTriggerExit()) {
            BeaconMonitor.handleExitMonitoringRegion(context);
            scheduler.stopScheduling();
        } else if (!WakeUpScanController.isInsideBeaconRegion(context)){
            scheduler.stopScheduling();
        }
        else {
            int period = monitor.getExitCheckPeriod();
            // A negative period means none is stored; the scheduler keeps its current period.
            if (period > -1) {
                scheduler.setPeriodSeconds(period);
            }

            scheduler.startScheduling();
        }
    }

}
