/*
 * Runs the log-directory upload on the shared executor, using the message, extra infos and
 * callback held by its LogUploadTask.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.managers.NaoServiceManager;

class LogUploadRunnable implements Runnable {
	
	final LogUploadTask task;
	
	LogUploadRunnable(LogUploadTask task) {
	    this.task = task;
	}

	@Override
	public void run() {
		NaoServiceManager.getService().getNaoContext().serviceManager.uploadNAOLogDirectory(task.message, task.extraInfos, task.callback);
	}
}
