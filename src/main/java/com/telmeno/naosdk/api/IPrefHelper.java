/*
 * Abstract preference store. Typed getters return the given default when a key is absent, and the
 * matching setters write values. Booleans can also live under a named section. The constants are
 * shared key names.
 */
package com.telmeno.naosdk.api;

public abstract class IPrefHelper {
    public static final String PREF_AUTO_PDBS_SYNCHRO = "auto_pdbs_synchro";
    public static final String PREF_GEOFENCES_NUMBER_OVERLOAD = "geofences_number_overload";
    public static final String PREF_PDBS_SIZE_OVERLOAD = "pdbs_size_overload";

    /**
     * Only booleans have section-scoped variants; every other type is addressed by name alone.
     */
    public abstract boolean getPreferenceBoolForKey(String section, String key, boolean defaultvalue);

    public abstract void setPreferenceBoolForKey(String section, String key, boolean value);

    public abstract boolean getPreferenceBool(String name, boolean defaultvalue);

    public abstract void setPreferenceBool(String name, boolean value);

    public abstract int getPreferenceInt(String name, int defaultvalue);

    public abstract void setPreferenceInt(String name, int value);

    public abstract long getPreferenceLong(String name, long defaultvalue);

    public abstract void setPreferenceLong(String name, long value);

    public abstract double getPreferenceDouble(String name, double defaultvalue);

    public abstract void setPreferenceDouble(String name, double value);

    public abstract String getPreferenceString(String name, String defaultvalue);

    public abstract void setPreferenceString(String name, String value);

    /**
     * Reports whether a name is present, independent of its type.
     */
    public abstract boolean contains(String name);

}
