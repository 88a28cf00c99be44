/*
 * Beacon-coverage client: it is told when the device enters coverage, with location data as a JSON
 * string, and when it leaves. It also receives errors and an enter-event timeout. CppProxy
 * forwards all four calls with its native handle to native code and releases that handle at most
 * once.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOCoverageClient {
    /**
     * The location arrives as a JSON string and is not parsed on this side.
     */
    public abstract void onBeaconCoverageEnter(String locationJson);
    /**
     * The exit event carries no data, unlike the enter event.
     */
    public abstract void onBeaconCoverageExit();
    public abstract void onError(NAOERRORCODE errorCode, String errorMessage);
    /**
     * The timeout is an int whose unit is not defined here.
     */
    public abstract void setEnterEventTimeout(int enterEventTimeout);

    private static final class CppProxy extends INAOCoverageClient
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
            // Only the first call flips the flag and triggers nativeDestroy.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onBeaconCoverageEnter(String locationJson)
        {
            // The JSON string is forwarded unchanged; the check runs only with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconCoverageEnter(this.nativeRef, locationJson);
        }
        private native void native_onBeaconCoverageEnter(long _nativeRef, String locationJson);

        @Override
        public void onBeaconCoverageExit()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconCoverageExit(this.nativeRef);
        }
        private native void native_onBeaconCoverageExit(long _nativeRef);

        @Override
        public void onError(NAOERRORCODE errorCode, String error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, errorCode, error);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE errorCode, String error);

        @Override
        public void setEnterEventTimeout(int enterEventTimeout)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The int is handed to native code with no range check on this side.
            native_setEnterEventTimeout(this.nativeRef, enterEventTimeout);
        }
        private native void native_setEnterEventTimeout(long _nativeRef, int enterEventTimeout);
    }
}
