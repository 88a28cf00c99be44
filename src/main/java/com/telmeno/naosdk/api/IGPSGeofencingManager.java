/*
 * Registers lists of GPS geofences under a named provider. It also exposes fixed string
 * identifiers for metacircles and providers. CppProxy forwards the list and provider name,
 * together with its native handle, to native code, and releases that handle at most once.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IGPSGeofencingManager {

    /**
     * Public string constants; this class only defines them and reads none of them itself.
     */
    public static final String SITES_METACIRCLE_ID = "sites_metacircle";
    public static final String PDBS_METACIRCLE_ID = "pdbs_metacircle";

    /**
     * The two provider names defined here are candidate values for the providerName argument
     * below.
     */
    public static final String PDB_PROVIDER = "pdb_provider";
    public static final String GEOFENCES_PROVIDER = "geofences_provider";

    /**
     * Takes the whole list in one call rather than one geofence at a time, keyed by providerName.
     */
    public abstract void registerGPSGeofences(ArrayList<GeofenceOS> geofences, String providerName);

    private static final class CppProxy extends IGPSGeofencingManager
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
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void registerGPSGeofences(ArrayList<GeofenceOS> geofences, String providerName)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The ArrayList is handed to native code as-is, so the native side reads the
            // GeofenceOS objects themselves.
            native_registerGPSGeofences(this.nativeRef, geofences, providerName);
        }
        private native void native_registerGPSGeofences(long _nativeRef, ArrayList<GeofenceOS> geofences, String providerName);
    }
}
