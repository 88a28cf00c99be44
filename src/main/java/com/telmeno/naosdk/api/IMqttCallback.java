/*
 * Receives MQTT connection-status changes and arriving messages, each as a String. CppProxy
 * forwards both events with its native handle to native code. It releases that handle at most
 * once, through destroy or finalize.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IMqttCallback
{
    public abstract void onConnectionChanged(String status);

    public abstract void onMessageArrived(String message);

    private static final class CppProxy extends IMqttCallback
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy()
        {
            // Only the first call sees false from getAndSet, so nativeDestroy cannot run twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object if the proxy is collected without an explicit destroy.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onConnectionChanged(String status)
        {
            // The status string is passed through unchanged; the assertion runs only when
            // assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onConnectionChanged(this.nativeRef, status);
        }

        private native void native_onConnectionChanged(long _nativeRef, String status);

        @Override
        public void onMessageArrived(String message)
        {
            // The message arrives as one String and is forwarded as-is to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onMessageArrived(this.nativeRef, message);
        }

        private native void native_onMessageArrived(long _nativeRef, String message);
    }
}
