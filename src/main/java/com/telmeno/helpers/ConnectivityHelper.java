/*
 * Toggles and queries the Wi-Fi and Bluetooth radios, and reports whether any network is active,
 * through static methods on Android system services. Turning a radio on or off sends the request
 * and then blocks the calling thread. It polls the state until it matches or a time limit runs
 * out, so the boolean result is the observed state, not the request. The four toggling methods are
 * static synchronized, so they share the class lock, and a slow Bluetooth wait also delays any
 * Wi-Fi toggle. ConnectivityHelperAdapter exposes the same operations through IConnectivityHelper.
 */
package com.telmeno.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telmeno.naosdk.api.IConnectivityHelper;

public class ConnectivityHelper {
  private static final String TAG = "ConnectivityHelper";

  /**
   * An inner, non-static class, so an instance can only be created through an enclosing
   * ConnectivityHelper object; each method forwards to the matching static helper with the stored
   * context.
   */
  public class ConnectivityHelperAdapter extends IConnectivityHelper {

    private Context context;

    public ConnectivityHelperAdapter(Context context) {
      // Keeping the application context means the adapter holds no reference to the component that
      // was passed in, such as an Activity.
      this.context = context.getApplicationContext();
    }

    @Override
    public boolean turnWiFiON() {
      return enableWifi(context);
    }

    @Override
    public boolean turnWifiOFF() {
      return disableWifi(context);
    }

    @Override
    public boolean isWifiON() {
      return isWifiOn(context);
    }

    @Override
    public boolean turnBleON() {
      return enableBluetooth(context);
    }

    @Override
    public boolean turnBleOff() {
      return disableBluetooth(context);
    }

    @Override
    public boolean isBleON() {
      return isBluetoothOn(context);
    }

    @Override
    public boolean isOnline() {
      return isConnected(context);
    }

  }

