/*
 * Collects a free-text message, log lines, an environment name, an SDK version string and two
 * vehicle counts for one report, each under a fixed JSON key. Every field starts null, including
 * the counts, because they are boxed Integer rather than int. A report filled only through setters
 * therefore carries just the fields that were set, since Gson leaves null fields out of its output
 * by default.
 */
package com.caltelix.mia.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProblemReport {

    @SerializedName("message")
    private String message;
    @SerializedName("logs")
    private List<String> logs = null;

    @SerializedName("mibEnvironment")
    private String mibEnvironment;

    @SerializedName("inBlueSdkVersion")
    private String inBlueSdkVersion;

    /**
     * Integer lets a count be absent rather than zero; unboxing a null count into an int throws
     * NullPointerException.
     */
    @SerializedName("totalNumberOfVehicles")
    private Integer totalNumberOfVehicles;

    @SerializedName("numberOfVehiclesWithinReach")
    private Integer numberOfVehiclesWithinReach;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    public String getMibEnvironment() {
        return mibEnvironment;
    }

    public void setMibEnvironment(String mibEnvironment) {
        this.mibEnvironment = mibEnvironment;
    }

    public String getInBlueSdkVersion() {
        return inBlueSdkVersion;
    }

    public void setInBlueSdkVersion(String inBlueSdkVersion) {
        this.inBlueSdkVersion = inBlueSdkVersion;
    }

    public Integer getTotalNumberOfVehicles() {
        return totalNumberOfVehicles;
    }

    public void setTotalNumberOfVehicles(Integer totalNumberOfVehicles) {
        this.totalNumberOfVehicles = totalNumberOfVehicles;
    }

    public Integer getNumberOfVehiclesWithinReach() {
        return numberOfVehiclesWithinReach;
    }

    public void setNumberOfVehiclesWithinReach(Integer numberOfVehiclesWithinReach) {
        this.numberOfVehiclesWithinReach = numberOfVehiclesWithinReach;
    }
}
