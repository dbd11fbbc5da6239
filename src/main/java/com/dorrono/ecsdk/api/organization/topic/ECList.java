/*
 * Fetches the topics of several organizations in one request and delivers them as a map from each
 * response key to a list of ECTopicData. The constructor collects each organization's id into an
 * orgIds array and starts the request through ECAPI immediately. Progress and transport errors go
 * straight to the caller's listener, and the completed response is routed to processResult.
 * processResult first checks the response with ECAPI.checkForError and then converts the topics
 * object. A null listener silences every callback.
 */
package com.dorrono.ecsdk.api.organization.topic;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ECList {

    private ECAPIListener<Map<String, List<ECTopicData>>> mListener;
    private JsonObject mParams;

    public ECList(final Context context, final ECAPIListener<Map<String, List<ECTopicData>>> listener, final ECClientData clientData, final List<ECOrganizationData> organizations){
        mListener = listener;

        mParams = new JsonObject();
        JsonArray organizationsArray = new JsonArray();
        // An empty organizations list still sends the request, with orgIds as an empty array.
        for(ECOrganizationData organizationData: organizations) {
            organizationsArray.add(organizationData.id);
        }

        mParams.add("orgIds", organizationsArray);

        ECAPI service = new ECAPI();
        service.sendRequest("/organization.topic.list", clientData, mParams, context, new ECAPIListener<JsonObject>() {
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

    private void processResult(JsonObject jsonObject) {
        if (mListener != null) {
            ECError error = ECAPI.checkForError(jsonObject);
            if (error != null) {
                mListener.onAPIError(error);
                return;
            }

            // The map starts empty and stays empty when the response has no topics object, so in
            // that case callers get an empty map, not an error.
            Map<String, List<ECTopicData>> topicData = new HashMap<>();

            try {
                if(jsonObject.has("topics") && jsonObject.get("topics").isJsonObject()) {
                    JsonObject topics = jsonObject.getAsJsonObject("topics");
                    if(topics != null) {
                        // Each key of topics becomes a map key holding its array converted element
                        // by element in array order. For example, topics {"4": [t1, t2]} yields
                        // the key "4" mapped to a two-item list.
                        for (String topicKey : topics.keySet()) {
                            JsonArray value = topics.getAsJsonArray(topicKey);
                            List<ECTopicData> topicDatas = new ArrayList<>();
                            for (JsonElement topic : value) {
                                topicDatas.add((ECTopicData) ECUtils.getFromJSON(topic, ECTopicData.class));
                            }
                            topicData.put(topicKey, topicDatas);
                        }
                    }
                }
                mListener.onAPICompleted(topicData);
            }catch(JsonSyntaxException je){
                Timber.e(je);
                mListener.onAPIError((new ECError(je)));
                return;
            }
        }

    }

}
