package com.dorrono.ecsdk.events;

import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

/**
 * Posted after an event send: the sent events, or the error.
 */
public class ECAPIEventSendEvent {
    public List<ECEventBaseData> events;
    public ECError error;

    public ECAPIEventSendEvent(List<ECEventBaseData> events, ECError error) {
        this.events = events;
        this.error = error;
    }
}
