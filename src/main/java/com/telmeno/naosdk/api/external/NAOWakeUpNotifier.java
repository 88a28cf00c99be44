package com.telmeno.naosdk.api.external;

import android.app.Notification;
import android.content.Context;

import com.telmeno.R;
import com.telmeno.helpers.ui.NotificationHelper;

/**
 * Listens for wake-up area entry/exit events.
 * Extend this class to receive the area callbacks.
 */
public abstract class NAOWakeUpNotifier {

    //#region Fields
    private Context context;
    //#endregion

    //#region abstract methods
    /**
     * Triggered method called when a geozone node is intruded.
     *
     */
    public abstract void onEnterBeaconArea();

    /**
     * Triggered method called when a geozone node is exited.
     *
     */
    public void onExitBeaconArea () {
        //Overriding this method is optional.
    }

    /**
     * Triggered when a geozone node is entered.
     *
     */
    public void onEnterGPSArea () {
        //Overriding this method is optional.
    }

    /**
     * Triggered when a geozone node is exited.
     *
     */
    public void onExitGPSArea () {
        //Overriding this method is optional.
    }

    /**
     * This callback is optional and does nothing by default.
     */
    public void onExitCoverage() {

    }


    //#endregion

    //#region Methods
    public Notification wakeUpNotification() {
        // Requires setContext to have been called first; a null context throws here.
        String appName = getContext().getString(R.string.pst_notification_name);
        return NotificationHelper.buildNotification(getContext(), appName, getContext().getString(R.string.pst_notification_name), android.R.drawable.ic_dialog_info, NotificationHelper.createNotificationChannel(getContext()),false, false, false, null, null);
    }
    public Context getContext() {
        return context;
    }

    /**
     * Must be set before wakeUpNotification is used.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    //#endregion

}
