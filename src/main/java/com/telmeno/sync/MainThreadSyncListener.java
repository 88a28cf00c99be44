/*
 * Forwards sync success and failure to a NAOSyncListener on the application's main thread. Each
 * call is posted as a runnable to a Handler on the main looper, so the calls arrive in the order
 * they were made.
 */
package com.telmeno.sync;

import android.content.ContextWrapper;
import android.os.Handler;

import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

public class MainThreadSyncListener extends INAOSyncListener {

	NAOSyncListener listener;
	Handler handler;
	
	public MainThreadSyncListener(ContextWrapper context, String apiKey, NAOSyncListener listener) {
		super();
		this.listener = listener;
		this.handler = new Handler(context.getApplicationContext().getMainLooper());
		 
	}


	@Override
	public void onSyncSuccess() {

		Runnable runnable = new Runnable() 
		{             
		    public void run()
		    {
		    	listener.onSynchronizationSuccess();
		    }
		};
		
		handler.post(runnable);
		

	}

	/**
	 * The arguments are final so the posted runnable can capture them.
	 */
	@Override
	public void onSyncFailure(final NAOERRORCODE errorCode, final String errorMessage) {
		

		Runnable runnable = new Runnable() 
		{             
		    public void run()
		    {
		    	listener.onSynchronizationFailure(errorCode, errorMessage);
		    }
		};
		
		handler.post(runnable);
	}

}
