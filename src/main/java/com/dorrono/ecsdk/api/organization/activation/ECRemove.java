/*
 * Sends a request that removes an organization's activation and reports the outcome to the
 * caller's listener. The constructor builds the request body and starts the request through ECAPI
 * straight away. It wraps the caller's listener in an inner one: progress and transport errors
 * pass straight through, and a completed response goes to processResult. processResult turns an
 * error found by ECAPI.checkForError into onAPIError and otherwise hands over the raw JsonObject.
 * With a null listener every callback is dropped.
 */
package com.dorrono.ecsdk.api.organization.activation;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

public class ECRemove {
    private ECAPIListener<JsonObject> mListener;
    private JsonObject mParams;

    public ECRemove(final Context context, final ECAPIListener<JsonObject> listener, final ECClientData clientData, final ECOrganizationData organizationData){
        mListener = listener;

        mParams = new JsonObject();

        // Only the organization's id goes into the request body, under the key id.
        mParams.addProperty("id", organizationData.id);

        ECAPI service = new ECAPI();
        service.sendRequest("/organization.activation.remove", clientData, mParams, context, new ECAPIListener<JsonObject>() {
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

    /**
     * An error found in the response goes to onAPIError and returns before onAPICompleted can be
     * called.
     */
    protected void processResult(JsonObject jsonObject) {
        if (mListener != null) {
            ECError error = ECAPI.checkForError(jsonObject);
            if (error != null) {
                mListener.onAPIError(error);
                return;
            }

            try {
                mListener.onAPICompleted(jsonObject);
            }catch(JsonSyntaxException je){
                Timber.e(je);
                mListener.onAPIError((new ECError(je)));
                return;
            }
        }

    }

}
