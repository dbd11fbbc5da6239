/*
 * Event object carrying a count of created but unsent media.
 */
package com.dorrono.ecsdk.database.events;

public class ECDBCreatedUnSentMediaCountEvent {
    public int count;

    public ECDBCreatedUnSentMediaCountEvent(int count) {
        this.count = count;
    }
}
