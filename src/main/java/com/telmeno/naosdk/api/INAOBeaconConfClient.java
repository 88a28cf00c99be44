/*
 * Beacon-configuration client: it is given a GATT listener and a beacon configuration service,
 * supplies a cloud URL, a UI helper and a crash log helper, and receives errors as an NAOERRORCODE
 * plus message. The nested CppProxy wraps a native handle and forwards each of the six methods to
 * a matching native method, passing the handle first. Its native object is released at most once,
 * by destroy or by finalize.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.fota.IBeaconConfService;
import com.telmeno.naosdk.gatt.INAOGattListener;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOBeaconConfClient {

    /**
     * The two setters take the objects the configuration work uses: a GATT listener and a beacon
     * configuration service.
     */
    public abstract void setBeaconConfGattListener(INAOGattListener gattListener);
    public abstract void setBeaconConfService(IBeaconConfService bTService);
    /**
     * The getters return values from the implementation; nothing is cached in this class.
     */
    public abstract String getCloudURL();
    public abstract IUIHelper getUIHelper();
    public abstract ICrashLogHelper getCrashLogHelper();
    /**
     * Errors carry an NAOERRORCODE enum value plus free text.
     */
    public abstract void onError(NAOERRORCODE errorCode, String errorMessage);

    private static final class CppProxy extends INAOBeaconConfClient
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
            // Whichever of destroy or finalize runs first releases the native object; the other
            // does nothing.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void setBeaconConfGattListener(INAOGattListener gattListener)
        {
            // The listener reference is passed straight to native code; this proxy keeps no copy
            // of it.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBeaconConfGattListener(this.nativeRef, gattListener);
        }
        private native void native_setBeaconConfGattListener(long _nativeRef, INAOGattListener gattListener);

        @Override
        public void setBeaconConfService(IBeaconConfService service)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBeaconConfService(this.nativeRef, service);
        }
        private native void native_setBeaconConfService(long _nativeRef, IBeaconConfService service);

        @Override
        public String getCloudURL()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCloudURL(this.nativeRef);
        }
        private native String native_getCloudURL(long _nativeRef);

        @Override
        public IUIHelper getUIHelper()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each call goes to native code again, since the returned helper is not cached.
            return native_getUIHelper(this.nativeRef);
        }
        private native IUIHelper native_getUIHelper(long _nativeRef);

        @Override
        public ICrashLogHelper getCrashLogHelper()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCrashLogHelper(this.nativeRef);
        }
        private native ICrashLogHelper native_getCrashLogHelper(long _nativeRef);

        @Override
        public void onError(NAOERRORCODE errorCode, String error)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, errorCode, error);
        }
        private native void native_onError(long _nativeRef, NAOERRORCODE errorCode, String error);
    }
}
