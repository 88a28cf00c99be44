package com.telmeno.naosdk.api.external;

import com.telmeno.naosdk.managers.NaoServiceManager;

class LogUploadRunnable implements Runnable {
	
	final LogUploadTask task;
	
	LogUploadRunnable(LogUploadTask task) {
	    this.task = task;
	}

	@Override
	public void run() {
		// The field names differ from their content: directory holds the message and name holds
		// the extras.
		NaoServiceManager.getService().getNaoContext().serviceManager.uploadNAOLogDirectory(task.directory, task.name, task.callback);
	}
}
