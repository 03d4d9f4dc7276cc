/*
 * Groups five strings for one user: a phone type, an app installation id, a push notification id,
 * a phone number and a key user id. Each field is renamed on the wire, so Gson reads and writes
 * them under smartphoneType, appInstallation, push, msisdn and keyUser. Values enter only through
 * the five-argument constructor or the setters.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class MibUserTA {


    @SerializedName("smartphoneType")
    private String phoneType;

    @SerializedName("appInstallation")
    private String appInstallationId;

    @SerializedName("push")
    private String pushNotificationID;

    @SerializedName("msisdn")
    private String phoneNumber;

    @SerializedName("keyUser")
    private String keyUserID;

    /**
     * All five parameters are strings, so passing two in the wrong order still compiles. The order
     * must match phone type, installation, push, number, key user.
     */
    public MibUserTA(String phoneType, String appInstallationId, String pushNotificationID, String phoneNumber, String keyUserID) {
        this.phoneType = phoneType;
        this.appInstallationId = appInstallationId;
        this.pushNotificationID = pushNotificationID;
        this.phoneNumber = phoneNumber;
        this.keyUserID = keyUserID;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getAppInstallationId() {
        return appInstallationId;
    }

    public void setAppInstallationId(String appInstallationId) {
        this.appInstallationId = appInstallationId;
    }

    public String getPushNotificationID() {
        return pushNotificationID;
    }

    public void setPushNotificationID(String pushNotificationID) {
        this.pushNotificationID = pushNotificationID;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getKeyUserID() {
        return keyUserID;
    }

    public void setKeyUserID(String keyUserID) {
        this.keyUserID = keyUserID;
    }
}
