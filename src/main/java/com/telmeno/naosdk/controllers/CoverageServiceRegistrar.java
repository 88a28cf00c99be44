/*
 * Runs on the service's single-thread executor after CoverageServiceStarter. It registers the
 * static client with the app key from preferences and the service's sensor adapter. On success it
 * sets coverageRunning and, below Android O, starts the timeout.
 */
package com.telmeno.naosdk.controllers;

import android.os.Build;

import com.telmeno.helpers.PrefHelper;
import com.telmeno.naosdk.api.external.TPOWERMODE;
import com.telmeno.naosdk.managers.NaoServiceManager;

class CoverageServiceRegistrar implements Runnable {
  final CoverageServiceStarter starter;

  CoverageServiceRegistrar(CoverageServiceStarter starter) {
    this.starter = starter;
  }

  @Override
  public void run() {
    if (NaoServiceManager.getService().getNaoContext().serviceManager
        .registerCoverageClient(AndroidCoverageService.coverageClient,
            PrefHelper.get(starter.service.getApplicationContext(), "[logger]logs_app_key", null),
            starter.service.sensorRequestAdapter)) {
      starter.service.coverageRunning = true;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        starter.service.startTimeOutCheck();
    }
    // Low power mode is applied whether or not registration succeeded.
    NaoServiceManager.getService().getNaoContext().serviceManager
        .setCoverageClientPowerMode(TPOWERMODE.LOW, AndroidCoverageService.coverageClient);

  }
}
