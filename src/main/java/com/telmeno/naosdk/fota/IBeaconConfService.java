/*
 * Declares operations on beacon configuration missions: setting a cloud token and site,
 * downloading, starting and stopping missions, and sending reports. It also covers querying a
 * mission's beacons, their target configuration and their states, and synchronizing a single
 * beacon directly. setBeaconConfListener hands over an IBeaconConfListener, and setGattInterface
 * hands over the GattInterface. The nested CppProxy implements every method by asserting it has
 * not been destroyed, then passing its native handle and the arguments to the matching native
 * method and returning whatever that method returns. It is released by the same once-only destroy
 * and finalize pattern as the listener proxy.
 */
package com.telmeno.naosdk.fota;

import com.telmeno.naosdk.gatt.GattInterface;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IBeaconConfService {
    /**
     * The token arrives under the parameter name bearer, and the proxy passes the string to native
     * code unchanged.
     */
    public abstract void setCloudToken(String bearer);

    public abstract void setSiteID(int siteId);

    public abstract void downloadMissions();

    public abstract void startMission(int missionId, boolean restart);

    /**
     * Takes no mission id, unlike startMission, so it cannot name one mission among several.
     */
    public abstract void stopMission();

    public abstract void sendMissionsReports();

    public abstract ArrayList<Beacon> getBeaconsFromMission(int missionId);

    /**
     * Lookups are keyed by mission id, and this one also by beacon id. The proxy returns the
     * native result without checks, so whatever comes back, null included, reaches the caller
     * unchanged.
     */
    public abstract BeaconConfiguration getBeaconConfToSynchronize(int missionId, int beaconId);

    public abstract void setGattInterface(GattInterface gattInterface);

    public abstract void setBeaconConfListener(IBeaconConfListener listener);

    public abstract MissionState getMissionState(int missionId);

    public abstract BeaconState getBeaconState(int missionId, int beaconId);

    public abstract void setBLESettings(BLESettings settings);

    public abstract BLESettings getBLESettings();

    /**
     * Both synchronize methods take BLE settings as an argument on each call, separately from the
     * settings supplied through setBLESettings.
     */
    public abstract void synchronizeBeaconWithConf(Beacon beacon, BeaconConfiguration configuration, BLESettings settings);

    /**
     * Takes no BeaconConfiguration, unlike synchronizeBeaconWithConf, so only the beacon and the
     * settings reach native code.
     */
    public abstract void synchronizeEncryptBeaconWithConf(Beacon beacon, BLESettings settings);

    /** Proxy forwarding IBeaconConfService calls to a native object. */
    private static final class CppProxy extends IBeaconConfService
    {
        /**
         * Handle of the native service, passed first by every forwarding method.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // The same zero-handle check as the listener proxy, so a proxy is never built around a
            // zero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy()
        {
            // The atomic test-and-set ensures that repeated or concurrent destroy calls release
            // the native service only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected void finalize() throws java.lang.Throwable
        {
            // destroy runs before the superclass finalizer, so a proxy that was never destroyed
            // explicitly still releases its native object when finalized.
            destroy();
            super.finalize();
        }

        private native void native_setCloudToken(long nativeRef, String bearer);
        @Override
        public void setCloudToken(String bearer)
        {
        // This check guards each forwarded call only when JVM assertions are enabled. Otherwise
        // the call also proceeds after destroy.
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_setCloudToken(this.nativeRef, bearer);
        }

        private native void native_setSiteID(long nativeRef, int siteId);
        @Override
        public void setSiteID(int siteId)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_setSiteID(this.nativeRef, siteId);
        }

        private native void native_downloadMissions(long nativeRef);
        @Override
        public void downloadMissions()
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_downloadMissions(this.nativeRef);
        }

        private native void native_startMission(long nativeRef, int missionId, boolean restart);
        @Override
        public void startMission(int missionId, boolean restart)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_startMission(this.nativeRef, missionId, restart);
        }

        private native void native_stopMission(long nativeRef);
        @Override
        public void stopMission()
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_stopMission(this.nativeRef);
        }

        private native void native_sendMissionsReports(long nativeRef);
        @Override
        public void sendMissionsReports()
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_sendMissionsReports(this.nativeRef);
        }

        private native ArrayList<Beacon> native_getBeaconsFromMission(long nativeRef, int missionId);
        @Override
        public ArrayList<Beacon> getBeaconsFromMission(int missionId)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // The native list is returned as produced, with no copy or check on the Java side.
            return native_getBeaconsFromMission(this.nativeRef, missionId);
        }

        private native BeaconConfiguration native_getBeaconConfToSynchronize(long nativeRef, int missionId, int beaconId);
        @Override
        public BeaconConfiguration getBeaconConfToSynchronize(int missionId, int beaconId)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            return native_getBeaconConfToSynchronize(this.nativeRef, missionId, beaconId);
        }

        private native void native_setGattInterface(long nativeRef, GattInterface gattInterface);
        @Override
        public void setGattInterface(GattInterface gattInterface)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // The GattInterface is passed to native code as is, and this proxy keeps no Java field
            // referring to it.
            native_setGattInterface(this.nativeRef, gattInterface);
        }

        private native void native_setBeaconConfListener(long nativeRef, IBeaconConfListener listener);
        @Override
        public void setBeaconConfListener(IBeaconConfListener listener)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // The listener is likewise handed to native code without being stored on the Java
            // side.
            native_setBeaconConfListener(this.nativeRef, listener);
        }

        private native MissionState native_getMissionState(long nativeRef, int missionId);
        @Override
        public MissionState getMissionState(int missionId)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            return native_getMissionState(this.nativeRef, missionId);
        }

        private native BeaconState native_getBeaconState(long nativeRef, int missionId, int beaconId);
        @Override
        public BeaconState getBeaconState(int missionId, int beaconId)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // A pure forward: the enum comes from native code, and the lookup is scoped by both
            // mission id and beacon id.
            return native_getBeaconState(this.nativeRef, missionId, beaconId);
        }

        private native void native_setBLESettings(long nativeRef, BLESettings bleSettings);
        @Override
        public void setBLESettings(BLESettings bleSettings)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // BLESettings fields are final, so the object passed here cannot be altered afterwards
            // through that reference.
            native_setBLESettings(this.nativeRef, bleSettings);
        }

        private native BLESettings native_getBLESettings(long nativeRef);
        @Override
        public BLESettings getBLESettings()
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // No Java-side field caches the settings, so each call crosses to native code.
            return native_getBLESettings(this.nativeRef);
        }

        private native void native_synchronizeBeaconWithConf(long nativeRef, Beacon beacon, BeaconConfiguration beaconConf, BLESettings bleSettings);
        @Override
        public void synchronizeBeaconWithConf(Beacon beacon, BeaconConfiguration beaconConf, BLESettings bleSettings)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_synchronizeBeaconWithConf(this.nativeRef, beacon, beaconConf, bleSettings);
        }

        private native void native_synchronizeEncryptBeaconWithConf(long nativeRef, Beacon beacon, BLESettings bleSettings);
        @Override
        public void synchronizeEncryptBeaconWithConf(Beacon beacon, BLESettings bleSettings)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            // Returns void, so the Java caller receives no result from this call.
            native_synchronizeEncryptBeaconWithConf(this.nativeRef, beacon, bleSettings);
        }
    }
}
