/*
 * Event object carrying one loaded event message, stored by reference.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

public class ECDBMessageLoadEvent {
    public ECEventBaseData message;

    public ECDBMessageLoadEvent(ECEventBaseData message) {
        this.message = message;
    }
}
