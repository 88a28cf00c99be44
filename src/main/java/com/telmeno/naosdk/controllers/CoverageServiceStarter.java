/*
 * Runs on a new thread from AndroidCoverageService. It waits for the NAO service, builds the
 * sensor adapter once from a wrapper of the service's base context, then queues registration on
 * the shared executor. If the wait fails, nothing is registered.
 */
package com.telmeno.naosdk.controllers;

import android.content.ContextWrapper;

import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.naosdk.managers.SensorRequestAdapter;

class CoverageServiceStarter implements Runnable {
  final AndroidCoverageService service;

  CoverageServiceStarter(AndroidCoverageService serviceRef) {
    this.service = serviceRef;
  }

  @Override
  public void run() {
    if (NaoServiceUtils.waitForNaoService()) {
      if (service.sensorRequestAdapter == null)
        service.sensorRequestAdapter = new SensorRequestAdapter(this.service.handler, this.service,
            new ContextWrapper(service.appContext));
      AndroidCoverageService.executor.execute(new CoverageServiceRegistrar(this));
    }
  }
}
