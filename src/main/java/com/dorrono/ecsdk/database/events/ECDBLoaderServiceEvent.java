/*
 * Event object carrying one boolean, loaded, set by its constructor.
 */
package com.dorrono.ecsdk.database.events;

public class ECDBLoaderServiceEvent {
    public boolean loaded;

    public ECDBLoaderServiceEvent(boolean loaded) {
        this.loaded = loaded;
    }
}
