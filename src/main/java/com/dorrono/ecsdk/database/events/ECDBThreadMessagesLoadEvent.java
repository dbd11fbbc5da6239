/*
 * Event object carrying the loaded messages of a thread, kept as the caller's list rather than a
 * copy.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

public class ECDBThreadMessagesLoadEvent {
    public List<ECEventBaseData> messages;

    public ECDBThreadMessagesLoadEvent(List<ECEventBaseData> messages) {
        this.messages = messages;
    }
}
