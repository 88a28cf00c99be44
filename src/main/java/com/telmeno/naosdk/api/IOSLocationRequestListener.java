/*
 * Delivers the answer to a location request: a fix plus an info string. A nested proxy lets native
 * code implement it, passing each response with its handle to native code. The handle is released
 * at most once, through destroy or finalize.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IOSLocationRequestListener {

public abstract void onLocationResponse(LocationFix location, String info);

    private static final class CppProxy extends IOSLocationRequestListener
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
            // The first destroy call frees the native side; later ones, including the one from
            // finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onLocationResponse(LocationFix location, String info)
        {
            // Enforced only with Java assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onLocationResponse(this.nativeRef, location, info);
        }
        private native void native_onLocationResponse(long _nativeRef, LocationFix location, String info);
    }
}
