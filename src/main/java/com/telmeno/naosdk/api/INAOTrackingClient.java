/*
 * Receives only error reports from tracking. A nested proxy wraps a native handle and forwards
 * each error to native code. An atomic flag lets destroy and finalize free that handle at most
 * once.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOTrackingClient {

public abstract void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);

    private static final class CppProxy extends INAOTrackingClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so a live proxy always holds a nonzero one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Repeated or concurrent destroy calls release the native object exactly once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details)
        {
            // Assertion only; a destroyed proxy still forwards when assertions are off.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, error, details);
        }
        private native void native_onError(long _nativeRef, com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);
    }
}
