/*
 * Builds the register request from an ECUserData, optionally pinning a device id and filling the
 * push id from preferences, and sends it to "/client.register" as soon as it is constructed.
 * Progress and errors pass straight through to the listener. A completed response is checked for
 * an error member and a token, and the token is handed back wrapped in a new ECClientData.
 */
package com.dorrono.ecsdk.api.client;

import android.content.Context;

import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.ECAPI;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Registers the device with "/client.register" on construction and hands the new client token to
 * the listener. Sent without a token.
 */
public class ECRegister {
    /**
     * May be null; then the request still goes out and every result is ignored.
     */
    private ECAPIListener<ECClientData> mListener;

    /**
     * A non-null overrideDeviceId becomes the device id of this and every later request.
     */
    public ECRegister(final Context context, final ECAPIListener<ECClientData> listener, final ECUserData userData, final String overrideDeviceId) {
        mListener = listener;

        // userData is changed in place before it is serialized, so the override device id is sent
        // with this request too.
        if (overrideDeviceId != null) {
            ECSDKConfig.setOverrideDeviceId(overrideDeviceId);
            userData.deviceId = overrideDeviceId;
        }
        // The push id may have been stored before the device was registered.
        if (userData.registrationId == null) {
            // Only fills a missing value; a registrationId already set on userData wins.
            userData.registrationId = ECPreferenceManager.getString(context, "registrationId", null);
        }

        JsonObject params = ECUtils.getAsJSONObject(userData);

        // A null client means ECAPI adds no token field to the params.
        new ECAPI().sendRequest("/client.register", null, params, context, new ECAPIListener<JsonObject>() {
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
            // Needed because ECAPI delivers 2xx bodies that carry an error member as completed.
            ECError error = ECAPI.checkForError(jsonObject);
            if (error != null) {
                mListener.onAPIError(error);
                return;
            }

            JsonElement token = jsonObject.get("token");
            // A missing or JSON-null token is an error; any other value is read with getAsString.
            if (token == null || token.isJsonNull()) {
                mListener.onAPIError(new ECError("No Token Returned"));
                return;
            }
            mListener.onAPICompleted(new ECClientData(token.getAsString()));
        }
    }
}
