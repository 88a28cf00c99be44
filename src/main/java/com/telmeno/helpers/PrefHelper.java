/*
 * Stores and reads typed values in one private SharedPreferences file named by a string resource,
 * and exposes the same operations to the SDK through PrefHelperAdapter. Every put opens an editor,
 * writes a single key and commits synchronously, so each call blocks until the write finishes and
 * is visible to the next get. Doubles are kept as their raw 64-bit pattern under putLong, because
 * SharedPreferences has no double type. The overloads taking a userId store the value under userId
 * joined directly to key.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmeno.R;
import com.telmeno.naosdk.api.IPrefHelper;

import java.util.Set;

/**
 * Keys are plain strings shared across all value types, so a key must always be written and read
 * with the same overload.
 */
public class PrefHelper {
    public static final String PREF_WAKE_UP_NOTIFIER_NAME = "[logger]wake_up_notifier";
    public static final String PREF_INSIDE_GEOFENCE_AREA  = "inside_geofence_area";
    public static final String PREF_INSIDE_MONITORING_REGION = "inside_beacon_region";
    public static final String PREF_GEOFENCE_METACIRCLE_DATA = "android_geofence_metacircle";
    public static final String PREF_PDB_METACIRCLE_DATA = "android_pdb_metacircle";
    public static final String PREF_BACKGROUND_SCAN_RECEIVER = "background_scan_receiver";
    public static final String PREF_APP_KEY = "[logger]logs_app_key";
    public static final String PREF_SERVICE_NAME = "[logger]service_name";
    public static final String PREF_USER_ID = "user_id";

    /**
     * The file is opened in MODE_PRIVATE and looked up on each call; Android caches
     * SharedPreferences instances by name, so repeated lookups return the same object.
     */
    public static SharedPreferences getAppSharedPrefs(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key,
                           boolean value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        editor.putBoolean(key, value);
        // commit() writes to disk on the calling thread and returns a success flag, which is not
        // used here.
        editor.commit();
    }

    public static void put(Context context, String userId, String key,
                           boolean value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        // There is no separator between the two parts: userId "u1" with key "flag" and userId "u"
        // with key "1flag" both land on "u1flag".
        editor.putBoolean(userId + key, value);
        editor.commit();
    }

    public static void putStringSet(Context context, String key, Set<String> values){
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    /**
     * The overload is chosen at compile time by argument type: put(ctx, k, 5) writes an int,
     * put(ctx, k, 5L) writes a long and put(ctx, k, 5.0) writes the bit pattern of a double.
     */
    public static void put(Context context, String key,
                           int value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void put(Context context, String key,
                           long value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void put(Context context, String key,
                           double value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        // doubleToRawLongBits keeps the exact bits, so a later get(double) restores the same
        // value; read with get(long), the key yields the raw bits instead, e.g. 1.0 comes back as
        // 4607182418800017408.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.commit();
    }

    public static void put(Context context, String key,
                           String value) {
        SharedPreferences.Editor editor = getAppSharedPrefs(context)
                .edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean get(Context context, String key,
                              boolean defValue) {
        // SharedPreferences throws ClassCastException when a key holds a different type, for
        // example a key written with the int overload and read here as a boolean.
        return getAppSharedPrefs(context).getBoolean(key, defValue);
    }

    public static boolean get(Context context, String userId, String key,
                              boolean defValue) {
        return getAppSharedPrefs(context).getBoolean(userId + key, defValue);
    }

    public static int get(Context context, String key,
                          int defValue) {
        return getAppSharedPrefs(context).getInt(key, defValue);
    }

    public static long get(Context context, String key,
                           long defValue) {
        return getAppSharedPrefs(context).getLong(key, defValue);
    }

    public static double get(Context context, String key,
                             double defValue) {
        // The default is converted to bits first, so for an absent key the round trip returns
        // defValue unchanged.
        return Double.longBitsToDouble(getAppSharedPrefs(context).
                getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public static String get(Context context, String key,
                             String defValue) {
        return getAppSharedPrefs(context).getString(key, defValue);
    }


    public static Set<String> getStringSet(Context context, String key, Set<String> defValue){
        return getAppSharedPrefs(context).getStringSet(key, defValue);
    }

    public static boolean contains(Context context, String key) {
        // True for a key of any stored type, including doubles kept as longs.
        return getAppSharedPrefs(context).contains(key);
    }

    /**
     * Inner, non-static class bound to the given Context, which is stored as passed and not
     * converted to the application context.
     */
    public class PrefHelperAdapter extends IPrefHelper {
        private Context context;

        public PrefHelperAdapter(Context context) {
            this.context = context;
        }

        /**
         * The userId variants read and write key userId + key, not key alone, as described at the
         * put overload above.
         */
        @Override
        public boolean getPreferenceBoolForKey(String userId, String key, boolean defValue) {
            return PrefHelper.get(this.context, userId, key, defValue);
        }

        @Override
        public void setPreferenceBoolForKey(String userId, String key, boolean value) {
            PrefHelper.put(this.context, userId, key, value);
        }

        @Override
        public boolean getPreferenceBool(String name, boolean defaultValue) {
            return PrefHelper.get(this.context, name, defaultValue);
        }

        @Override
        public void setPreferenceBool(String name, boolean value) {
            PrefHelper.put(this.context, name, value);
        }

        @Override
        public int getPreferenceInt(String name, int defaultValue) {
            return PrefHelper.get(this.context, name, defaultValue);
        }

        @Override
        public void setPreferenceInt(String name, int value) {
            PrefHelper.put(this.context, name, value);
        }

        @Override
        public long getPreferenceLong(String name, long defaultValue) {
            return PrefHelper.get(this.context, name, defaultValue);
        }

        @Override
        public void setPreferenceLong(String name, long value) {
            PrefHelper.put(this.context, name, value);
        }

        /**
         * Reads the raw-bit encoding written by setPreferenceDouble; a key written by
         * setPreferenceLong would be reinterpreted as a double bit pattern.
         */
        @Override
        public double getPreferenceDouble(String name, double defaultValue) {
            return PrefHelper.get(this.context, name, defaultValue);
        }

        @Override
        public void setPreferenceDouble(String name, double value) {
            PrefHelper.put(this.context, name, value);
        }

        @Override
        public String getPreferenceString(String name, String defaultValue) {
            return PrefHelper.get(this.context, name, defaultValue);
        }

        @Override
        public void setPreferenceString(String name, String value) {
            PrefHelper.put(this.context, name, value);
        }

        @Override
        public boolean contains(String name) {
            return PrefHelper.contains(this.context, name);
        }
    }
}
