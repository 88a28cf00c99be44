/*
 * Runs on a new thread from AndroidCoverageJobService. It waits for the NAO service, builds the
 * job's sensor adapter once from its handler and app context, then queues registration on the
 * shared executor. If the wait fails, nothing is registered.
 */
package com.telmeno.naosdk.controllers;

import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.naosdk.managers.SensorRequestAdapter;

class CoverageJobStarter implements Runnable {
    final AndroidCoverageJobService jobService;

    CoverageJobStarter(AndroidCoverageJobService serviceRef) {
        this.jobService = serviceRef;
    }

    @Override
    public void run() {
        if (NaoServiceUtils.waitForNaoService()) {
            if (this.jobService.sensorRequestAdapter == null)
                this.jobService.sensorRequestAdapter = new SensorRequestAdapter(this.jobService.handler, this.jobService, this.jobService.appContext);
            AndroidCoverageJobService.executor.execute(new CoverageJobRegistrar(this));
        }
    }
}
