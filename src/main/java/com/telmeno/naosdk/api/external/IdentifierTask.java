/*
 * Waits on its own thread for the NAO service, then passes the ID to an IdentifierRunnable on the
 * shared executor.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.NaoServiceUtils;

final class IdentifierTask implements Runnable {

	final String instanceId;

	IdentifierTask(String instanceId) {
		this.instanceId = instanceId;
	}

	@Override
	public void run() {
		if (NaoServiceUtils.waitForNaoService()) {
			NAOServicesConfig.executor.execute(new IdentifierRunnable(this));
		}
	}
}
