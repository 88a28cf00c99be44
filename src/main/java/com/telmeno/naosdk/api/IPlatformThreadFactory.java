/*
 * Lets native code create named threads, ask whether it is on the main thread, and post work to
 * the UI thread. A Java subclass supplies the platform behavior, or the nested proxy forwards each
 * call to native code through its handle. Destroy and finalize share an atomic flag, so the handle
 * is freed once.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IPlatformThreadFactory {

/**
 * Expected to run the given function on a new thread carrying threadName; the proxy itself only
 * forwards both arguments.
 */
public abstract void createThread(String threadName, ThreadFunc function);
/**
 * The proxy returns the native answer as is.
 */
public abstract boolean isMainThread();
/**
 * Queues the function for the UI thread instead of running it on the caller's thread.
 */
public abstract void postToUIThread(ThreadFunc function);

    private static final class CppProxy extends IPlatformThreadFactory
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
            // Only the caller that flips the flag releases the handle.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void createThread(String threadName, ThreadFunc function)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_createThread(this.nativeRef, threadName, function);
        }
        private native void native_createThread(long _nativeRef, String threadName, ThreadFunc function);

        @Override
        public boolean isMainThread()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isMainThread(this.nativeRef);
        }
        private native boolean native_isMainThread(long _nativeRef);

        @Override
        public void postToUIThread(ThreadFunc function)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_postToUIThread(this.nativeRef, function);
        }
        private native void native_postToUIThread(long _nativeRef, ThreadFunc function);
    }
}
