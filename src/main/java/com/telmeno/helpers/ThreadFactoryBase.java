package com.telmeno.helpers;

import androidx.annotation.NonNull;

import com.telmeno.naosdk.api.IPlatformThreadFactory;
import com.telmeno.naosdk.api.ThreadFunc;

/**
 * Runs each ThreadFunc on its own named daemon thread, so these threads never keep the process
 * alive.
 */
public abstract class ThreadFactoryBase extends IPlatformThreadFactory {

  @Override
  public void createThread(@NonNull final String name, @NonNull final ThreadFunc func) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        func.run();
      }
    }, name);
    thread.setDaemon(true);
    // The hook runs before start(), so subclasses can still set priority or an uncaught-exception
    // handler.
    onThreadCreated(thread);
    thread.start();
  }

  /**
   * Called with each new thread before it is started; derived classes may override it.
   */
  protected void onThreadCreated(Thread thread) {

  }

}
