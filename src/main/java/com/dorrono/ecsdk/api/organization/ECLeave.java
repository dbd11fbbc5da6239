/*
 * Sends the ids of the given organizations as {"orgIds":[3,8]} to the leave endpoint via ECAPI.
 * processResult then turns the reply into a Boolean for the listener. Progress and transport
 * errors pass straight through.
 */
package com.dorrono.ecsdk.api.organization;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Leaves the given organizations with "/organization.leave" on construction. The listener gets the
 * response's "success" flag.
 */
public class ECLeave {
    private ECAPIListener<Boolean> mListener;

    public ECLeave(final Context context, final ECAPIListener<Boolean> listener, final ECClientData clientData, final List<ECOrganizationData> organizations) {
        mListener = listener;

        JsonArray organizationsArray = new JsonArray();
        for (ECOrganizationData organizationData : organizations) {
            // Only the id of each organization is sent; an empty list sends an empty array.
            organizationsArray.add(organizationData.id);
        }

        JsonObject params = new JsonObject();
        params.add("orgIds", organizationsArray);

        new ECAPI().sendRequest("/organization.leave", clientData, params, context, new ECAPIListener<JsonObject>() {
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
        // With no listener the reply is ignored entirely, including any error it carries.
        if (mListener != null) {
            ECError error = ECAPI.checkForError(jsonObject);
            if (error != null) {
                mListener.onAPIError(error);
                return;
            }

            JsonElement success = jsonObject.get("success");
            // A missing, null, array or object "success" yields false. A primitive goes through
            // getAsBoolean, so true or "true" give true, while a number such as 1 gives false.
            mListener.onAPICompleted(success != null && success.isJsonPrimitive() && success.getAsBoolean());
        }
    }
}
