/*
 * Event object carrying a message count together with an exclude flag, both set by the
 * constructor.
 */
package com.dorrono.ecsdk.database.events;

public class ECDBMessagesCountEvent {
    public int count;
    public boolean exclude;

    public ECDBMessagesCountEvent(int count, boolean exclude) {
        this.count = count;
        this.exclude = exclude;
    }
}
