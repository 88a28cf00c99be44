/*
 * Runs on the job's single-thread executor after CoverageJobStarter. It registers the shared
 * static client with the app key from preferences and the job's sensor adapter. On success it
 * marks the session running and, below Android O, starts the job's timeout.
 */
package com.telmeno.naosdk.controllers;

import android.os.Build;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;

class CoverageJobRegistrar implements Runnable {
    final CoverageJobStarter starter;

    CoverageJobRegistrar(CoverageJobStarter starter) {
        this.starter = starter;
    }

    @Override
    public void run() {
        if (NaoServiceManager.getService().getNaoContext().serviceManager.registerCoverageClient(AndroidCoverageJobService.coverageClient, PrefHelper.get(this.starter.jobService.getApplicationContext(), "[logger]logs_app_key", null), this.starter.jobService.sensorRequestAdapter)) {
            AndroidCoverageJobService.coverageServiceRunning = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                this.starter.jobService.startTimeOutCheck();
        }
        // Low power mode is applied whether or not registration succeeded.
        NaoServiceManager.getService().getNaoContext().serviceManager.setCoverageClientPowerMode(TPOWERMODE.LOW, AndroidCoverageJobService.coverageClient);

    }
}
