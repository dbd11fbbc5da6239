/*
 * Builds form fields from an ECMediaData and sends them with its file as a multipart upload. On
 * success it writes the server's identifiers back into the same ECMediaData before handing it to
 * the listener. The public constructor fixes the event media path, while a subclass reuses the
 * whole flow with its own path through the protected constructor. Errors, progress and a null
 * listener are handled as in the other request classes.
 */
package com.dorrono.ecsdk.api.event.media;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

/**
 * Uploads one media file of a sent event to "/event.media.send" on construction. On success the
 * given ECMediaData gets the server's id, url and hash and sendingStatus 2, and is handed back.
 */
public class ECSend {
    /**
     * May be null, in which case the upload still runs but no result is processed.
     */
    private ECAPIListener<ECMediaData> mListener;
    /**
     * The caller's object; processResult changes it in place, so the caller sees the new id, url
     * and hash even without the callback value.
     */
    private ECMediaData mMedia;

    public ECSend(Context context, ECAPIListener<ECMediaData> listener, ECClientData clientData, ECMediaData media) {
        this("/event.media.send", listener, clientData, media);
    }

    /**
     * The file goes up as a multipart part; the media fields, flat lat/lon and the owning event's
     * eventId/eventEchoId go as plain form fields.
     */
    protected ECSend(String path, ECAPIListener<ECMediaData> listener, ECClientData clientData, ECMediaData media) {
        mListener = listener;
        mMedia = media;

        JsonObject params = ECUtils.getAsJSONObject(media);
        // The nested gps object is replaced by top-level lat and lon fields; with gps null neither
        // is sent.
        params.remove("gps");
        if (media.gps != null) {
            params.addProperty("lat", media.gps.lat);
            params.addProperty("lon", media.gps.lon);
        }
        // Set explicitly so both fields are present whatever the serialized media held. A null
        // value becomes a JSON null, which the multipart path then drops.
        params.addProperty("eventId", media.eventId);
        params.addProperty("eventEchoId", media.eventEchoId);

        new ECAPI().sendMultipartRequest(path, clientData, params, media, new ECAPIListener<JsonObject>() {
            @Override
            public void onAPICompleted(JsonObject object) {
                processResult(object);
            }

            @Override
            public void onAPIProgress(final long progress, final long total) {
                if (mListener != null) {
                    mListener.onAPIProgress(progress, total);
                }
            }

            @Override
            public void onAPIError(ECError error) {
                if (mListener != null) {
                    mListener.onAPIError(error);
                }
            }
        });
    }

    protected void processResult(JsonObject jsonObject) {
        if (mListener != null) {
            ECError error = ECAPI.checkForError(jsonObject);
            if (error != null) {
                mListener.onAPIError(error);
                return;
            }

            JsonElement mediaJson = jsonObject.get("media");
            // A media member that is missing or not an object, for example null or a string, is an
            // error.
            if (mediaJson == null || !mediaJson.isJsonObject()) {
                mListener.onAPIError(new ECError("No Media Returned"));
                return;
            }
            try {
                // Parsing happens before any field is assigned, so a JsonSyntaxException leaves
                // mMedia untouched. Only id, url and hash are copied from the server's copy; its
                // other fields are ignored.
                ECMediaData uploaded = (ECMediaData) ECUtils.getFromJSON(mediaJson, ECMediaData.class);
                mMedia.id = uploaded.id;
                mMedia.url = uploaded.url;
                mMedia.hash = uploaded.hash;
                mMedia.sendingStatus = 2;
            } catch (JsonSyntaxException je) {
                Timber.e(je);
                mListener.onAPIError(new ECError(je));
                return;
            }
            mListener.onAPICompleted(mMedia);
        }
    }
}
