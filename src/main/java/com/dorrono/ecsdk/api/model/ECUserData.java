/*
 * Holds the profile fields that ECRegister and ECUpdate serialize as request params. A Context
 * constructor and save move them from and to preferences.
 */
package com.dorrono.ecsdk.api.model;

import android.content.Context;

import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.google.gson.annotations.Expose;

/**
 * The user profile sent on register and client update. The Context constructor loads the values
 * stored by save (preference keys = field names) and the push id "registrationId".
 */
public class ECUserData {
    /**
     * Neither read from nor written to preferences here; ECRegister sets it from an override
     * device id.
     */
    @Expose
    public String deviceId;
    @Expose
    public String registrationId;
    @Expose
    public String firstName;
    @Expose
    public String lastName;
    @Expose
    public String email;
    @Expose
    public String phone;
    @Expose
    public String badge;
    @Expose
    public String groupCode;

    public ECUserData() {
    }

    public ECUserData(Context context) {
        // deviceId is left null. registrationId is read from the same preferences even though save
        // does not store it, so its value comes from other code.
        registrationId = ECPreferenceManager.getString(context, "registrationId", null);
        firstName = ECPreferenceManager.getString(context, "firstName", null);
        lastName = ECPreferenceManager.getString(context, "lastName", null);
        email = ECPreferenceManager.getString(context, "email", null);
        phone = ECPreferenceManager.getString(context, "phone", null);
        badge = ECPreferenceManager.getString(context, "badge", null);
        groupCode = ECPreferenceManager.getString(context, "groupCode", null);
    }

    /**
     * Writes only the six profile fields, each under its own field name; deviceId and
     * registrationId are left as stored.
     */
    public void save(Context context) {
        ECPreferenceManager.putString(context, "firstName", firstName);
        ECPreferenceManager.putString(context, "lastName", lastName);
        ECPreferenceManager.putString(context, "email", email);
        ECPreferenceManager.putString(context, "phone", phone);
        ECPreferenceManager.putString(context, "badge", badge);
        ECPreferenceManager.putString(context, "groupCode", groupCode);
    }
}
