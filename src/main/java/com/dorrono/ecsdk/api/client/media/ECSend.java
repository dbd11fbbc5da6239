package com.dorrono.ecsdk.api.client.media;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;

/**
 * Uploads one media file of the user (profile media) to "/client.media.send"; same form and
 * result as the event media upload.
 */
public class ECSend extends com.dorrono.ecsdk.api.event.media.ECSend {

    public ECSend(Context context, ECAPIListener<ECMediaData> listener, ECClientData clientData, ECMediaData media) {
        super("/client.media.send", listener, clientData, media);
    }
}
