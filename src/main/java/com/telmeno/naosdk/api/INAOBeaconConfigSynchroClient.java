package com.telmeno.naosdk.api;

import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.fota.BeaconState;
import com.telmeno.naosdk.fota.CampaignState;
import com.telmeno.naosdk.fota.INAOBeaconConfCommands;
import com.telmeno.naosdk.gatt.GattAction;
import com.telmeno.naosdk.gatt.INAOGattListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Interface for the client of NAObeacon Config Synchro
 */
public abstract class INAOBeaconConfigSynchroClient {
    /**
     * Provide the gatt action to execute.
     * @param gattOperation - the gatt action to execute
     */
    public abstract void onActionToExecute(GattAction gattOperation)
    ;

    /**
     * Provide the GATT listener.
     * @param gattator - the GATT listener
     */
    public abstract void setGattListener(INAOGattListener gattator)
    ;

    /**
     * Provide the interface to send beacon configuration commands.
     * @param beaconCommands - the interface to send beacon configuration commands
     */
    public abstract void setBeaconConfClient(INAOBeaconConfCommands beaconCommands)
    ;

    /**
     * Notify the client that the status of the mission changed.
     * @param beaconId - the concerned beacon id
     * @param campaignState - the campaign state
     */
    public abstract void onMissionStatusChanged(
            int beaconId,
            CampaignState campaignState)
    ;

    /**
     * Notify the client that the beacon status changed.
     * @param beaconId - the concerned beacon id
     * @param beaconState - the beacon state
     */
    public abstract void onBeaconStatusChanged(
            int beaconId,
            BeaconState beaconState)
    ;

    /**
     * Notify the client that an error has occurred.
     * @param errorID - the error id
     * @param message - the human readable error message
     */
    public abstract void onError(
            NAOERRORCODE errorID,
            String message)
    ;

    /**
     * Java handle for a native client object. Each override forwards its arguments, plus
     * nativeRef, to a native method of the same name.
     */
    private static final class CppProxy extends INAOBeaconConfigSynchroClient
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so nativeRef is never zero once an instance exists.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the previous flag atomically, so only the first caller reaches
            // nativeDestroy even when destroy races with finalize.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // The native object is released before super.finalize. If destroy was already called,
            // this is a no-op.
            destroy();
            super.finalize();
        }

        @Override
        public void onActionToExecute(GattAction gattOperation)
        {
            // This check runs only when assertions are enabled. Without them, calls after destroy
            // still go to native code with the same nativeRef.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onActionToExecute(this.nativeRef, gattOperation);
        }
        private native void native_onActionToExecute(long _nativeRef, GattAction gattOperation);

        @Override
        public void setGattListener(INAOGattListener gattator)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setGattListener(this.nativeRef, gattator);
        }
        private native void native_setGattListener(long _nativeRef, INAOGattListener gattator);

        @Override
        public void setBeaconConfClient(INAOBeaconConfCommands beaconCommands)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBeaconConfClient(this.nativeRef, beaconCommands);
        }
        private native void native_setBeaconConfClient(long _nativeRef, INAOBeaconConfCommands beaconCommands);

        @Override
        public void onMissionStatusChanged(
                int beaconId,
                CampaignState campaignState)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // beaconId is passed as a plain int; no range or existence check is made on this side.
            native_onMissionStatusChanged(this.nativeRef, beaconId, campaignState);
        }
        private native void native_onMissionStatusChanged(
                long _nativeRef,
                int beaconId,
                CampaignState campaignState);

        @Override
        public void onBeaconStatusChanged(
                int beaconId,
                BeaconState beaconState)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onBeaconStatusChanged(this.nativeRef, beaconId, beaconState);
        }
        private native void native_onBeaconStatusChanged(
                long _nativeRef,
                int beaconId,
                BeaconState beaconState);

        @Override
        public void onError(
                NAOERRORCODE errorID,
                String message)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onError(this.nativeRef, errorID, message);
        }
        private native void native_onError(
                long _nativeRef,
                NAOERRORCODE errorID,
                String message);
    }
}
