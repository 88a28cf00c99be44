/*
 * Implements IUIHelper by forwarding each call to an inner helper that draws toasts, dialogs,
 * progress bars and notifications on one Activity. The outer methods can be called from any
 * thread, because each one posts a Runnable to a Handler on the main looper. The UI work therefore
 * runs on the main thread in posting order, and each call returns before anything is shown. The
 * inner helper keeps a single ProgressDialog reference that the waiting screens and the progress
 * bar share. Showing one replaces the other, and hide, update and dismiss act on whichever is
 * current.
 */
package com.telmeno.helpers.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.telmeno.naosdk.api.ICallback;
import com.telmeno.naosdk.api.IUIHelper;

import java.util.ArrayList;

public class MainThreadUiHelper extends IUIHelper {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread calls in.
     */
    Handler mainHandler;
    ActivityUiHelper activityUi;

    public MainThreadUiHelper(Activity activity) {
        mainHandler = new Handler(Looper.getMainLooper());
        // Created here with the Activity; every later call reaches it only through mainHandler.
        activityUi = new ActivityUiHelper(activity);
    }

    @Override
    public void showToast(final String msg) {
        // The arguments are final so the Runnable can capture them. The same post-and-forward
        // pattern is repeated in each method below.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showToast(msg);
            }
        });
    }

    @Override
    public void showPopup(final String title, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showPopup(title, message);
            }
        });
    }

    @Override
    public void showWaitingScreen(final String operationName) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showWaitingScreen(operationName);
            }
        });
    }

    @Override
    public void showWaitingScreenWithTimeOut(final String operationName, final int timeInMilliseconds) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showWaitingScreenWithTimeOut(operationName, timeInMilliseconds);
            }
        });
    }

    @Override
    public void dismissWaitingScreen() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.dismissWaitingScreen();
            }
        });
    }

    @Override
    public void showProgressBar(final String title, final String message, final boolean cancelable, final ICallback callback, final boolean forkAndBuild) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showProgressBar(title, message, cancelable, callback, forkAndBuild);
            }
        });
    }

    @Override
    public void hideProgressBar() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.hideProgressBar();
            }
        });
    }

    @Override
    public void updateProgressBar(final int progressStatus) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.updateProgressBar(progressStatus);
            }
        });
    }

    @Override
    public void showNotification(final String title, final String description, final int notificationId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showNotification(title, description, notificationId);
            }
        });
    }

    @Override
    public void showAlertDialog(final String title, final String description, final ICallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showAlertDialog(title, description, callback);
            }
        });

    }

    @Override
    public void showSelectionDialog(final String title, final ArrayList<String> options, final ICallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activityUi.showSelectionDialog(title, options, callback);
            }
        });
    }

    /**
     * Does the actual UI work, relying on the outer posts to run it on the main thread. The toast,
     * popup, progress and waiting-screen methods do nothing once the activity is finishing. The
     * notification and dialog methods do not check for that.
     */
    private class ActivityUiHelper extends IUIHelper {
        Activity activity;
        ProgressDialog progressDialog;

        public ActivityUiHelper(Activity activity) {
            this.activity = activity;
            // Starts out non-null, so hideProgressBar and updateProgressBar have a dialog to act
            // on before anything has been shown.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        public void showToast(final String msg) {
            if (this.activity.isFinishing()) return;
            Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void showPopup(final String title, final String message) {
            if (this.activity.isFinishing()) return;
            final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 ms, then shows a dialog whose OK button has no listener, so
            // pressing it only closes the dialog.
            vibrator.vibrate(500);

            new AlertDialog.Builder(this.activity).setTitle(title)
                    .setMessage(message).setPositiveButton(
                    android.R.string.ok, null).setIcon(
                    android.R.drawable.ic_dialog_info).show();

        }

        @Override
        public void showProgressBar(final String title, final String message, final boolean cancelable, final ICallback callback, final boolean forkAndBuild) {
            if (this.activity.isFinishing()) return;
            // One dialog at a time: the one shown before would lose its last reference.
            dismissWaitingScreen();
            // Initiating Progress dialog
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancelable);
            // Only a cancelable dialog gets a Cancel button. Pressing it reports onSuccess with an
            // empty string, not onFailure.
            if (cancelable) {
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onSuccess("");
                    }
                });
            }
            // forkAndBuild switches to a horizontal bar from 0 to 100 that updateProgressBar
            // fills; otherwise the dialog keeps its default spinner style.
            if (forkAndBuild) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
            }
            progressDialog.show();
        }

        @Override
        public void hideProgressBar() {
            try {
                // Dismisses the current dialog but keeps the reference, unlike
                // dismissWaitingScreen. Any exception, including one from a reference cleared by
                // dismissWaitingScreen, is printed and ignored.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void updateProgressBar(int progressStatus) {
            // Example: 40 on a horizontal bar shows 40 of the maximum of 100 set in
            // showProgressBar.
            if (progressDialog != null) {
                progressDialog.setProgress(progressStatus);
            }
        }

        @Override
        public void showWaitingScreen(String status) {
            if (this.activity.isFinishing()) return;
            // Drops any dialog still showing before making the new one. The new dialog is not
            // cancelable by the user, so it stays until it is dismissed or replaced.
            dismissWaitingScreen();
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(status);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
        }

        @Override
        public void showWaitingScreenWithTimeOut(String status, int timeInMilliseconds) {
            if (this.activity.isFinishing()) return;
            dismissWaitingScreen();
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(status);
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
            // The timeout runnable calls cancel(), which fires this listener and shows the failure
            // toast.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showToast("Operation failed");
                }
            });
            // After the timeout, cancel() fires the cancel listener and shows "Operation failed",
            // unless this dialog was dismissed before; a dialog shown since is left alone.
            final ProgressDialog dialog = progressDialog;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing())
                        dialog.cancel();
                }
            };

            // new Handler() binds to the current thread's looper, which is the main one when this
            // is reached through the outer post.
            final Handler handler = new Handler();
            handler.postDelayed(r, timeInMilliseconds);

        }

        @Override
        public void dismissWaitingScreen() {
            // The null check lets this be called repeatedly. Clearing the field makes
            // updateProgressBar skip until a new dialog is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void showNotification(String title, String description, int notificationId) {
            // create a pending intent
            final Intent intent = new Intent(this.activity, this.activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A fresh action each time makes the intent differ from earlier ones.
            // PendingIntent.getActivity with request code 0 and flags 0 then creates a new
            // PendingIntent instead of returning an existing match. The flags bring an existing
            // instance of the activity to the top rather than stacking a new one.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pendingIntent = PendingIntent.getActivity(this.activity, 0, intent, 0);
            // setAutoCancel(false) keeps the notification after it is tapped, and posting again
            // with the same notificationId replaces the earlier one.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.activity)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setContentText(description)
                    .setAutoCancel(false)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

            // get the system's notification manager
            NotificationManager notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // show the notification
            notificationManager.notify(notificationId, notificationBuilder.build());

        }

        @Override
        public void showAlertDialog(String title, String description, final ICallback callback) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
            alert.setTitle(title)
                    .setMessage(description)
                    .setIcon(android.R.drawable.ic_dialog_info);
            // OK reports onSuccess. Cancel is added only when there is a callback to receive
            // onFailure, so a null callback leaves only OK.
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) callback.onSuccess("");
                        }
                    });
            if (callback != null) {
                alert.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) callback.onFailure("");
                            }
                        });
            }
            alert.show();

        }

        @Override
        public void showSelectionDialog(String title, final ArrayList<String> options, final ICallback callback) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(this.activity);
            builderSingle.setTitle(title);
            // Options appear in list order. Tapping one reports that string through onSuccess and
            // closes the dialog; cancel reports onFailure.
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.activity, android.R.layout.select_dialog_singlechoice);

            for (String option : options) {
                arrayAdapter.add(option);
            }
            builderSingle.setNegativeButton(
                    "cancel",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) callback.onFailure("");
                            dialog.dismiss();
                        }
                    });

            builderSingle.setAdapter(
                    arrayAdapter,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String strName = arrayAdapter.getItem(which);
                            if (callback != null) callback.onSuccess(strName);
                            dialog.dismiss();
                        }
                    });
            builderSingle.show();
        }

    }
}
