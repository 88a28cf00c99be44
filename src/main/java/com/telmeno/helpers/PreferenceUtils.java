/*
 * Thin wrappers over one private SharedPreferences file whose name comes from a string resource.
 * Writers commit each key at once, and readers return false for booleans and null for strings when
 * a key is missing.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmeno.R;

public class PreferenceUtils {

    public static SharedPreferences getPreferences(Context context)
    {
        return context
                .getSharedPreferences(
                        context.getString(R.string.preference_file_key),
                        Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread and returns whether it succeeded; that
        // result is ignored here.
        editor.commit();
    }

    public static void putString(Context context, String key, String value)
    {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key)
    {
        return getPreferences(context) .getBoolean(key, false);
    }

    public static String getString(Context context, String key)
    {
        return getPreferences(context).getString(key, null);
    }
}
