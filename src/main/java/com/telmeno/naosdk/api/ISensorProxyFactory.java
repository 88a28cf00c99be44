/*
 * Defines an abstract sensor proxy factory that can create a proxy for a sensor type with an
 * observer, set a BLE scan filter and a UUID map, and toggle BLE reset and wakelock flags. A
 * private subclass forwards every call to native methods, passing a native handle held as a long.
 * That subclass rejects a zero handle, calls nativeDestroy at most once through destroy or
 * finalization, and guards each forwarding method with an assertion that destroy has not yet run.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ISensorProxyFactory {
    public abstract ISensorProxy create(TSENSORTYPE type,
                                        ISensorObserver observer);

    public abstract void setBLEDevicesScanFilter(ArrayList<String> filter);

    public abstract void setUuidMap(UuidMap map);

    public abstract void bleResetEnabled(boolean enabled);

    public abstract void requestWakelock(boolean enabled);

    public abstract void releaseWakelock(boolean enabled);

    private static final class CppProxy extends ISensorProxyFactory
    {
        private final long nativeRef;
        /**
         * Shared by destroy, finalize and the forwarding methods; getAndSet lets only the first
         * caller reach nativeDestroy, even if destroy and finalize run concurrently.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so construction fails at once rather than at some
            // later native call.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Finalization calls nativeDestroy when the object is collected without destroy having
            // been called; after an earlier destroy this call does nothing.
            destroy();
            super.finalize();
        }

        @Override
        public ISensorProxy create(TSENSORTYPE type, ISensorObserver observer)
        {
            // This check runs only when Java assertions are enabled, and the same check guards
            // every forwarding method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_create(this.nativeRef, type, observer);
        }
        private native ISensorProxy native_create(long _nativeRef, TSENSORTYPE type, ISensorObserver observer);

        @Override
        public void setBLEDevicesScanFilter(ArrayList<String> filter)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBLEDevicesScanFilter(this.nativeRef, filter);
        }
        private native void native_setBLEDevicesScanFilter(long _nativeRef, ArrayList<String> filter);

        @Override
        public void setUuidMap(UuidMap map)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setUuidMap(this.nativeRef, map);
        }
        private native void native_setUuidMap(long _nativeRef,UuidMap map);

        @Override
        public void bleResetEnabled(boolean resetEnabled) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_bleResetEnabled(this.nativeRef, resetEnabled);
        }
        private native void native_bleResetEnabled(long _nativeRef, boolean resetEnabled);

        @Override
        public void requestWakelock(boolean requestAndroidWakelock) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_requestWakelock(this.nativeRef, requestAndroidWakelock);
        }
        private native void native_requestWakelock(long _nativeRef, boolean requestAndroidWakelock);

        @Override
        public void releaseWakelock(boolean releaseAndroidWakelock) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_releaseWakelock(this.nativeRef, releaseAndroidWakelock);
        }
        private native void native_releaseWakelock(long _nativeRef, boolean releaseAndroidWakelock);
    }
}
