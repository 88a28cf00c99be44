/*
 * Receives location events: each new fix, changes in fix status, entering or leaving a site
 * identified by a string id, and errors. Applications can subclass it to react to these events.
 * The nested proxy wraps a native handle and passes every event, unchanged and together with the
 * handle, to its own native counterpart. Its atomic destroyed flag makes the handle's release
 * happen at most once, whether through destroy or finalization.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOLocationClient {

public abstract void onNewLocation(LocationFix location);
public abstract void onStatusChanged(com.telmeno.naosdk.api.external.TNAOFIXSTATUS fixStatus);
/**
 * Enter and exit take the same site id string, so a handler can pair them to track which sites are
 * currently occupied.
 */
public abstract void onEnterSite(String site_id);
public abstract void onExitSite(String site_id);
/**
 * Error codes arrive with a free-text details string alongside.
 */
public abstract void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);

    private static final class CppProxy extends INAOLocationClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejects a zero handle so the nativeRef field is never zero in a live proxy.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Atomic swap: concurrent or repeated destroy calls release the handle exactly once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Safety net for proxies that are dropped without destroy; it reuses the same idempotent
         * path.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onNewLocation(LocationFix location)
        {
            // Checked only with assertions enabled; callers must not use the proxy after destroy.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onNewLocation(this.nativeRef, location);
        }
        private native void native_onNewLocation(long _nativeRef, LocationFix location);

        @Override
        public void onStatusChanged(com.telmeno.naosdk.api.external.TNAOFIXSTATUS fixStatus)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onStatusChanged(this.nativeRef, fixStatus);
        }
        private native void native_onStatusChanged(long _nativeRef, com.telmeno.naosdk.api.external.TNAOFIXSTATUS fixStatus);

        @Override
        public void onEnterSite(String site_id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onEnterSite(this.nativeRef, site_id);
        }
        private native void native_onEnterSite(long _nativeRef, String site_id);

        @Override
        public void onExitSite(String site_id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onExitSite(this.nativeRef, site_id);
        }
        private native void native_onExitSite(long _nativeRef, String site_id);

        @Override
        public void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, error, details);
        }
        private native void native_onError(long _nativeRef, com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);
    }
}
