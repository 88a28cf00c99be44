/*
 * Receives debug text as a single String. Java code can subclass it, while CppProxy forwards
 * onDebugCallback with its native handle to native code and releases that handle once through
 * destroy or finalize.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Debug callback
 */
public abstract class IDebugCallback {
    public abstract void onDebugCallback(String debugMessage);

    private static final class CppProxy extends IDebugCallback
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
            // The first caller gets false from getAndSet and triggers nativeDestroy; every later
            // call sees true and skips it.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onDebugCallback(String debugMessage)
        {
            // With assertions disabled this check is skipped and the message is forwarded
            // regardless.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onDebugCallback(this.nativeRef, debugMessage);
        }
        private native void native_onDebugCallback(long _nativeRef, String debugMessage);
    }
}
