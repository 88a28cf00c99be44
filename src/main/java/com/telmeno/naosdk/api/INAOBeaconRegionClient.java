package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.TBEACONSTATE;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Defines the interface for the NAOBeacon client
 */
public abstract class INAOBeaconRegionClient {

    /**
     * Notify the client that a beacon has changed its proximity state
     *
     * @param state - the proximity state
     */
    public abstract void onProximityChange(
            TBEACONSTATE state,
            String additionalData)
    ;

    /**
     * Notify the client that a beacon is seen on its region
     *
     * @param rssiRaw - the rssi received
     */
    public abstract void onBeaconRange(
            int rssiRaw,
            String additionalData)
    ;

    /**
     * Notify an error in the module
     *
     * @param errorCode - the identifier of the error
     * @param message - the human readable error message
     */
    public abstract void onError(
            NAOERRORCODE errorCode,
            String message)
    ;

    /**
     * Java handle for a native region client; every override forwards to native code together with
     * nativeRef.
     */
    private static final class CppProxy extends INAOBeaconRegionClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is refused so that the handle passed to native calls is never zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first destroy call frees the native object; later calls, including the one
            // from finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onProximityChange(
                TBEACONSTATE state,
                String additionalData)
        {
            // Checked only with assertions enabled; otherwise the call proceeds after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onProximityChange(this.nativeRef, state, additionalData);
        }
        private native void native_onProximityChange(
                long _nativeRef,
                TBEACONSTATE state,
                String additionalData);

        @Override
        public void onBeaconRange(
                int rssiRaw,
                String additionalData)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // rssiRaw and additionalData are forwarded unchanged; no range or null check is made
            // here.
            native_onBeaconRange(this.nativeRef, rssiRaw, additionalData);
        }
        private native void native_onBeaconRange(
                long _nativeRef,
                int rssiRaw,
                String additionalData);

        @Override
        public void onError(
                NAOERRORCODE errorCode,
                String message)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, errorCode, message);
        }
        private native void native_onError(
                long _nativeRef,
                NAOERRORCODE errorCode,
                String message);
    }
}
