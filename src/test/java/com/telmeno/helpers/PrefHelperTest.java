/*
 * Checks that PrefHelper's adapter stores strings, ints, doubles and per-user booleans in the
 * SDK's shared preference file. It also checks that values read back as written and that absent
 * keys are reported.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.telmeno.R;
import com.telmeno.naosdk.api.IPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's preference store (J15).
 */
@RunWith(RobolectricTestRunner.class)
public class PrefHelperTest {

    @Test
    public void adapterWritesAndReadsThroughTheSdkPreferenceFile() {
        Context context = RuntimeEnvironment.getApplication();
        // PrefHelperAdapter is an inner class, so it is built on a PrefHelper instance.
        IPrefHelper prefs = new PrefHelper().new PrefHelperAdapter(context);

        prefs.setPreferenceString("site", "office");
        prefs.setPreferenceInt("count", 3);
        prefs.setPreferenceDouble("ratio", 0.25);
        // The boolean is stored for user "user1" under the section-prefixed key "[logger]enabled".
        prefs.setPreferenceBoolForKey("user1", "[logger]enabled", true);

        assertEquals("office", prefs.getPreferenceString("site", null));
        assertEquals(3, prefs.getPreferenceInt("count", 0));
        // A delta of 0 requires the double to come back exactly: 0.25 in, 0.25 out.
        assertEquals(0.25, prefs.getPreferenceDouble("ratio", 0), 0);
        assertTrue(prefs.contains("site"));
        assertFalse(prefs.contains("missing"));

        // The section+key form is what PrefHelper.get(ctx, userId, key, ...) reads.
        assertTrue(PrefHelper.get(context, "user1", "[logger]enabled", false));
        assertTrue(prefs.getPreferenceBoolForKey("user1", "[logger]enabled", false));
        // The same key under another user falls back to the default false, so values are kept
        // apart per user.
        assertFalse(prefs.getPreferenceBoolForKey("user2", "[logger]enabled", false));

        // Reading the file named by R.string.preference_file_key directly shows that the adapter
        // wrote to that file.
        SharedPreferences file = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        assertEquals("office", file.getString("site", null));
    }
}
