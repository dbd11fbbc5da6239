// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> mData = new HashMap<>();

    /** Each string extra of the bundle is a data entry. */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                mData.put(key, value);
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
