package com.dorrono.ecsdk.ui.events;

import android.location.Location;

/**
 * Posted sticky by ECLocationHelper with each newer fix.
 */
public class ECLocationUpdateEvent {
    public final Location location;

    public ECLocationUpdateEvent(Location location) {
        this.location = location;
    }
}
