/*
 * Records one command result: a provider, a value, a timestamp and a success flag, each under a
 * fixed JSON key. The shorter constructors leave value null, timestamp 0 and successful false. The
 * timestamp can be set from a Date, which stores its milliseconds since the epoch, or directly as
 * a long.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CommandData {

    @SerializedName("provider")
    private String provider;

    @SerializedName("value")
    private String value;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("successful")
    private boolean successful;

    public CommandData(String provider, String value, long timestamp, boolean successful) {
        this.provider = provider;
        this.value = value;
        this.timestamp = timestamp;
        this.successful = successful;
    }

    public CommandData(String provider, String value) {
        this.provider = provider;
        this.value = value;
    }

    public CommandData(String provider) {
        this.provider = provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProvider() {
        return provider;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date date) {
        // A null date throws NullPointerException here.
        this.timestamp = date.getTime();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Named get rather than is, yet it returns the same field that setSuccessful writes.
     */
    public boolean getSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }


}
