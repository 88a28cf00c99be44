/*
 * Receives raw sensor data tagged with its sensor type, as a byte array. The nested proxy forwards
 * each notification, with its handle, to native code. An atomic flag ensures destroy and finalize
 * free that handle only once.
 */
package com.telmeno.naosdk.api;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISensorObserver {

    /**
     * Static native method: it fails with an UnsatisfiedLinkError unless the native library
     * providing it has been loaded.
     */
    public static native UuidMap getDefaultUuidMap();

    /**
     * The data layout depends on sensorType; the proxy passes the array to native code without
     * inspecting it.
     */
    public abstract void notifyOfNewData(TSENSORTYPE sensorType, byte[] data);

    private static final class CppProxy extends ISensorObserver {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // The atomic swap makes release happen exactly once across destroy and finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        @Override
        public void notifyOfNewData(TSENSORTYPE sensorType, byte[] data) {
            // Checked only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_notifyOfNewData(this.nativeRef, sensorType, data);
        }

        private native void native_notifyOfNewData(long _nativeRef, TSENSORTYPE sensorType, byte[] data);
    }
}
