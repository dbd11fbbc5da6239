/*
 * Event object carrying the loaded list of created messages that are still unsent, as event base
 * data.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

public class ECDBCreatedUnsentMessagesLoadEvent {
    public List<ECEventBaseData> messages;

    public ECDBCreatedUnsentMessagesLoadEvent(List<ECEventBaseData> messages) {
        this.messages = messages;
    }
}
