/*
 * Crash-reporting sink: free-form log lines, typed key/value attributes (string, int, float,
 * boolean) and a user identifier. Java code may subclass it directly. The nested CppProxy wraps a
 * native handle and forwards each of the six methods to a matching native_ method, with that
 * handle as the first argument. A proxy must not be used after destroy, and its native object is
 * released at most once, either by an explicit destroy or when finalize runs.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ICrashLogHelper {
    public abstract void log(String message);
    public abstract void setString(String key, String value);
    public abstract void setInt(String key, int value);
    public abstract void setFloat(String key, float value);
    public abstract void setBool(String key, boolean value);
    public abstract void setUserIdentifier(String value);

    private static final class CppProxy extends ICrashLogHelper
    {
        /**
         * Handle of the native object this proxy forwards to; it is set once and is never zero.
         */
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
            // getAndSet(true) makes release happen at most once, even if destroy and finalize both
            // run or destroy is called repeatedly.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback release when the proxy is garbage-collected without destroy having been called;
         * super.finalize runs afterwards.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void log(String message)
        {
            // This assertion, repeated in every forwarding method, catches use after destroy only
            // when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_log(this.nativeRef, message);
        }
        private native void native_log(long _nativeRef, String message);

        @Override
        public void setString(String key, String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Key and value are passed through untouched; this side does no validation or null
            // check.
            native_setString(this.nativeRef, key, value);
        }
        private native void native_setString(long _nativeRef, String key, String value);

        @Override
        public void setInt(String key, int value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setInt(this.nativeRef, key, value);
        }
        private native void native_setInt(long _nativeRef, String key, int value);

        @Override
        public void setFloat(String key, float value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setFloat(this.nativeRef, key, value);
        }
        private native void native_setFloat(long _nativeRef, String key, float value);

        @Override
        public void setBool(String key, boolean value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBool(this.nativeRef, key, value);
        }
        private native void native_setBool(long _nativeRef, String key, boolean value);

        @Override
        public void setUserIdentifier(String value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setUserIdentifier(this.nativeRef, value);
        }
        private native void native_setUserIdentifier(long _nativeRef, String value);
    }
}
