/*
 * Sync outcomes from the native side reach the app's NAOSyncListener through a Handler bound to
 * the application's main looper. Each event is wrapped in a Runnable and posted there, so listener
 * calls arrive in the order the events were posted, whatever thread raised them.
 */
package com.telmeno.broker;

import android.content.ContextWrapper;

import com.telmeno.naosdk.api.INAOSyncListener;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOSyncListener;

/**
 * Adapts native sync events to NAOSyncListener and posts them to the main thread. The apiKey
 * argument is not stored.
 */
public class SyncListenerAdapter extends INAOSyncListener
{
    NAOSyncListener listener;
    android.os.Handler handler;

    public SyncListenerAdapter(ContextWrapper context, String apiKey, NAOSyncListener listener)
    {

        this.listener = listener;

        handler = new android.os.Handler(context.getApplicationContext().getMainLooper());
    }

    @Override
    public void onSyncSuccess()
    {
        Runnable success = new Runnable()
        {
            @Override
            public void run()
            {
                listener.onSynchronizationSuccess();
            }
        };
        handler.post(success);
    }

    @Override
    public void onSyncFailure(final NAOERRORCODE error, final String message)
    {
        Runnable failure = new Runnable()
        {
            @Override
            public void run()
            {
                // error and message are final so this Runnable can capture them for the deferred
                // call.
                listener.onSynchronizationFailure(error, message);
            }
        };
        handler.post(failure);
    }
}
