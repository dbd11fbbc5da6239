/*
 * Event object carrying one media item; the field holds the caller's reference.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECMediaData;

public class ECDBMediaChangeEvent {
    public ECMediaData media;

    public ECDBMediaChangeEvent(ECMediaData media) {
        this.media = media;
    }
}
