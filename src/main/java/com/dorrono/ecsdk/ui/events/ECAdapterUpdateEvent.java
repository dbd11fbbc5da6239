package com.dorrono.ecsdk.ui.events;

/**
 * Posted by the media adapters after a media item was removed from their list.
 */
public class ECAdapterUpdateEvent {
}
