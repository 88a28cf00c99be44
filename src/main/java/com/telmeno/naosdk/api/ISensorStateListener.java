/*
 * Abstract listener told of sensor activation through an int state. A private subclass forwards
 * onSensorsActivation to native code using a nonzero native handle, and calls nativeDestroy at
 * most once through destroy or finalization.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISensorStateListener {

    /**
     * Called by internal mechanism to notify sensor state
     * @param state indicate state
     */
    public abstract void onSensorsActivation(int state);

    private static final class CppProxy extends ISensorStateListener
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
            // getAndSet lets only the first of destroy or finalize call nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onSensorsActivation(int state)
        {
            // Checked only when Java assertions are enabled; the state goes to native code
            // unchanged.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onSensorsActivation(this.nativeRef, state);
        }
        private native void native_onSensorsActivation(long _nativeRef, int state);
    }
}
