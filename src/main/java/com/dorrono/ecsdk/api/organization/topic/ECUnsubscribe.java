/*
 * Unsubscribes from a set of topics within one organization through a single request and hands the
 * raw response to the caller's listener. The request body, built in the constructor, pairs an
 * array of topic ids with the organization id, and the request starts through ECAPI right away.
 * Progress and transport errors are forwarded as they arrive. Completed responses pass through
 * processResult, which reports errors found by ECAPI.checkForError in place of success. A null
 * listener receives nothing.
 */
package com.dorrono.ecsdk.api.organization.topic;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import timber.log.Timber;

public class ECUnsubscribe {
    private ECAPIListener<JsonObject> mListener;
    private JsonObject mParams;

    public ECUnsubscribe(final Context context, final ECAPIListener<JsonObject> listener, final ECClientData clientData, final ECOrganizationData organizationData, final List<ECTopicData> topicDatas){
        mListener = listener;

        mParams = new JsonObject();
        JsonArray topicsArray = new JsonArray();
        // Ids are added in list order; for example, two topics give
        // {"topics":[id1,id2],"orgId":orgId}. An empty list yields an empty topics array.
        for(ECTopicData topicData: topicDatas) {
            topicsArray.add(topicData.id);
        }
        mParams.add("topics", topicsArray);
        mParams.addProperty("orgId", organizationData.id);

        ECAPI service = new ECAPI();
        service.sendRequest("/organization.topic.unsubscribe", clientData, mParams, context, new ECAPIListener<JsonObject>() {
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
     * An error response returns after onAPIError. A JsonSyntaxException thrown from onAPICompleted
     * is logged and passed to onAPIError too.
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
