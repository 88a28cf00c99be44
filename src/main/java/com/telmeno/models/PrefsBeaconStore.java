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


    /**
     * All stores use the application context, so holding them does not keep the caller's context
     * alive.
     */
    public PrefsBeaconStore(Context context) {
        stateStore = context.getApplicationContext().getSharedPreferences("beacons_area_states", 0);
        timestampStore = context.getApplicationContext().getSharedPreferences("beacon_area_timestamp", 0);
        settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * The cast assumes every entry in this file was stored as a long.
     */
    public HashMap<String, Long> getTimestamps() {
        return (HashMap<String,Long>) timestampStore.getAll(); }

    @Override
    public HashMap<String, Integer> getEventCounts() {
        // The cast assumes every entry in this file was stored as an int, as putEvent does.
        return (HashMap<String, Integer> ) stateStore.getAll();
    }

    /**
     * Clears counts and timestamps together so the two files keep the same keys.
     */
    @Override
    public void clearEvents() {
        stateStore.edit().clear().apply();
        timestampStore.edit().clear().apply();
    }

    @Override
    public void putEvent(String uuid, int newVal) {
        stateStore.edit().putInt(uuid, newVal).apply();
    }

    @Override
    public void putTimestamp(String uuid, long timestamp) {
        timestampStore.edit().putLong(uuid, timestamp).apply();
    }

    @Override
    public Set<String> getEventsByType(int type) {
        Set<String> result = new HashSet<>();
        for(Map.Entry<String, Integer> state : getEventCounts().entrySet()) {
            // Unboxed comparison, so every stored value must be an Integer.
            if(state.getValue() == type) {
                result.add(state.getKey());
            }
        }
        return result;
    }

    @Override
    public Set<String> getEventsBetween(long from, long intervalSec) {
        Set<String> result = new HashSet();
        for(Map.Entry<String, Long> ts : getTimestamps().entrySet()) {
            long time = ts.getValue();
            // Keeps a key when its timestamp plus from seconds (converted to milliseconds) is at
            // or below intervalSec; zero or negative timestamps are skipped.
            if(time > 0 && time+from*1000 <= intervalSec) {
                result.add(ts.getKey());
            }
        }
        return result;
    }
    @Override
    public boolean isInside() {
        return settings.getBoolean("is_enter_trigged", false);
    }

    @Override
    public void setInside(boolean isInside) {
        settings.edit().putBoolean("is_enter_trigged", isInside).apply();
    }

    @Override
    public boolean isActive() {
        return settings.getBoolean("is_exit_trigged", false);
    }

    @Override
    public void setActive(boolean isActive) {
        settings.edit().putBoolean("is_exit_trigged", isActive).apply();
    }

    /**
     * The status is stored under "exit_area_time", the same key getLastEventType reads.
     */
    @Override
    public void setEventStatus(int status) {
        settings.edit().putInt("exit_area_time", status).apply();
    }

    @Override
    public int getLastEventType() {
        return settings.getInt("exit_area_time", -1);
    }

    /**
     * The type is stored under "exit_period_job", the same key getStatus reads.
     */
    @Override
    public void setLastEventType(int status) {
        settings.edit().putInt( "exit_period_job", status).apply();
    }

    @Override
    public int getStatus() {
        return settings.getInt("exit_period_job", -1);
    }


}
