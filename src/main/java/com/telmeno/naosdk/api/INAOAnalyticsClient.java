/*
 * Receives analytics errors as an NAOERRORCODE plus a message. Java code can subclass it, while
 * CppProxy forwards onError with its native handle to native code and frees that handle once,
 * through destroy or finalize.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOAnalyticsClient
{
    public abstract void onError(NAOERRORCODE errorCode, String errorMessage);

    private static final class CppProxy extends INAOAnalyticsClient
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
            // A repeated destroy, or a finalize after destroy, sees true and skips nativeDestroy.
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
            // The enum value and message are handed to native code unchanged.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, errorCode, error);
        }

        private native void native_onError(long _nativeRef, NAOERRORCODE errorCode, String error);
    }
}
