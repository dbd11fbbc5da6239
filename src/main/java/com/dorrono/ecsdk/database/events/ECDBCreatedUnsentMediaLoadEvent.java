/*
 * Event object carrying the loaded list of created media that have not been sent yet.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECMediaData;

import java.util.List;

public class ECDBCreatedUnsentMediaLoadEvent {
    public List<ECMediaData> media;

    public ECDBCreatedUnsentMediaLoadEvent(List<ECMediaData> media) {
        this.media = media;
    }
}
