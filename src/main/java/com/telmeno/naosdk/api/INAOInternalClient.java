/*
 * Internal channel between the positioning engine and Java. getMonitoredSensors reports which
 * sensor types to watch, and the other methods receive translated beacon lists, before and after a
 * filter, plus errors. The nested proxy forwards every call, with its stored handle, to a matching
 * native method. A destroyed flag ensures that destroy, called directly or from finalize, releases
 * the native side at most once.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOInternalClient {
    /**
     * The only method here that returns data; the proxy passes back whatever list the native side
     * builds.
     */
    public abstract ArrayList<TSENSORTYPE> getMonitoredSensors();

    public abstract void onBleListTranslated(ArrayList<LoggerBeaconData> bleList);

    /**
     * Same list type as onBleListTranslated, delivered separately for the filtered beacon set.
     */
    public abstract void onPdbFilteredBleListTranslated(ArrayList<LoggerBeaconData> bleList);

    public abstract void onError(NAOERRORCODE error, String info);

    private static final class CppProxy extends INAOInternalClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, so no Java code outside this file can create a proxy; native code reaching it
         * through JNI is not bound by that access check.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first of any number of destroy calls sees false and frees the native
            // object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Lets garbage collection release the native object if destroy was never called; the
         * shared flag prevents a second release.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public ArrayList<TSENSORTYPE> getMonitoredSensors()
        {
            // Assertion only; with assertions off, a destroyed proxy still forwards the call.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMonitoredSensors(this.nativeRef);
        }
        private native ArrayList<TSENSORTYPE> native_getMonitoredSensors(long _nativeRef);

        @Override
        public void onBleListTranslated(ArrayList<LoggerBeaconData> bleList)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBleListTranslated(this.nativeRef, bleList);
        }
        private native void native_onBleListTranslated(long _nativeRef, ArrayList<LoggerBeaconData> bleList);

        @Override
        public void onPdbFilteredBleListTranslated(ArrayList<LoggerBeaconData> bleList)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onPdbFilteredBleListTranslated(this.nativeRef, bleList);
        }
        private native void native_onPdbFilteredBleListTranslated(long _nativeRef, ArrayList<LoggerBeaconData> bleList);

        @Override
        public void onError(NAOERRORCODE error, String info)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, error, info);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE error, String info);
    }
}
