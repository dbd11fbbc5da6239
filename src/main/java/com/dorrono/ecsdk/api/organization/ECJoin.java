/*
 * Builds one join request for a list of organizations, sends it through ECAPI, and routes the
 * reply through processResult to the listener. The request body looks like
 * {"organizations":[{"id":7,"registrationFields":[...]}]}. The given list is kept by reference, so
 * the registration field updates made on reply land on the caller's own objects. Progress and
 * transport errors pass straight through. The listener may be null, in which case the join still
 * runs but nothing is reported.
 */
package com.dorrono.ecsdk.api.organization;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECRegistrationFieldData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import timber.log.Timber;

/**
 * Joins the given organizations with "/organization.join" on construction, sending each id with
 * its registration fields. The registration fields the server returns are merged into the given
 * organization objects before the listener gets the returned array.
 */
public class ECJoin {
    /**
     * May be null; every call on it is guarded.
     */
    private ECAPIListener<JsonArray> mListener;
    /**
     * The same list the caller passed, not a copy; processResult updates its elements in place.
     */
    private List<ECOrganizationData> mOrganizations;

    public ECJoin(final Context context, final ECAPIListener<JsonArray> listener, final ECClientData clientData, final List<ECOrganizationData> organizations) {
        mListener = listener;
        mOrganizations = organizations;

        JsonArray organizationsArray = new JsonArray();
        for (ECOrganizationData organizationData : organizations) {
            JsonObject org = new JsonObject();
            org.addProperty("id", organizationData.id);
            JsonArray fields = new JsonArray();
            // An organization with no registration fields still sends an empty array rather than
            // omitting the key.
            if (organizationData.registrationFields != null) {
                for (ECRegistrationFieldData field : organizationData.registrationFields) {
                    fields.add(ECUtils.getAsJSONObject(field));
                }
            }
            org.add("registrationFields", fields);
            organizationsArray.add(org);
        }

        JsonObject params = new JsonObject();
        params.add("organizations", organizationsArray);

        new ECAPI().sendRequest("/organization.join", clientData, params, context, new ECAPIListener<JsonObject>() {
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
        // A server-reported error ends handling before any organization is touched.
        ECError error = ECAPI.checkForError(jsonObject);
        if (error != null) {
            if (mListener != null) {
                mListener.onAPIError(error);
            }
            return;
        }

        // A missing or non-array "organizations" key becomes an empty array. Nothing is then
        // merged, and the listener receives an empty array as a success.
        JsonArray joined = jsonObject.has("organizations") && jsonObject.get("organizations").isJsonArray()
                ? jsonObject.getAsJsonArray("organizations") : new JsonArray();
        try {
            // Every returned entry is offered to every given organization. For example, 2 returned
            // entries and 3 given organizations make 6 updateRegistrationFields calls.
            for (JsonElement org : joined) {
                for (ECOrganizationData organizationData : mOrganizations) {
                    organizationData.updateRegistrationFields(org.getAsJsonObject());
                }
            }
        } catch (JsonSyntaxException je) {
            // A JsonSyntaxException stops the merge partway. Organizations already updated keep
            // their changes, while the listener gets only the error.
            Timber.e(je);
            if (mListener != null) {
                mListener.onAPIError(new ECError(je));
            }
            return;
        }
        if (mListener != null) {
            // Runs after the merge, so the listener sees organizations that already hold the
            // returned fields.
            mListener.onAPICompleted(joined);
        }
    }
}
