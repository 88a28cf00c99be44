/*
 * Waits on its own thread for the NAO service, then queues a LogUploadRunnable on the shared
 * executor.
 */
package com.telmeno.naosdk.api.external;

import com.telmeno.helpers.NaoServiceUtils;
import com.telmeno.naosdk.api.ICallback;

final class LogUploadTask implements Runnable {
	
	final String message;
	final String extraInfos;
	final ICallback callback;
	
	LogUploadTask(String message, String extraInfos, ICallback callback) {
	    this.message = message;
	    this.extraInfos = extraInfos;
	    this.callback = callback;
	}

	@Override
	public void run() {

		if (NaoServiceUtils.waitForNaoService()) {
			NAOServicesConfig.executor.execute(new LogUploadRunnable(this));
		}
		else {
			// The caller's callback is still told when the wait fails, so an upload request always
			// gets an answer.
			callback.onFailure("Cannot create NaoContext");
		}
	}
}
