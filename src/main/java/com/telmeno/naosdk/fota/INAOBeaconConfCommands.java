package com.telmeno.naosdk.fota;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Commands that can be done using the beacon configuration manager.
 */
public abstract class INAOBeaconConfCommands {
    /**
     * Start a new beacon configuration mission associated to the campaign identifier.
     */
    public abstract void startMission(int missionId);

    /**
     * Stop the current beacon configuration mission.
     */
    public abstract void stopMission();

    /**
     * Get the status of a beacon configuration mission associated to the campaign identifier.
     */
    public abstract CampaignState getMissionState(int missionId);

    /**
     * Get the configuration loaded by the beacon configuration manager.
     */
    public abstract HashMap<Integer, BeaconConfiguration> getConfigs();

    /**
     * Get the beacons loaded by the beacon configuration manager.
     */
    public abstract HashMap<Integer, BeaconFota> getBeacons();

    /**
     * Get the campaigns loaded by the beacon configuration manager.
     */
    public abstract HashMap<Integer, CampaignFota> getMissions();

    /**
     * Get the mission loaded by the beacon configuration manager.
     */
    public abstract CampaignFota getMission(int missionId);

    /**
     * Get the status of a beacon associated to the beacon identifier and campaign identifier.
     */
    public abstract BeaconState getBeaconState(int beaconId, int missionId);

    /**
     * Get an attribute value, computed by the native part.
     */
    public static native String getAttrValue(String attr, byte[] versions);

    /**
     * Java side of a native object; every call passes nativeRef so the native code can find its
     * instance.
     */
    private static final class CppProxy extends INAOBeaconConfCommands {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle has no native object behind it, so it is refused at construction
            // rather than failing on first call.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        /**
         * Frees the native object; it must run at most once per handle.
         */
        private native void nativeDestroy(long nativeRef);

        public void destroy() {
            // getAndSet makes destroy idempotent and race free: only the first caller, explicit or
            // finalizer, frees the native object.
            if (!destroyed.getAndSet(true)) {
                nativeDestroy(this.nativeRef);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Frees the native object if the owner never called destroy; calling destroy before
            // that is still allowed, as the flag prevents a second free.
            destroy();
            super.finalize();
        }

        @Override
        public void startMission(int missionId) {
            // Only checked when assertions are enabled; otherwise a destroyed proxy still hands
            // its freed handle to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_startMission(this.nativeRef, missionId);
        }

        private native void native_startMission(long nativeRef, int missionId);

        @Override
        public void stopMission() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_stopMission(this.nativeRef);
        }

        private native void native_stopMission(long nativeRef);

        @Override
        public CampaignState getMissionState(int missionId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMissionState(this.nativeRef, missionId);
        }

        private native CampaignState native_getMissionState(long nativeRef, int missionId);

        @Override
        public HashMap<Integer, BeaconConfiguration> getConfigs() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getConfigs(this.nativeRef);
        }

        private native HashMap<Integer, BeaconConfiguration> native_getConfigs(long nativeRef);

        @Override
        public HashMap<Integer, BeaconFota> getBeacons() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBeacons(this.nativeRef);
        }

        private native HashMap<Integer, BeaconFota> native_getBeacons(long nativeRef);

        @Override
        public HashMap<Integer, CampaignFota> getMissions() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMissions(this.nativeRef);
        }

        private native HashMap<Integer, CampaignFota> native_getMissions(long nativeRef);

        @Override
        public CampaignFota getMission(int missionId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getMission(this.nativeRef, missionId);
        }

        private native CampaignFota native_getMission(long nativeRef, int missionId);

        @Override
        public BeaconState getBeaconState(int beaconId, int missionId) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getBeaconState(this.nativeRef, beaconId, missionId);
        }

        private native BeaconState native_getBeaconState(long nativeRef, int beaconId, int missionId);
    }
}
