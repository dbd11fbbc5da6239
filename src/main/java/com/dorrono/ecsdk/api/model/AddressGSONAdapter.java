/*
 * Gson adapter for android.location.Address that writes the first address line, eight named parts
 * and, when both are set, latitude and longitude into one flat object. It rebuilds an Address from
 * the same keys. Other address lines, the locale and extras are not written, so a round trip keeps
 * only these fields and the rebuilt Address takes the device's default locale.
 */
package com.dorrono.ecsdk.api.model;

import android.location.Address;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Writes an Address as a flat JSON object of its text parts and coordinates, and reads it back.
 */
public class AddressGSONAdapter implements JsonSerializer<Address>, JsonDeserializer<Address> {

    @Override
    public JsonElement serialize(Address address, Type type, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("addressLine", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
        json.addProperty("featureName", address.getFeatureName());
        json.addProperty("subThoroughfare", address.getSubThoroughfare());
        json.addProperty("thoroughfare", address.getThoroughfare());
        json.addProperty("locality", address.getLocality());
        json.addProperty("adminArea", address.getAdminArea());
        json.addProperty("postalCode", address.getPostalCode());
        json.addProperty("countryCode", address.getCountryCode());
        json.addProperty("countryName", address.getCountryName());
        // Coordinates are written only as a pair; an address with just a latitude gets neither.
        if (address.hasLatitude() && address.hasLongitude()) {
            json.addProperty("latitude", address.getLatitude());
            json.addProperty("longitude", address.getLongitude());
        }
        return json;
    }

    @Override
    public Address deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        JsonObject json = element.getAsJsonObject();
        Address address = new Address(Locale.getDefault());
        // A missing or null line is skipped, so the rebuilt Address has no line and its max index
        // stays -1.
        if (text(json, "addressLine") != null) {
            address.setAddressLine(0, text(json, "addressLine"));
        }
        address.setFeatureName(text(json, "featureName"));
        address.setSubThoroughfare(text(json, "subThoroughfare"));
        address.setThoroughfare(text(json, "thoroughfare"));
        address.setLocality(text(json, "locality"));
        address.setAdminArea(text(json, "adminArea"));
        address.setPostalCode(text(json, "postalCode"));
        address.setCountryCode(text(json, "countryCode"));
        address.setCountryName(text(json, "countryName"));
        // Both keys must be present; otherwise hasLatitude and hasLongitude stay false on the
        // result.
        if (json.has("latitude") && json.has("longitude")) {
            address.setLatitude(json.get("latitude").getAsDouble());
            address.setLongitude(json.get("longitude").getAsDouble());
        }
        return address;
    }

    /**
     * Treats a missing key and a JSON null alike, returning null; other primitives, such as
     * numbers, come back as their string form.
     */
    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
