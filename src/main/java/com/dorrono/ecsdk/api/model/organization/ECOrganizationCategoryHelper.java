/*
 * Turns an organization's orgType code into a localized display label and an icon drawable, both
 * read from the given Context's resources. The two methods accept the same seven codes, and any
 * other code falls back to the "other" label and the placeholder icon.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrono.ecsdk.R;

public class ECOrganizationCategoryHelper {

    /**
     * orgType must not be null, because a switch on a null String throws NullPointerException. For
     * example, "city" yields the city_improvement_district string and "unknown" yields the "other"
     * string.
     */
    public static String displayName(Context context, String orgType) {
        switch (orgType) {
            case "airport": return context.getString(R.string.airport);
            case "hospital": return context.getString(R.string.health_care);
            case "business": return context.getString(R.string.business);
            case "city": return context.getString(R.string.city_improvement_district);
            case "school": return context.getString(R.string.school);
            case "transit": return context.getString(R.string.transit);
            case "other": return context.getString(R.string.other);
        }
        return context.getString(R.string.other);
    }

    public static Drawable icon(Context context, String orgType) {
        switch (orgType) {
            case "airport": return context.getDrawable(R.drawable.airport);
            case "hospital": return context.getDrawable(R.drawable.hospital);
            case "business": return context.getDrawable(R.drawable.business);
            case "city": return context.getDrawable(R.drawable.city);
            case "school": return context.getDrawable(R.drawable.school);
            case "transit": return context.getDrawable(R.drawable.transit);
            case "other": return context.getDrawable(R.drawable.category_placeholder);
        }
        return context.getDrawable(R.drawable.category_placeholder);
    }

}
