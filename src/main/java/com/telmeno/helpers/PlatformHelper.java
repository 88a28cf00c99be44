package com.telmeno.helpers;

import android.os.Handler;
import android.os.Looper;

import com.telmeno.naosdk.api.ThreadFunc;

/**
 * The engine's threads (from ThreadFactoryBase) and its access to the main thread.
 */
public class PlatformHelper extends ThreadFactoryBase {

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public boolean isMainThread() {
    // False on a thread without a looper, where myLooper is null.
    return Looper.myLooper() == Looper.getMainLooper();
  }

  @Override
  public void postToUIThread(final ThreadFunc function) {
    // Always queued, even on the main thread; function never runs inline.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        function.run();
      }
    });
  }
}
