package com.dorrono.ecsdk.events;

import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

/**
 * Posted after an event list request: the new events, or the error. Every poster passes null as
 * the second argument.
 */
public class ECAPIEventListEvent {
    public List<ECEventBaseData> messages;
    public ECError error;

    public ECAPIEventListEvent(List<ECEventBaseData> messages, List<ECEventBaseData> updatedMessages, ECError error) {
        this.messages = messages;
        this.error = error;
    }
}
