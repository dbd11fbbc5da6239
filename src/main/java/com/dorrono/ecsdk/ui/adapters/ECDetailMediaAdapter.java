package com.dorrono.ecsdk.ui.adapters;

import com.dorrono.ecsdk.api.model.event.ECMediaData;

/**
 * Media rows of a message detail list; each row view is tagged with its MediaHolder.
 */
public class ECDetailMediaAdapter {

    public static class MediaHolder {
        public ECMediaData hMedia;
    }
}
