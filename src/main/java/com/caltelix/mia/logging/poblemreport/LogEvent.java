package com.caltelix.mia.logging.poblemreport;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One entry of the problem-report log: what happened and when (epoch ms). Two events are equal
 * when both text and time match, so the same event is stored once.
 */
public class LogEvent {

    @SerializedName("description")
    private String description;

    @SerializedName("date")
    private long date;

    public LogEvent(String description) {
        this.description = description;
        this.date = System.currentTimeMillis();
    }

    public String getDescription() {
        return description;
    }

    public long getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LogEvent)) {
            return false;
        }
        LogEvent other = (LogEvent) o;
        return date == other.date && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, date);
    }
}
