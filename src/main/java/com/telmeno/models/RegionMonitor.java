/*
 * Tracks per-region enter and exit events through a RegionEventStore and decides when the whole
 * monitoring area is entered or left. recordEnter stores an enter event with its timestamp.
 * checkExitEvents turns stale regions into exit events. shouldTriggerEnter and shouldTriggerExit
 * flip the store's inside and exit-triggered flags, so each transition is reported once. All state
 * lives in the store, so a fresh instance over the same store continues where another left off.
 */
package com.telmeno.models;

import android.annotation.TargetApi;
import android.os.Build;

import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Set;

public class RegionMonitor {

    private final String TAG = RegionMonitor.class.getSimpleName();
    private final RegionEventStore store;


    public RegionMonitor(RegionEventStore store) {
        this.store = store;
    }

    private boolean isInsideRegion() {
        return  store.isInside();
    }

    private void setInsideRegion(boolean inside) {
        store.setInside(inside);
    }

    private void setRegionExited(boolean exited) {
        store.setExitTriggered(exited);
    }

    /**
     * Returns true only when this enter makes the area entered, as decided by shouldTriggerEnter.
     */
    public boolean recordEnter(String uid, Long timestamp) {
        store.putEvent(uid, 1); // 1: enter event
        store.putTimestamp(uid, timestamp);

        return shouldTriggerEnter();
    }

    public boolean checkExitEvents() {

        // Seconds without a sighting after which a region counts as exited.
        int exitAreaTime = store.getExitAreaTime();

        // default when no value is stored
        if (exitAreaTime == -1)
            exitAreaTime = 30;

        // The limit is in seconds and now is in milliseconds; the store does the comparison. With
        // no stored value, regions whose timestamps are older than 30 s become exit events.
        Set<String> exitedRegions = store.getEventsOlderThan(exitAreaTime, System.currentTimeMillis());

        for (String region : exitedRegions) {
            store.putEvent(region, 2); // 2: exit event
        }

        return exitedRegions.size() > 0;
    }

    public boolean shouldTriggerEnter() {

        // Fires only when exactly one region holds an enter event. With two regions entered before
        // this runs, the size is 2 and no enter is reported.
        if ((!isInsideRegion()) && store.getEventsByType(1).size() == 1 ) {
            Log.restricted(TAG,"shouldTriggEnterMonitoringRegion >> trigg Enter AREA");
            setInsideRegion(true);
            // Clearing the exit flag re-arms shouldTriggerExit for the next departure.
            setRegionExited(false);
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean shouldTriggerExit() {

        HashMap<String, Integer> events = store.getEventTypes();

        // exit only when no region is still entered and at least one has been exited
        if (!events.containsValue(1) && events.containsValue(2)) {
            // Once exited is set, later calls return false until enter clears it.
            if (!isExitTriggered()) {
                Log.restricted(TAG,"shouldTriggExitMonitoringRegion >> trigg Exit AREA");
                setRegionExited(true);
                setInsideRegion(false);
                return true;
            }
        }

        return false;
    }

    public void clearRegions() {
        store.clearEvents();
    }

    public boolean isExitTriggered() {
        return store.isExitTriggered();
    }

    /**
     * Forces the exit state and drops all events. A later recordEnter then sees a single enter and
     * reports entry again.
     */
    public void triggerExitRegion () {
        Log.alwaysWarn(TAG,">> triggExitRegion");
        setRegionExited(true);
        setInsideRegion(false);
        clearRegions();
    }

    public void setExitAreaTime(int seconds) {
        store.setExitAreaTime(seconds);
    }

    public int getExitCheckPeriod() {
        return store.getExitCheckPeriod();
    }

    public void setExitCheckPeriod(int seconds) {
        store.setExitCheckPeriod(seconds);
    }

    /**
     * Events map request ids to 1 for enter or 2 for exit. Getters for the stored times return -1
     * when nothing is set, as checked by callers.
     */
    public interface RegionEventStore {

        HashMap<String, Integer> getEventTypes();

        void clearEvents();

        void putEvent(String requestId, int eventType);

        void putTimestamp(String requestId, long timestamp);

        Set<String> getEventsByType(int type);

        Set<String> getEventsOlderThan(long seconds, long now);

        boolean isInside();

        void setInside(boolean inside);

        boolean isExitTriggered();

        void setExitTriggered(boolean exitTriggered);

        void setExitAreaTime(int seconds);

        int getExitAreaTime();

        void setExitCheckPeriod(int seconds);

        int getExitCheckPeriod();
    }
}
