/*
 * Receives beacon-reporting errors as an NAOERRORCODE plus a message. CppProxy forwards onError
 * with its native handle to native code and releases that handle once, through destroy or
 * finalize.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOBeaconReportingClient {
    public abstract void onError(NAOERRORCODE errorCode, String errorMessage);

    private static final class CppProxy extends INAOBeaconReportingClient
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
            boolean destroyed = this.destroyed.getAndSet(true);
            // getAndSet(true) lets only the first caller release the native object.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onError(NAOERRORCODE errorCode, String error)
        {
            // The assertion catches use after destroy only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, errorCode, error);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE errorCode, String error);
    }
}
