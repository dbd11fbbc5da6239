/*
 * Holds one organization's settings as read by Gson and moves them between Android components as a
 * Parcelable. Settings that arrive as JSON text (maps, links, ticketUrls) or comma-separated text
 * (shortCodes, allowedLanguages) are turned into lists or maps by their getters, and the lazy
 * getters cache the result in a companion field. The Parcel constructor must read values in
 * exactly the order writeToParcel writes them, and the version written first decides which later
 * blocks are read. Equality, hashing and ordering rest on id alone.
 */
package com.dorrono.ecsdk.api.model.organization;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrono.ecsdk.api.model.ECGeoFence;
import com.dorrono.ecsdk.api.model.ECLocationData;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ECOrganizationData implements Parcelable, Serializable, Comparable<ECOrganizationData> {

    public static final Creator<ECOrganizationData> CREATOR = new Creator<ECOrganizationData>() {
        @Override
        public ECOrganizationData createFromParcel(Parcel in) {
            return new ECOrganizationData(in);
        }

        @Override
        public ECOrganizationData[] newArray(int size) {
            return new ECOrganizationData[size];
        }
    };

    /**
     * version is the first int in the parcel, and each block of fields tagged v=n is read back
     * only when that number is at least n. Adding a field therefore means raising this number,
     * adding a guarded read at the end of the Parcel constructor, and adding a write at the end of
     * writeToParcel.
     */
    @Expose
    public int version = 16;

    @Expose
    public int id;
    @Expose
    public String name;
    @Expose
    public List<ECGeoFence> geoFence;

    @Expose
    public List<ECLocationData> locations;
    @Expose
    public String phone;

    /**
     * Gson reads this snake_case key but never writes it; getPhoneTitle uses it only when
     * phoneTitle is null.
     */
    @Expose(serialize = false)
    private String phone_title;
    @Expose
    private String phoneTitle;

    @Expose
    public String badgeImageUrl;
    @Expose
    public String backgroundImageUrl;
    @Expose
    public int roleId;

    @Expose
    public List<ECTriggerData> triggers;

    @Expose
    public ECReportData report;
    @Expose
    public boolean checkIn = false;

    @Expose
    public List<ECRegistrationFieldData> registrationFields;

    @Expose
    public ECCoordsData coords;

    @Expose
    public String eventSuccessMessage;

    @Expose
    public String eventSuccessNumber;

    @Expose
    public String eventErrorMessage;

    @Expose
    public String eventErrorNumber;

    @Expose
    public String eventDetailSuccessMessage;

    @Expose
    public String state = "Not Available"; // v=1

    @Expose
    public String orgType = "other"; // v=1

    @Expose
    public String reportPlaceholderText; // v=1

    @Expose
    public int mediaLimit = 6; // v=2

    @Expose
    public String allowedLanguages; // v=3

    /**
     * maps holds JSON array text, and mapArray is its parsed cache built by getMaps. The parcel
     * carries mapArray, not this text.
     */
    @Expose
    private String maps; // v=4
    private List<ECOrganizationMapData> mapArray;

    @Expose
    public String shortCode; // v=5

    @Expose
    public Boolean requireReportType = false; // v=6
    @Expose
    public Boolean requireReportLocation = false; // v=6

    @Expose
    public String accessCode = null; // v=7

    @Expose
    public Boolean enablePanic = false; // v=8

    @Expose
    private String links; // v=9
    private List<ECOrganizationLinkData> linksArray;

    @Expose
    public String panicSuccessMessage; // v=10

    /**
     * The JSON key is "private", which is a Java keyword, so SerializedName maps it onto this
     * field.
     */
    @Expose @SerializedName(value = "private")
    public Boolean isPrivate = false; // v=11

    @Expose
    public Boolean allowAnonymous = true; // v=12

    @Expose
    private String shortCodes; // v=13
    private List<String> shortCodesArray;

    @Expose
    private String ticketUrls; // v=14
    private HashMap<String, String> ticketUrlsMap;

    @Expose
    public String reportTitle; // v=15

    @Expose
    public int escanner = 0; // v=16

    public ECOrganizationData() {}

    // Falls back to the snake_case field when phoneTitle is not set
    public String getPhoneTitle() {
        if (phoneTitle != null) {
            return phoneTitle;
        }
        return phone_title;
    }

    public void setPhoneTitle(String phoneTitle) {
        this.phoneTitle = phoneTitle;
        this.phone_title = phoneTitle;
    }

    /**
     * Hash and equals use only id, so two objects with the same id but different names count as
     * the same entry in sets and maps.
     */
    public int hashCode() {
        return id;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ECOrganizationData other = (ECOrganizationData) obj;
        return id == other.id;
    }

    public int compareTo(ECOrganizationData another) {
        return id - another.id;
    }

    public String toString() {
        return name + " " + id;
    }

    /**
     * Builds a new list on each call by splitting on commas without trimming. For example, "en,fr"
     * gives [en, fr] and "en, fr" gives [en, " fr"]; null text gives an empty list.
     */
    public List<String> getAllowedLanguages() {
        if (allowedLanguages != null) {
            String[] split = allowedLanguages.split(",");
            return new ArrayList<>(Arrays.asList(split));
        }
        return new ArrayList<>();
    }

    /**
     * The first call parses maps as a JSON array and turns each element into an
     * ECOrganizationMapData. Later calls return the same cached list, so later changes to maps are
     * not seen. When maps is null, the cache becomes an empty list.
     */
    public List<ECOrganizationMapData> getMaps() {
        if (mapArray != null) {
            return mapArray;
        }
        JsonParser parser = new JsonParser();
        mapArray = new ArrayList<>();
        if (maps != null) {
            JsonArray arr = (JsonArray) parser.parse(maps);
            for (JsonElement el : arr) {
                ECOrganizationMapData mapData = (ECOrganizationMapData) ECUtils.getFromJSON(el, ECOrganizationMapData.class);
                this.mapArray.add(mapData);
            }
        }
        return this.mapArray;
    }

    /**
     * Uses the same lazy parse and caching as getMaps, turning links into ECOrganizationLinkData
     * entries.
     */
    public List<ECOrganizationLinkData> getLinks() {
        if (linksArray != null) {
            return linksArray;
        }
        JsonParser parser = new JsonParser();
        linksArray = new ArrayList<>();
        if (links != null) {
            JsonArray arr = (JsonArray) parser.parse(links);
            for (JsonElement el : arr) {
                ECOrganizationLinkData linkData = (ECOrganizationLinkData) ECUtils.getFromJSON(el, ECOrganizationLinkData.class);
                this.linksArray.add(linkData);
            }
        }
        return this.linksArray;
    }

    /**
     * Unlike the list getters, this reuses the cache only when it has entries, so an empty result
     * is parsed again from ticketUrls on each call. Each JSON value is taken as a string, so
     * {"en":"u"} maps "en" to "u".
     */
    public HashMap<String, String> getTicketUrls() {
        if (ticketUrlsMap != null && ticketUrlsMap.size() > 0) {
            return ticketUrlsMap;
        }
        ticketUrlsMap = new HashMap<>();
        if (ticketUrls != null) {
            JsonObject json = (JsonObject) JsonParser.parseString(ticketUrls);
            for (String key : json.keySet()) {
                ticketUrlsMap.put(key, json.get(key).getAsString());
            }
        }
        return this.ticketUrlsMap;
    }

    /**
     * Splits shortCodes on commas once and caches the result. For "A,B" this gives the fixed-size
     * list [A, B] from Arrays.asList, while null text yields an empty ArrayList.
     */
    public List<String> getShortCodes() {
        if (shortCodesArray != null) {
            return shortCodesArray;
        }
        shortCodesArray = new ArrayList<>();
        if (shortCodes != null) {
            shortCodesArray = Arrays.asList(shortCodes.split(","));
        }
        return this.shortCodesArray;
    }

    public ECOrganizationData(int id) {
        this.id = id;
    }

    /**
     * Reads in the order writeToParcel writes. The phone title comes back in phoneTitle only,
     * leaving phone_title null.
     */
    protected ECOrganizationData(Parcel in) {
        version = in.readInt();
        id = in.readInt();
        name = in.readString();
        geoFence = new ArrayList<>();
        in.readList(geoFence, ECGeoFence.class.getClassLoader());
        locations = new ArrayList<>();
        in.readList(locations, ECLocationData.class.getClassLoader());
        phone = in.readString();
        phoneTitle = in.readString();
        badgeImageUrl = in.readString();
        backgroundImageUrl = in.readString();
        roleId = in.readInt();
        triggers = new ArrayList<>();
        triggers = in.readArrayList(ECTriggerData.class.getClassLoader());
        report = in.readParcelable(ECReportData.class.getClassLoader());
        checkIn = in.readInt() == 1;
        registrationFields = new ArrayList<>();
        registrationFields = in.readArrayList(ECRegistrationFieldData.class.getClassLoader());
        coords = in.readParcelable(ECCoordsData.class.getClassLoader());
        eventSuccessMessage = in.readString();
        eventSuccessNumber = in.readString();
        eventErrorMessage = in.readString();
        eventErrorNumber = in.readString();
        eventDetailSuccessMessage = in.readString();

        // Each guarded block matches a v=n group of fields, and a version below n leaves that
        // group at its declared defaults. For example, version 1 keeps mediaLimit at 6 and orgType
        // as read.
        if (version >= 1) {
            state = in.readString();
            orgType = in.readString();
            reportPlaceholderText = in.readString();
        }

        if (version >= 2) {
            mediaLimit = in.readInt();
        }

        if (version >= 3) {
            allowedLanguages = in.readString();
        }

        if (version >= 4) {
            mapArray = new ArrayList<>();
            mapArray = in.readArrayList(ECOrganizationMapData.class.getClassLoader());
        }

        if (version >= 5) {
            shortCode = in.readString();
        }

        if (version >= 6) {
            requireReportType = in.readInt() == 1;
            requireReportLocation = in.readInt() == 1;
        }

        if (version >= 7) {
            accessCode = in.readString();
        }

        if (version >= 8) {
            enablePanic = in.readInt() == 1;
        }

        if (version >= 9) {
            linksArray = new ArrayList<>();
            linksArray = in.readArrayList(ECOrganizationLinkData.class.getClassLoader());
        }

        if (version >= 10) {
            panicSuccessMessage = in.readString();
        }

        if (version >= 11) {
            isPrivate = in.readInt() == 1;
        }

        if (version >= 12) {
            allowAnonymous = in.readInt() == 1;
        }

        if (version >= 13) {
            shortCodes = in.readString();
            shortCodesArray = new ArrayList<>();
            shortCodesArray = in.readArrayList(String.class.getClassLoader());
        }

        if (version >= 14) {
            ticketUrls = in.readString();
            ticketUrlsMap = new HashMap<>();
            // ticketUrlsMap is written as it stands, without calling getTicketUrls, so it can come
            // back null. In that case getTicketUrls parses ticketUrls again.
            ticketUrlsMap = (HashMap<String, String>) in.readSerializable();
        }

        if (version >= 15) {
            reportTitle = in.readString();
        }

        if (version >= 16) {
            escanner = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every v=n block in the order the Parcel constructor reads them. Calling getMaps,
     * getLinks and getShortCodes here also fills those caches.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeList(geoFence);
        dest.writeList(locations);
        dest.writeString(phone);
        dest.writeString(getPhoneTitle());
        dest.writeString(badgeImageUrl);
        dest.writeString(backgroundImageUrl);
        dest.writeInt(roleId);
        dest.writeList(triggers);
        dest.writeParcelable(report, flags);
        dest.writeInt(checkIn ? 1 : 0);
        dest.writeList(registrationFields);
        dest.writeParcelable(coords, flags);
        dest.writeString(eventSuccessMessage);
        dest.writeString(eventSuccessNumber);
        dest.writeString(eventErrorMessage);
        dest.writeString(eventErrorNumber);
        dest.writeString(eventDetailSuccessMessage);

        dest.writeString(state);
        dest.writeString(orgType);
        dest.writeString(reportPlaceholderText);

        dest.writeInt(mediaLimit);

        dest.writeString(allowedLanguages);

        dest.writeList(getMaps());

        dest.writeString(shortCode);

        dest.writeInt(requireReportType ? 1 : 0);
        dest.writeInt(requireReportLocation ? 1 : 0);

        dest.writeString(accessCode);

        dest.writeInt(enablePanic ? 1 : 0);

        dest.writeList(getLinks());

        dest.writeString(panicSuccessMessage);

        dest.writeInt(isPrivate ? 1 : 0);

        dest.writeInt(allowAnonymous ? 1 : 0);

        dest.writeString(shortCodes);
        dest.writeList(getShortCodes());

        dest.writeString(ticketUrls);
        dest.writeSerializable(ticketUrlsMap);

        dest.writeString(reportTitle);

        dest.writeInt(escanner);
    }

    /**
     * Merges registration fields from a server JSON object and does nothing when org is null, its
     * "id" differs from this id, or it has no registrationFields array. When the current list is
     * null or empty, a non-empty parsed list replaces it. Otherwise each parsed field that equals
     * an existing one, by ECRegistrationFieldData.equals, only updates that entry's name, and the
     * other parsed fields are appended at the end.
     */
    public void updateRegistrationFields(JsonObject org) {
        if (org == null) {
            return;
        }
        int orgId = org.get("id").getAsInt();
        if (orgId != this.id) {
            return;
        }
        JsonArray fields = org.getAsJsonArray("registrationFields");
        if (fields == null) {
            return;
        }
        List<ECRegistrationFieldData> regFields = new ArrayList<>();
        for (JsonElement el : fields) {
            regFields.add((ECRegistrationFieldData) ECUtils.getFromJSON(el, ECRegistrationFieldData.class));
        }
        if ((this.registrationFields == null || this.registrationFields.isEmpty()) && !regFields.isEmpty()) {
            this.registrationFields = regFields;
        } else if (!regFields.isEmpty()) {
            for (ECRegistrationFieldData field : regFields) {
                if (this.registrationFields.contains(field)) {
                    int index = this.registrationFields.indexOf(field);
                    this.registrationFields.get(index).name = field.name;
                } else {
                    this.registrationFields.add(field);
                }
            }
        }
    }

    /**
     * Copies value from each matching entry of regFields onto this object's own fields, keeping
     * the own list's order and names. When this object has no list yet, it takes regFields itself,
     * so both refer to the same list afterward.
     */
    public void copyRegistrationFieldValues(List<ECRegistrationFieldData> regFields) {
        if (regFields == null) {
            return;
        }
        if (this.registrationFields == null) {
            this.registrationFields = regFields;
        }
        for (ECRegistrationFieldData field : this.registrationFields) {
            if (regFields.contains(field)) {
                int i = regFields.indexOf(field);
                ECRegistrationFieldData fromList = regFields.get(i);
                field.value = fromList.value;
            }
        }
    }

    /**
     * Sets required from requireReportLocation and requireReportType on report items whose type is
     * "reportLocation" or "reportType"; other items keep their value. It only has effect once
     * report and both flags are in place.
     */
    public void setupRequiredTypes() {
        if (report != null && report.items != null) {
            for (ECReportItemData item : report.items) {
                switch (item.type) {
                    case "reportLocation":
                    	item.required = requireReportLocation;
                    	break;
                    case "reportType":
                        item.required = requireReportType;
                    	break;
                }
            }
        }
    }

}
