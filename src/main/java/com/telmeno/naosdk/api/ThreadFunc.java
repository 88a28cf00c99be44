/*
 * Abstract unit of work with a single run method. A private subclass forwards run to native code
 * using a nonzero native handle, and calls nativeDestroy at most once through destroy or
 * finalization.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ThreadFunc
{
    public abstract void run();

    private static final class CppProxy extends ThreadFunc
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0)
                throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy()
        {
            // Only the first caller sees false from getAndSet and reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void run()
        {
            // This check is active only when Java assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_run(this.nativeRef);
        }
        private native void native_run(long nativeRef);
    }
}
