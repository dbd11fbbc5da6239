/*
 * Event object pairing an int code with a single event message, both set by the constructor.
 */
package com.dorrono.ecsdk.database.events;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

public class ECDBEventChangeEvent {
    public int code;
    public ECEventBaseData message;

    public ECDBEventChangeEvent(int code, ECEventBaseData message) {
        this.code = code;
        this.message = message;
    }
}
