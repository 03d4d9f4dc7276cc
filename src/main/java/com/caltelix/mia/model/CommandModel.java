/*
 * Describes a command to send: a value string, online and logging flags, and a provider name. The
 * value is kept as a plain string, so nothing here limits it to the CommandValue constants. Those
 * constants map to lower-case JSON names such as "open".
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

public class CommandModel {

    public enum CommandValue {
        @SerializedName("open")
        OPEN,
        @SerializedName("close")
        CLOSE,
        @SerializedName("approve")
        APPROVE,
        @SerializedName("revoke")
        REVOKE
    }

    /**
     * Channel uses this provider when it builds its fallback command from the physical IO.
     */
    public static final String LEGACY_PROVIDER = "legacy";

    @SerializedName("value")
    private String value;

    @SerializedName("online")
    private boolean online;

    @SerializedName("logging")
    private boolean logging;

    @SerializedName("provider")
    private String provider;

    public CommandModel(String value, boolean online, boolean logging, String provider) {
        this.value = value;
        this.online = online;
        this.logging = logging;
        this.provider = provider;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * getLogging and isLogging both return the same field.
     */
    public boolean getLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public boolean isLogging() {
        return logging;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }





}
