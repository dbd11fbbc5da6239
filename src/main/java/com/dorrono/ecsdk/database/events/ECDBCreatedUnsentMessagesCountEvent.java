/*
 * Event object carrying the count of created messages not yet sent.
 */
package com.dorrono.ecsdk.database.events;

public class ECDBCreatedUnsentMessagesCountEvent {
    public int count;

    public ECDBCreatedUnsentMessagesCountEvent(int count) {
        this.count = count;
    }
}
