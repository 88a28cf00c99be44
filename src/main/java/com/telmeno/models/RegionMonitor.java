package com.telmeno.models;

import android.annotation.TargetApi;
import android.os.Build;

import com.telmeno.helpers.Log;

import java.util.HashMap;
import java.util.Set;

/**
 * Tracks per-region enter and exit events in a store and decides when the whole area is entered or
 * left.
 */
public class RegionMonitor {

    private final String TAG = RegionMonitor.class.getSimpleName();
    private final RegionEventStore listener;


    public RegionMonitor(RegionEventStore listener) {
        this.listener = listener;
    }

    private boolean isInsideRegion() {
        return  listener.isInside();
    }

    private void setInsideRegion(boolean inside) {
        listener.setInside(inside);
    }

    private void setRegionExited(boolean exited) {
        // Note the store's active flag holds the exited value, so isSiteActive reports true once
        // exited.
        listener.setActive(exited);
    }

    public boolean recordEnter(String uid, Long timestamp) {
        // The stored event type per region is 1 for enter and 2 for exit.
        listener.putEvent(uid, 1); // 1: enter event
        listener.putTimestamp(uid, timestamp);

        return shouldTriggerEnter();
    }

    public boolean checkExitEvents() {

        // The stored last event type serves as the lower bound of the time range queried below.
        int lastType = listener.getLastEventType();

        // default when no value is stored
        if (lastType == -1)
            lastType = 30;

        // Every region returned is marked exited, replacing any earlier enter for that region.
        Set<String> exitedRegions = listener.getEventsBetween(lastType, System.currentTimeMillis());

        for (String region : exitedRegions) {
            listener.putEvent(region, 2); // 2: exit event
        }

        return exitedRegions.size() > 0;
    }

    public boolean shouldTriggerEnter() {

        // Fires only on the first entered region while outside; a second region (count 2) does not
        // fire again.
        if ((!isInsideRegion()) && listener.getEventsByType(1).size() == 1 ) {
            Log.restricted(TAG,"shouldTriggEnterMonitoringRegion >> trigg Enter AREA");
            setInsideRegion(true);
            setRegionExited(false);
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean shouldTriggerExit() {

        HashMap<String, Integer> events = listener.getEventCounts();

        // exit only when no region is still entered and at least one has been exited
        if (!events.containsValue(1) && events.containsValue(2)) {
            // Once exited is set (stored as active), later calls return false until enter clears
            // it.
            if (!isSiteActive()) {
                Log.restricted(TAG,"shouldTriggExitMonitoringRegion >> trigg Exit AREA");
                setRegionExited(true);
                setInsideRegion(false);
                return true;
            }
        }

        return false;
    }

    public void clearRegions() {
        listener.clearEvents();
    }

    public boolean isSiteActive() {
        return listener.isActive();
    }

    public void triggerExitRegion () {
        Log.alwaysWarn(TAG,">> triggExitRegion");
        setRegionExited(true);
        setInsideRegion(false);
        // Stored events are cleared too, so the next enter counts from zero.
        clearRegions();
    }

    public void setStatus(int status) {
        listener.setEventStatus(status);
    }

    public int getState() {
        return listener.getStatus();
    }

    public void setLastStatus(int status) {
        listener.setLastEventType(status);
    }

    public interface RegionEventStore {

        HashMap<String, Integer> getEventCounts();

        void clearEvents();

        void putEvent(String requestId, int eventType);

        void putTimestamp(String requestId, long timestamp);

        Set<String> getEventsByType(int type);

        Set<String> getEventsBetween(long from, long to);

        boolean isInside();

        void setInside(boolean inside);

        boolean isActive();

        void setActive(boolean active);

        void setEventStatus(int status);

        int getLastEventType();

        void setLastEventType(int eventType);

        int getStatus();
    }
}
