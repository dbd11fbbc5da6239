/*
 * Event object carrying a loaded list of event messages, kept as the caller's list rather than a
 * copy.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

public class ECDBMessagesLoadEvent {
    public List<ECEventBaseData> messages;

    public ECDBMessagesLoadEvent(List<ECEventBaseData> messages) {
        this.messages = messages;
    }
}
