/*
 * Exercises three engine adapters under Robolectric. PlatformHelper's thread creation and
 * main-thread posting are checked first. Then the connectivity adapter's online check is tested
 * against a shadowed active network, and MainThreadUiHelper's dialogs last. Posts and dialogs only
 * take effect once the test idles the main looper, so each UI or post check follows an idle step.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telmeno.helpers.ui.MainThreadUiHelper;
import com.telmeno.naosdk.api.IConnectivityHelper;
import com.telmeno.naosdk.api.ThreadFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J15: the engine's threads, main-thread posts, connectivity and UI.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {

    @Test
    public void engineThreadsAreNamedDaemonsAndPostsRunOnTheMainThread() throws Exception {
        final PlatformHelper platform = new PlatformHelper();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> name = new AtomicReference<>();
        final AtomicBoolean onMain = new AtomicBoolean(true);
        // The worker records its name, its daemon flag and its main-thread check, then releases
        // the latch. Atomics carry these values back to the test thread.
        platform.createThread("engine-worker", new ThreadFunc() {
            @Override
            public void run() {
                name.set(Thread.currentThread().getName() + (Thread.currentThread().isDaemon() ? " daemon" : ""));
                onMain.set(platform.isMainThread());
                done.countDown();
            }
        });
        // Waits up to five seconds for the worker; a false return means the thread never ran.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The name and the daemon flag are folded into one string, so one assertion checks both,
        // e.g. "engine-worker daemon".
        assertEquals("engine-worker daemon", name.get());
        assertFalse(onMain.get());
        // The test thread itself counts as the main thread here, the contrast to the worker's
        // false.
        assertTrue(platform.isMainThread());

        final AtomicBoolean ranOnMain = new AtomicBoolean(false);
        platform.postToUIThread(new ThreadFunc() {
            @Override
            public void run() {
                ranOnMain.set(platform.isMainThread());
            }
        });
        // The post is only queued, and idling the main looper runs it before ranOnMain is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ranOnMain.get());
    }

    @Test
    public void connectivityAdapterFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // ConnectivityHelperAdapter is an inner class, so it is created through a
        // ConnectivityHelper instance.
        IConnectivityHelper connectivity = new ConnectivityHelper().new ConnectivityHelperAdapter(context);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A connected Wi-Fi network set as the active network makes isOnline true.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(connectivity.isOnline());

        // With no active network at all, isOnline must return false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(connectivity.isOnline());
    }

    @Test
    public void uiHelperShowsOneDialogAtATimeAndATimeoutCancelsOnlyItsOwn() {
        // setup() takes the activity through its lifecycle so that dialogs can be shown on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainThreadUiHelper ui = new MainThreadUiHelper(activity);
        // Requests a waiting dialog with a 1000 ms timeout, which appears once the looper idles.
        ui.showWaitingScreenWithTimeOut("sync", 1000);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Showing a progress bar replaces the waiting dialog, which the next assertion checks is
        // no longer showing.
        ui.showProgressBar("download", "please wait", false, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());

        // Two seconds pass the waiting dialog's 1000 ms timeout. The progress dialog must still be
        // up, so that timeout dismissed only its own dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No toast may appear when the stale timeout fires.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
