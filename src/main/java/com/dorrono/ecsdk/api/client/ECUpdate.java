/*
 * Serializes the given ECUserData and sends it with the client token to "/client.update" as soon
 * as it is constructed. The completed response is parsed back into a new ECUserData for the
 * listener. Errors and progress are forwarded unchanged. With a null listener the request still
 * goes out and every callback is dropped.
 */
package com.dorrono.ecsdk.api.client;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

/**
 * Sends the user profile and push id to "/client.update" on construction. The listener may be
 * null.
 */
public class ECUpdate {
    private ECAPIListener<ECUserData> mListener;

    public ECUpdate(final Context context, final ECAPIListener<ECUserData> listener, final ECUserData userData, final ECClientData clientData) {
        mListener = listener;

        // Built once here; ECAPI then adds the token and common fields to this same object.
        JsonObject params = ECUtils.getAsJSONObject(userData);

        new ECAPI().sendRequest("/client.update", clientData, params, context, new ECAPIListener<JsonObject>() {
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
            // A 2xx body may still carry an error member, which becomes an onAPIError instead of a
            // result.
            ECError error = ECAPI.checkForError(jsonObject);
            if (error != null) {
                mListener.onAPIError(error);
                return;
            }

            try {
                // The whole response object, not a nested member, is mapped to ECUserData. A body
                // of the wrong shape throws JsonSyntaxException and is reported through onAPIError
                // instead of being thrown on the main thread.
                mListener.onAPICompleted((ECUserData) ECUtils.getFromJSON(jsonObject, ECUserData.class));
            } catch (JsonSyntaxException je) {
                Timber.e(je);
                mListener.onAPIError(new ECError(je));
            }
        }
    }
}
