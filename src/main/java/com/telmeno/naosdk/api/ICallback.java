/*
 * Success-or-failure callback whose result arrives as a String. Java code subclasses it directly,
 * while the nested CppProxy holds a native object handle and forwards both methods to native
 * methods, passing that handle first.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * General callback
 */
public abstract class ICallback {
    public abstract void onSuccess(String success);

    public abstract void onFailure(String error);

    private static final class CppProxy extends ICallback
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused because every forwarded call and nativeDestroy hand
            // nativeRef to native code.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the previous flag, so only the first destroy call sees false and
            // releases the native object; repeats, including one from finalize, do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onSuccess(String success)
        {
            // The check runs only with JVM assertions enabled (-ea); otherwise the call is
            // forwarded whatever the flag holds.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onSuccess(this.nativeRef, success);
        }
        private native void native_onSuccess(long _nativeRef, String success);

        @Override
        public void onFailure(String error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onFailure(this.nativeRef, error);
        }
        private native void native_onFailure(long _nativeRef, String error);
    }
}
