package com.dorrono.ecsdk.api.model;

import android.content.Context;

import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.google.gson.annotations.Expose;

/**
 * The client token that identifies this registered device on every request.
 */
public class ECClientData {
    @Expose
    public String token;

    /**
     * Reads the stored "token" preference; null when the device is not registered.
     */
    public ECClientData(Context context) {
        this(ECPreferenceManager.getString(context, "token", null));
    }

    public ECClientData(String token) {
        this.token = token;
    }
}
