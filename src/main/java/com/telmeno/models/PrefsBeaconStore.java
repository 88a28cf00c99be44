/*
 * Persists RegionMonitor's region state in three SharedPreferences files. One maps each request id
 * to an int event type, one maps each request id to a long timestamp in milliseconds, and the
 * default preferences hold the inside and exit flags and two timing ints. Every write goes through
 * apply, so the change is visible to later reads at once while the disk write happens in the
 * background.
 */
package com.telmeno.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrefsBeaconStore implements RegionMonitor.RegionEventStore {
    private final SharedPreferences stateStore;
    private final SharedPreferences timestampStore;
    private final SharedPreferences settings;


    public PrefsBeaconStore(Context context) {
        stateStore = context.getApplicationContext().getSharedPreferences("beacons_area_states", 0);
        timestampStore = context.getApplicationContext().getSharedPreferences("beacon_area_timestamp", 0);
        settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The unchecked cast assumes every value in the timestamp file is a Long, which is what
     * putTimestamp writes.
     */
    public HashMap<String, Long> getTimestamps() {
        return (HashMap<String,Long>) timestampStore.getAll(); }

    @Override
    public HashMap<String, Integer> getEventTypes() {
        return (HashMap<String, Integer> ) stateStore.getAll();
    }

    /**
     * Clears only the per-id event types and timestamps. The inside and exit flags and the timing
     * settings stay as they were.
     */
    @Override
    public void clearEvents() {
        stateStore.edit().clear().apply();
        timestampStore.edit().clear().apply();
    }

    @Override
    public void putEvent(String requestId, int eventType) {
        stateStore.edit().putInt(requestId, eventType).apply();
    }

    @Override
    public void putTimestamp(String requestId, long timestamp) {
        timestampStore.edit().putLong(requestId, timestamp).apply();
    }

    /**
     * Scans every stored event type, unboxing each Integer to compare it with type. An empty store
     * gives an empty set.
     */
    @Override
    public Set<String> getEventsByType(int type) {
        Set<String> result = new HashSet<>();
        for(Map.Entry<String, Integer> state : getEventTypes().entrySet()) {
            if(state.getValue() == type) {
                result.add(state.getKey());
            }
        }
        return result;
    }

    /**
     * For example, a timestamp of 10000 ms with seconds 30 gives 40000, so the key is included
     * when now is 40000 or later.
     */
    @Override
    public Set<String> getEventsOlderThan(long seconds, long now) {
        Set<String> result = new HashSet();
        for(Map.Entry<String, Long> ts : getTimestamps().entrySet()) {
            long time = ts.getValue();
            // Keeps a key when its timestamp plus the given seconds (converted to milliseconds) is
            // at or before now; zero or negative timestamps are skipped.
            if(time > 0 && time+seconds*1000 <= now) {
                result.add(ts.getKey());
            }
        }
        return result;
    }
    /**
     * Falls back to false when the flag has never been written or after defaults are wiped.
     */
    @Override
    public boolean isInside() {
        return settings.getBoolean("is_enter_trigged", false);
    }

    @Override
    public void setInside(boolean isInside) {
        settings.edit().putBoolean("is_enter_trigged", isInside).apply();
    }

    @Override
    public boolean isExitTriggered() {
        return settings.getBoolean("is_exit_trigged", false);
    }

    @Override
    public void setExitTriggered(boolean exitTriggered) {
        settings.edit().putBoolean("is_exit_trigged", exitTriggered).apply();
    }

    @Override
    public void setExitAreaTime(int seconds) {
        settings.edit().putInt("exit_area_time", seconds).apply();
    }

    /**
     * A return of -1 means the value was never set. getExitCheckPeriod uses the same sentinel,
     * which BeaconMonitor takes as "keep the scheduler's current period".
     */
    @Override
    public int getExitAreaTime() {
        return settings.getInt("exit_area_time", -1);
    }

    @Override
    public void setExitCheckPeriod(int seconds) {
        settings.edit().putInt( "exit_period_job", seconds).apply();
    }

    @Override
    public int getExitCheckPeriod() {
        return settings.getInt("exit_period_job", -1);
    }


}
