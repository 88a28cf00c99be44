/*
 * Pushes the instance ID held by an IdentifierTask into the running service manager when the
 * shared executor runs it.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.managers.NaoServiceManager;

class IdentifierRunnable implements Runnable {

	final IdentifierTask task;

	IdentifierRunnable(IdentifierTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		NaoServiceManager.getService().getNaoContext().serviceManager.setInstanceID(task.instanceId);
	}
}
