/*
 * Builds a DeviceInfo for this Android device from the build values, the application package name,
 * the http.agent property and an identifier read through getImei. getImei falls back to a fixed
 * default whenever the identifier cannot be read, and getDeviceInfo keeps only the identifier's
 * last four characters.
 */
package com.telmeno.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telmeno.naosdk.api.DeviceInfo;
import com.telmeno.naosdk.api.TMOBILETYPE;

/**
 * Lint's missing-permission check is switched off for the whole class, and the IMEI path checks
 * READ_PHONE_STATE itself at runtime.
 */
@SuppressLint("MissingPermission")
public class DeviceInfoHelper {

  /**
   * Returns the device IMEI, the ANDROID_ID from API 29 on, or a zero default.
   */
  public static String getImei(Context context) {
    String fullIMEI = "000000000000000";
    try {
      if (context == null) {
        Log.alwaysWarn(DeviceInfoHelper.class.getName(),
            "AndroidDeviceInfo: Context null: defaulting fullIMEI to " + fullIMEI);
        return fullIMEI;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // From API 29 on, the ANDROID_ID is used instead of the IMEI
        // ANDROID_ID is returned without the null or length check used for the IMEI below.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      }

      if (!PermissionUtils.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
        return fullIMEI;
      }
      TelephonyManager tm = (TelephonyManager)
          context.getSystemService(Context.TELEPHONY_SERVICE);

      String imei = tm.getDeviceId();
      Log.restricted(DeviceInfoHelper.class.getName(), "IMEI Settings.Secure.ANDROID_ID: "
          + imei);

      // Identifiers shorter than four characters are replaced by the default, which keeps the
      // last-four-characters cut in getDeviceInfo within range.
      if (imei == null || imei.length() < 4) {
        Log.restricted(DeviceInfoHelper.class.getName(),
            "IMEI could not be fetched; defaulting to  " + fullIMEI);
        return fullIMEI;
      }
      return imei;
    } catch (Exception e) {
      Log.alwaysError(DeviceInfoHelper.class.getName(),
          "AndroidDeviceInfo: issue getting IMEI. Set to: " + fullIMEI);
    }
    return fullIMEI;
  }

  public static DeviceInfo getDeviceInfo(Context context) {
    String imei = getImei(context);
    String imeiShort = imei.substring(imei.length() - 4);
    // Every character other than an ASCII letter or digit becomes a dash, e.g. "A B.1" gives
    // "A-B-1".
    String deviceModel = Build.MODEL.replaceAll("[^A-Za-z0-9]", "-");
    // No separator is added, so release "13" gives "Android13".
    String deviceOSVersion = "Android" + Build.VERSION.RELEASE;
    Log.alwaysWarn(DeviceInfoHelper.class.getName(), "Device model : \"" + deviceModel + "\"");
    String packageName = context.getApplicationContext().getPackageName();
    // System.getProperty returns null when http.agent is unset, and that null is passed on as is.
    String agentStr = System.getProperty("http.agent");
    return new DeviceInfo(TMOBILETYPE.MOBILE_ANDROID,
        deviceModel, imeiShort, agentStr, deviceOSVersion, packageName);
  }

}
