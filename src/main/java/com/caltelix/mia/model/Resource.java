/*
 * Holds one accessible resource as Gson maps it from JSON through @SerializedName keys, along with
 * radius, reachability and visibility flags that carry no annotation. The string setters turn
 * names into the nested enums and fall back to a default when a name does not match. The favorite
 * state is not a field: it lives in SecurePreferences under the resource id, so every instance
 * with the same id shares it. Equality and hashing both ignore the case of the id, and the static
 * handleValidity chooses what a TextView shows.
 */
package com.caltelix.mia.model;

import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.caltelix.mia.mia.R;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Resource {

    @SerializedName("resourceName")
    private String name;

    @SerializedName("resourceId")
    private String id;

    @SerializedName("location")
    private LocationModel location;

    @SerializedName("gps")
    private KeyLatLong keyLatLong;

    @SerializedName("securityLevel")
    private SecurityLevelType securityLevelType;

    private boolean keyInAccessableRadius;

    private boolean isCurrentlyReachable;

    @SerializedName("resourceType")
    private ResourceType type;
    @SerializedName("timeFence")
    private TimeFence timeFence;
    @SerializedName("deviceState")
    private DeviceState state;
    @SerializedName("deviceType")
    private DeviceType deviceType;
    @SerializedName("channels")
    private List<Channel> channels;

    @SerializedName("vin")
    private String vin;

    @SerializedName("plateNumber")
    private String plateNumber;

    @SerializedName("cidpu")
    private String cidpu;

    @SerializedName("approval")
    private ApprovalModel approvalModel;

    private boolean shouldBeShown;



    /**
     * Sets the defaults that stay in place for fields left unset: the three flags true, an empty
     * channel list, and empty vin, plate number and cidpu strings rather than null.
     */
    public Resource() {
        keyInAccessableRadius = true;
        isCurrentlyReachable = true;
        shouldBeShown = true;
        channels = new ArrayList<>();
        vin = "";
        plateNumber = "";
        cidpu = "";
    }

    /**
     * Sets the same flags and empty channel list as the no-arg constructor but leaves vin,
     * plateNumber and cidpu null.
     */
    public Resource(String name, String id, ResourceType type) {
        this.name = name;
        this.id = id;
        this.type = type;
        this.keyInAccessableRadius = true;
        this.isCurrentlyReachable = true;
        this.shouldBeShown = true;
        this.channels = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKeyLatLong(KeyLatLong keyLatLong) {
        this.keyLatLong = keyLatLong;
    }

    public KeyLatLong getKeyLatLong() {
        return keyLatLong;
    }

    public void setSecurityLevelType(SecurityLevelType type) {
        this.securityLevelType = type;
    }

    /**
     * Enum.valueOf is case-sensitive and throws for an unknown or null name, and any such failure
     * falls back to LOW, so "HIGH" gives HIGH while "high" or null gives LOW.
     */
    public void setSecurityLevelType(String level) {
        try {
            securityLevelType = SecurityLevelType.valueOf(level);
        } catch (Exception e) {
            setDefaultSecurityLevelType();
        }
    }

    public void setDefaultSecurityLevelType() {
        securityLevelType = SecurityLevelType.LOW;
    }

    public SecurityLevelType getSecurityLevelType() {
        return securityLevelType;
    }

    public void setKeyInAccessableRadius(boolean keyInAccessableRadius) {
        this.keyInAccessableRadius = keyInAccessableRadius;
    }

    public boolean isKeyInAccessableRadius() {
        return keyInAccessableRadius;
    }

    public void setFavorite(boolean flag) {
        // Writes to SecurePreferences keyed by id rather than to this object, so the flag outlives
        // this instance and applies to any Resource with the same id.
        SecurePreferences.setValue(id, flag);
    }

    public boolean isFavorite() {
        // Reads the same key and defaults to false for ids that were never marked.
        return SecurePreferences.getBooleanValue(id, false);
    }

    public ResourceType getType() {
        return type;
    }

    public void setType(ResourceType type) {
        this.type = type;
    }

    public TimeFence getTimeFence() {
        return timeFence;
    }

    public void setTimeFence(TimeFence timeFence) {
        this.timeFence = timeFence;
    }

    public DeviceState getState() {
        return state;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    /**
     * Follows the same fallback rule as the string security-level setter, but an unmatched or null
     * name gives UNKNOWN.
     */
    public void setState(String state) {
        try {
            this.state = DeviceState.valueOf(state);
        } catch (Exception e) {
            setDefaultDeviceState();
        }

    }

    private void setDefaultDeviceState() {
        this.state = DeviceState.UNKNOWN;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isCurrentlyReachable() {
        return isCurrentlyReachable;
    }

    public void setCurrentlyReachable(boolean currentlyReachable) {
        isCurrentlyReachable = currentlyReachable;
    }

    public boolean isShouldBeShown() {
        return shouldBeShown;
    }

    public void setShouldBeShown(boolean shouldBeShown) {
        this.shouldBeShown = shouldBeShown;
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(LocationModel location) {
        this.location = location;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the ids and ignores case, so "AbC" and "abc" name the same resource.
        return obj instanceof Resource && ((Resource) obj).getId().equalsIgnoreCase(getId());
    }

    @Override
    public int hashCode() {
        if (id == null) {
            return 0;
        }
        int h = 0;
        // Folds each char to upper case and then to lower case, as equalsIgnoreCase does, so ids
        // that are equal ignoring case hash alike: "AbC" and "abc" both give (97*31+98)*31+99 =
        // 96354.
        for (char c : id.toCharArray()) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
        }
        return h;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    /**
     * True only when the type is CAR, and false for every other type and for null.
     */
    public boolean isJallazoResource() {
        return ResourceType.CAR == type;
    }

    public String getCidpu() {
        return cidpu;
    }

    public void setCidpu(String cidpu) {
        this.cidpu = cidpu;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public ApprovalModel getApprovalModel() {
        return approvalModel;
    }

    public void setApprovalModel(ApprovalModel approvalModel) {
        this.approvalModel = approvalModel;
    }

    /**
     * Gson reads the JSON value SPECIAL_SOLUTION into DEFAULT, and the other three constants match
     * their own names.
     */
    public enum ResourceType {
        @SerializedName("DOOR")
        DOOR,
        @SerializedName("GATE")
        GATE,
        @SerializedName("CAR")
        CAR,
        @SerializedName("SPECIAL_SOLUTION")
        DEFAULT;

        /**
         * Returns a display label instead of the constant name, and DEFAULT is the only constant
         * that reaches the last return.
         */
        @Override
        public String toString() {
            if (this == DOOR) {
                return "Tür";
            }
            if (this == GATE) {
                return "Rolltor";
            }
            if (this == CAR) {
                return "Fahrzeug";
            }
            return "Schranke";
        }
    }

    public static class TimeFence {
        @SerializedName("startDateTime")
        private long startDate;
        @SerializedName("endDateTime")
        private long endDate;
        private String label;
        private boolean isTimeFenceValid;

        public TimeFence(long startDate, long endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public long getStartDate() {
            return startDate;
        }

        public void setStartDate(long startDate) {
            this.startDate = startDate;
        }

        public long getEndDate() {
            return endDate;
        }

        public void setEndDate(long endDate) {
            this.endDate = endDate;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isTimeFenceValid() {
            return isTimeFenceValid;
        }

        public void setTimeFenceValid(boolean timeFenceValid) {
            isTimeFenceValid = timeFenceValid;
        }
    }

    /**
     * Reads its coordinates from the JSON keys lat and lon.
     */
    public static class KeyLatLong {
        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;

        public KeyLatLong(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public enum DeviceType {
        @SerializedName("NO_STATE")
        NO_STATE,
        @SerializedName("STATE_SENSOR")
        STATE_SENSOR,
        @SerializedName("STATE_NO_SENSOR")
        STATE_NO_SENSOR;

    }

    public enum DeviceState {
        @SerializedName("OPENED")
        OPENED,

        @SerializedName("CLOSED")
        CLOSED,

        @SerializedName("UNKNOWN")
        UNKNOWN;

    }

    public enum SecurityLevelType {
        @SerializedName("LOW")
        LOW,
        @SerializedName("MIDDLE")
        MIDDLE,
        @SerializedName("HIGH")
        HIGH;
    }

    /**
     * Does nothing for a null resource. The radius check comes first: when the resource is out of
     * radius and its level is not LOW, the not-in-radius string is shown even if a time fence
     * exists. Otherwise a non-null fence shows its label, and with neither the text stays as it
     * was. For example, HIGH and out of radius gives the radius message, while LOW and out of
     * radius gives the fence label.
     */
    public static void handleValidity(TextView intervalsTextView, Resource resource) {
        if (resource == null)
            return;
        TimeFence timeFence = resource.getTimeFence();
        if (!resource.isKeyInAccessableRadius() && !resource.getSecurityLevelType().equals(SecurityLevelType.LOW)) {
            intervalsTextView.setText(intervalsTextView.getContext().getString(R.string.lbl_not_in_raduis));
        } else if (timeFence != null) {
            intervalsTextView.setText(timeFence.getLabel());
        }
    }

}
