package com.dorrono.ecsdk.ui.events;

import com.dorrono.ecsdk.api.model.event.ECEventData;

/**
 * Posted when the user taps a row's reply button; the message list opens the reply bar for it.
 */
public class ECReplyMessageEvent {
    public final ECEventData eventData;

    public ECReplyMessageEvent(ECEventData eventData) {
        this.eventData = eventData;
    }
}
