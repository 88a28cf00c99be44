/*
 * Abstract set of user-interface actions for a concrete subclass to implement: toasts, popups,
 * waiting screens with or without a timeout, a progress bar with an optional cancel callback,
 * notifications, alert dialogs and selection dialogs.
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

public abstract class IUIHelper {

    // Toasts

    public abstract void showToast(String message);

    // Popups

    public abstract void showPopup(String title, String message);

    // Waiting screens

    public abstract void showWaitingScreen(String message);

    public abstract void showWaitingScreenWithTimeOut(String message, int timeout);

    /**
     * Closes a waiting screen opened by either showWaitingScreen variant.
     */
    public abstract void dismissWaitingScreen();

    // Progress bars

    public abstract void showProgressBar(String title, String message, boolean cancelable, ICallback
            callback, boolean cancelButton);

    public abstract void hideProgressBar();

    public abstract void updateProgressBar(int progress);

    // Notifications

    public abstract void showNotification(String notificationUrl, String imageUrl, int timeout);

    public abstract void showAlertDialog(String title, String message, ICallback callback);

    public abstract void showSelectionDialog(String title, ArrayList<String> options, ICallback
            callback);

}
