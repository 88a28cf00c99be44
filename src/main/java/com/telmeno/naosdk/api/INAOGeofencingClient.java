/*
 * Receives geofencing callbacks: an alert fired for a rule, a change in proximity to a geofence,
 * and errors. Java code can subclass it to handle these events. The nested proxy instead wraps a
 * native handle and forwards each callback to native code, so one abstract type serves both
 * directions. The proxy's destroyed flag controls the handle's lifetime: explicit destroy or
 * finalization frees it at most once, and callbacks are expected only before that.
 */
package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NaoAlert;
import com.telmeno.naosdk.api.external.TALERTRULE;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class INAOGeofencingClient {

public abstract void onFireNaoAlert(NaoAlert nAOAlert, TALERTRULE alertRule);
public abstract void onGeofenceStatusChange(TALERTRULE geofenceId, int proximityState, String infosUpdate);
public abstract void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);

    private static final class CppProxy extends INAOGeofencingClient
    {
        /**
         * Opaque handle passed back as the first argument of every native call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused up front, so every proxy that exists carries a nonzero one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet makes the release idempotent even under races. If destroy runs explicitly
            // and again from finalize, only the first caller sees false and calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onFireNaoAlert(NaoAlert alert, TALERTRULE alertRule)
        {
            // Checked only when Java assertions are enabled; otherwise the call goes straight
            // through, so callers must stop using the proxy before destroying it.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onFireNaoAlert(this.nativeRef, alert, alertRule);
        }
        private native void native_onFireNaoAlert(long _nativeRef, NaoAlert alert, TALERTRULE alertRule);

        @Override
        public void onGeofenceStatusChange(TALERTRULE geofenceId, int proximityState, String infosUpdate)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onGeofenceStatusChange(this.nativeRef, geofenceId, proximityState, infosUpdate);
        }
        private native void native_onGeofenceStatusChange(long _nativeRef, TALERTRULE geofenceId, int proximityState, String infosUpdate);

        @Override
        public void onError(com.telmeno.naosdk.api.external.NAOERRORCODE error, String details)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, error, details);
        }
        private native void native_onError(long _nativeRef, com.telmeno.naosdk.api.external.NAOERRORCODE error, String details);
    }
}