  private static BluetoothAdapter getBluetoothAdapter(Context context) {
    final BluetoothManager bluetoothManager =
        (BluetoothManager) context.getApplicationContext()
            .getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter bluetooth;
    // From API 18 the adapter comes from BluetoothManager, and older releases use the static
    // default adapter; either way null means the device has no Bluetooth, which the toggling
    // methods report as failure.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      bluetooth = bluetoothManager.getAdapter();
    } else {
      bluetooth = BluetoothAdapter.getDefaultAdapter();
    }
    return bluetooth;
  }

  public static boolean isConnected(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // With no active network the result is null, so this reports false; a network that is still
    // connecting already counts as online.
    return (ni != null) && ni.isConnectedOrConnecting();
  }

  public static synchronized boolean disableBluetooth(Context context) {
    BluetoothAdapter bluetooth = getBluetoothAdapter(context);
    if (bluetooth == null) {
      Log.alwaysError(TAG, "Cannot get Bluetooth adapter");
      return false;
    }
    // Both on and turning-on trigger disable(), while off and turning-off return true at once
    // without any waiting.
    if (bluetooth.getState() == BluetoothAdapter.STATE_ON ||
        bluetooth.getState() == BluetoothAdapter.STATE_TURNING_ON) {
      Log.alwaysWarn(TAG, "bluetooth.disable()");
      bluetooth.disable();
    } else {
      Log.alwaysWarn(TAG, "Bluetooth hardware already stopped !");
      return true;
    }
    Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get stopped...");
    // i counts elapsed milliseconds and the loop breaks once i exceeds 3000, which happens after
    // 16 sleeps of 200 ms, so the wait lasts about 3.2 seconds at most; an interrupted sleep is
    // printed and not counted.
    int i = 0;
    while (bluetooth.getState() != BluetoothAdapter.STATE_OFF) {
      if (i > 3000) {
        break;
      }
      try {
        Thread.sleep(200);
        i += 200;
        Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get stopped...");
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // Success is decided by the state read after the wait, not by the call to disable().
    if (bluetooth.getState() == BluetoothAdapter.STATE_OFF) {
      Log.alwaysWarn(TAG, "Bluetooth hardware stopped !");
      return true;
    } else {
      Log.alwaysWarn(TAG, "Failed to stop bluetooth hardware !");
      return false;
    }
  }

  public static synchronized boolean enableBluetooth(Context context) {
    BluetoothAdapter bluetooth = getBluetoothAdapter(context);
    if (bluetooth == null) {
      Log.alwaysError(TAG, "Cannot get Bluetooth adapter");
      return false;
    }
    // A radio that is already on or turning on is reported as started immediately, without waiting
    // for STATE_ON.
    if (bluetooth.getState() != BluetoothAdapter.STATE_ON &&
        bluetooth.getState() != BluetoothAdapter.STATE_TURNING_ON) {
      Log.alwaysWarn(TAG, "bluetooth.enable()");
      bluetooth.enable();
    } else {
      Log.alwaysWarn(TAG, "Bluetooth hardware already started !");
      return true;
    }
    Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get started...");
    // Same budget as the disable wait: 16 polls of 200 ms, about 3.2 seconds, before giving up.
    int i = 0;
    while (bluetooth.getState() != BluetoothAdapter.STATE_ON) {
      if (i > 3000) {
        break;
      }
      try {
        Thread.sleep(200);
        i += 200;
        Log.alwaysWarn(TAG, "Waiting for bluetooth hardware to get started...");
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (bluetooth.getState() == BluetoothAdapter.STATE_ON) {
      Log.alwaysWarn(TAG, "Bluetooth hardware started !");
      return true;
    } else {
      Log.alwaysWarn(TAG, "Failed to start bluetooth hardware !");
      return false;
    }
  }

  /**
   * A device without a Bluetooth adapter has Bluetooth off.
   */
  private static boolean isBluetoothOn(Context context) {
    BluetoothAdapter bluetooth = getBluetoothAdapter(context);
    // A radio that is still turning on counts as off here.
    if (bluetooth != null && bluetooth.getState() == BluetoothAdapter.STATE_ON) {
      return true;
    } else {
      return false;
    }
  }

  private static WifiManager getWifiManager(Context context) {
    return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }


  public static synchronized boolean enableWifi(Context context) {
    WifiManager wifiManager = getWifiManager(context);
    if (wifiManager == null) {
      Log.alwaysError(TAG, "Cannot get WiFi manager");
      return false;
    }
    // The return value of setWifiEnabled is not used; success is judged only by polling
    // isWifiEnabled.
    wifiManager.setWifiEnabled(true);
    int waitCount = 0;
    // Polls up to 40 times at 250 ms, so the call can block for about 10 seconds.
    while (!wifiManager.isWifiEnabled() && waitCount < 40) {
      try {
        Thread.sleep(250);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      waitCount++;
    }
    if (!wifiManager.isWifiEnabled()) {
      return false;
    }
    return true;
  }

  public static synchronized boolean disableWifi(Context context) {
    WifiManager wifiManager = getWifiManager(context);
    if (wifiManager == null) {
      Log.alwaysError(TAG, "Cannot get WiFi manager");
      return false;
    }
    // Mirror of enableWifi: request off, then poll up to 40 times 250 ms until isWifiEnabled turns
    // false.
    wifiManager.setWifiEnabled(false);
    int waitCount = 0;
    while (wifiManager.isWifiEnabled() && waitCount < 40) {
      try {
        Thread.sleep(250);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      waitCount++;
    }
    if (wifiManager.isWifiEnabled()) {
      return false;
    }
    return true;
  }

  private static boolean isWifiOn(Context context) {
    boolean retVal = false;
    WifiManager wifiManager = getWifiManager(context);
    // if wifi is enabled:
    if (wifiManager.isWifiEnabled()) {
      retVal = true;
    }

    return retVal;
  }
}
