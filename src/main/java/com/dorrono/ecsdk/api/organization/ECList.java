/*
 * Requests the organization lists through ECAPI with a showAll flag. Each array present in the
 * reply is converted into a list of ECOrganizationData, keyed by its response name. KEYS fixes
 * which arrays are read, and any other keys in the response are ignored. Progress and transport
 * errors pass straight through, and with no listener the reply is not parsed.
 */
package com.dorrono.ecsdk.api.organization;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Fetches the organizations from "/organization.list" on construction. The listener gets a map
 * with the lists "orgs" (available), "joined" (selected) and "notActivated" (pending activation),
 * each present only when the response has that array.
 */
public class ECList {
    /**
     * Response keys copied into the result map; adding a key here is enough to have it parsed.
     */
    private static final String[] KEYS = {"orgs", "joined", "notActivated"};

    private ECAPIListener<Map<String, List<ECOrganizationData>>> mListener;

    public ECList(final Context context, final ECAPIListener<Map<String, List<ECOrganizationData>>> listener, final ECClientData clientData, final Boolean showAll) {
        mListener = listener;

        JsonObject params = new JsonObject();
        // A null showAll is sent as JSON null, because Gson's addProperty maps a null Boolean to
        // JsonNull.
        params.addProperty("showAll", showAll);

        new ECAPI().sendRequest("/organization.list", clientData, params, context, new ECAPIListener<JsonObject>() {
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

            Map<String, List<ECOrganizationData>> result = new HashMap<>();
            try {
                for (String key : KEYS) {
                    // Absent or non-array keys are left out of the map rather than mapped to empty
                    // lists, so callers must check for null. For example, a reply of
                    // {"orgs":[a,b],"joined":[]} gives orgs with 2 entries, joined empty, and no
                    // notActivated entry.
                    if (jsonObject.has(key) && jsonObject.get(key).isJsonArray()) {
                        List<ECOrganizationData> orgs = new ArrayList<>();
                        for (JsonElement org : jsonObject.getAsJsonArray(key)) {
                            orgs.add((ECOrganizationData) ECUtils.getFromJSON(org, ECOrganizationData.class));
                        }
                        result.put(key, orgs);
                    }
                }
            } catch (JsonSyntaxException je) {
                // One element that fails to parse discards the whole map, including lists already
                // built, and the listener gets only the error.
                Timber.e(je);
                mListener.onAPIError(new ECError(je));
                return;
            }
            mListener.onAPICompleted(result);
        }
    }
}
