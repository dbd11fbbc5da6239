/*
 * Event object carrying a list of event messages, stored as the given list reference.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

public class ECDBEventsChangeEvent {
    public List<ECEventBaseData> messages;

    public ECDBEventsChangeEvent(List<ECEventBaseData> messages) {
        this.messages = messages;
    }
}
