/*
 * STAND-IN for Google Play services' GeofencingEvent.fromIntent (a host app, not to be had
 * here): a Robolectric shadow that reads the extras which ShadowLocationServices puts on the
 * transition intents it sends. An intent without them gives null, as a non-geofencing intent does.
 */
package com.telmeno.stubs;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@Implements(GeofencingEvent.class)
public class ShadowGeofencingEvent {

    @Implementation
    protected static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(ShadowLocationServices.EXTRA_TRANSITION))
            return null;
        List<Geofence> triggering = new ArrayList<>();
        for (String id : intent.getStringArrayListExtra(ShadowLocationServices.EXTRA_IDS)) {
            Geofence geofence = ShadowLocationServices.registered(id);
            triggering.add(geofence != null ? geofence : new Geofence.Builder().setRequestId(id)
                    .setCircularRegion(0, 0, 1).setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
        }
        try {
            Constructor<GeofencingEvent> constructor = GeofencingEvent.class.getDeclaredConstructor(
                    int.class, int.class, List.class, Location.class);
            constructor.setAccessible(true);
            return constructor.newInstance(-1, intent.getIntExtra(ShadowLocationServices.EXTRA_TRANSITION, -1),
                    triggering, intent.getParcelableExtra(ShadowLocationServices.EXTRA_LOCATION));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
