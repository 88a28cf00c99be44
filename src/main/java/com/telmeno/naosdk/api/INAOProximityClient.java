/*
 * Receives beacon proximity events: a proximity state change with an info string, the number of
 * beacons in range, and errors. The nested proxy lets native code implement these callbacks by
 * forwarding each call, with its stored handle, to a matching native method. The handle is freed
 * at most once, guarded by an atomic flag shared by destroy and finalize.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOProximityClient {

public abstract void onProximityChange(com.telmeno.naosdk.api.external.TBEACONSTATE proximityState, String infos);
/**
 * numberOfBeacons is passed through as given; nothing here checks its range.
 */
public abstract void onBeaconRange(int numberOfBeacons, String infos);
public abstract void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);

    private static final class CppProxy extends INAOProximityClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle fails construction immediately instead of reaching native calls.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the caller that flips the flag from false to true frees the native side.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Covers proxies that are never destroyed explicitly.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onProximityChange(com.telmeno.naosdk.api.external.TBEACONSTATE proximityState, String infos)
        {
            // Guard only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onProximityChange(this.nativeRef, proximityState, infos);
        }
        private native void native_onProximityChange(long _nativeRef, com.telmeno.naosdk.api.external.TBEACONSTATE proximityState, String infos);

        @Override
        public void onBeaconRange(int numberOfBeacons, String infos)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconRange(this.nativeRef, numberOfBeacons, infos);
        }
        private native void native_onBeaconRange(long _nativeRef, int numberOfBeacons, String infos);

        @Override
        public void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, error, details);
        }
        private native void native_onError(long _nativeRef, com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);
    }
}
