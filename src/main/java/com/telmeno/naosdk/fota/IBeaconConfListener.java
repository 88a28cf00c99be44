/*
 * Declares the callbacks for missions found, mission and beacon state changes, flash loss, beacon
 * counts, firmware versions and signal strength. Java code can subclass it directly. The nested
 * CppProxy implements every callback by forwarding it to a native method along with its native
 * handle. A proxy is built with a non-zero handle, used, and released once, either by an explicit
 * destroy or during finalization.
 */
package com.telmeno.naosdk.fota;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IBeaconConfListener {
    public abstract void onMissionsFound(ArrayList<BeaconConfMission> missionList);

    public abstract void onMissionStateChanged(int missionId, MissionState newState);

    public abstract void onBeaconStateChanged(int beaconId, BeaconState newState);

    public abstract void onBeaconFlashLostDetected(int beaconId);

    public abstract void onBeaconsSeen(int beaconCount);

    public abstract void onBeaconVersionFound(int beaconId, BluespotVersion version);

    public abstract void onBeaconRSSIChanged(int beaconId, int rssi);

    /** Proxy forwarding IBeaconConfListener calls to a native object. */
    private static final class CppProxy extends IBeaconConfListener
    {
        /**
         * This opaque handle is passed unchanged as the first argument of every native call. It is
         * final, so a proxy always refers to the same native object.
         */
        private final long nativeRef;
        /**
         * Starts false and is only ever set to true, recording that the native object has been
         * released.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected up front, so no proxy exists whose native calls would
            // receive zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        public void destroy()
        {
            // getAndSet returns the previous flag atomically. Only the first of several destroy
            // calls sees false and releases the native object, including concurrent calls or a
            // destroy followed by finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        @Override
        protected void finalize() throws java.lang.Throwable
        {
            // Finalization reuses destroy, so an object that was already destroyed explicitly is
            // not released a second time.
            destroy();
            super.finalize();
        }

        private native void native_onMissionsFound(long nativeRef, ArrayList<BeaconConfMission> missionList);
        @Override
        public void onMissionsFound(ArrayList<BeaconConfMission> missionList)
        {
        // These assertions run only when JVM assertions are enabled. When they are disabled, the
        // call goes ahead to native code even after destroy.
        assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onMissionsFound(this.nativeRef, missionList);
        }

        private native void native_onMissionStateChanged(long nativeRef, int missionId, MissionState newState);
        @Override
        public void onMissionStateChanged(int missionId, MissionState newState)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_onMissionStateChanged(this.nativeRef, missionId, newState);
        }

        private native void native_onBeaconStateChanged(long nativeRef, int beaconId, BeaconState newState);
        @Override
        public void onBeaconStateChanged(int beaconId, BeaconState newState)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconStateChanged(this.nativeRef, beaconId, newState);
        }

        private native void native_onBeaconFlashLostDetected(long nativeRef, int beaconId);
        @Override
        public void onBeaconFlashLostDetected(int beaconId)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconFlashLostDetected(this.nativeRef, beaconId);
        }

        private native void native_onBeaconsSeen(long nativeRef, int beaconCount);
        @Override
        public void onBeaconsSeen(int beaconCount)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconsSeen(this.nativeRef, beaconCount);
        }

        private native void native_onBeaconVersionFound(long nativeRef, int beaconId, BluespotVersion version);
        @Override
        public void onBeaconVersionFound(int beaconId, BluespotVersion version)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconVersionFound(this.nativeRef, beaconId, version);
        }

        private native void native_onBeaconRSSIChanged(long nativeRef, int beaconId, int rssi);
        @Override
        public void onBeaconRSSIChanged(int beaconId, int rssi)
        {
        assert !
    this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconRSSIChanged(this.nativeRef, beaconId, rssi);
        }
    }
}
