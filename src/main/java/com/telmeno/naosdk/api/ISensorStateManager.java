/*
 * Abstract registry with register and unregister operations for ISensorStateListener objects. A
 * private subclass forwards both operations to native methods along with a native handle held as a
 * long. That subclass refuses a zero handle at construction and calls nativeDestroy at most once,
 * whether destroy is called directly or from finalization.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISensorStateManager
{

    public abstract void registerSensorsListener(ISensorStateListener listener);

    public abstract void unregisterSensorsListener(ISensorStateListener listener);

    private static final class CppProxy extends ISensorStateManager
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
            // The atomic swap means only the first call sees false, so repeated destroy calls and
            // a later finalize do not call nativeDestroy again.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void registerSensorsListener(ISensorStateListener listener)
        {
            // Checked only when Java assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_registerSensorsListener(this.nativeRef, listener);
        }
        private native void native_registerSensorsListener(long nativeRef, ISensorStateListener listener);

        @Override
        public void unregisterSensorsListener(ISensorStateListener listener)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_unregisterSensorsListener(this.nativeRef, listener);
        }
        private native void native_unregisterSensorsListener(long nativeRef,
                                                             ISensorStateListener listener);
    }
}
