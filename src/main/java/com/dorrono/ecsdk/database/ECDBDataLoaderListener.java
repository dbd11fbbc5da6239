/*
 * Callback that receives a loaded list of event messages.
 */
package com.dorrono.ecsdk.database;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;

import java.util.List;

public interface ECDBDataLoaderListener {
    void messagesLoaded(List<ECEventBaseData> messages);
}
