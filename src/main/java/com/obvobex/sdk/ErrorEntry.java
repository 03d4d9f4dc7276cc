package com.obvobex.sdk;

import java.util.Date;

/**
 * A known error found in the logcat: its category, its name, the log tag and the time of the log
 * line. It is a Throwable so that it can be handed on as the cause of a MIBException.
 */
class ErrorEntry extends Throwable {
    private final MIBError.Name category;
    private final MIBError.Name name;
    private final String tag;
    private final Date date;

    ErrorEntry(MIBError.Name category, MIBError.Name name, String tag, Date date) {
        super(name.name(), null, false, false);
        this.category = category;
        this.name = name;
        this.tag = tag;
        this.date = date;
    }

    MIBError.Name getName() {
        return name;
    }

    Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "{ name = " + name.name() + ", category = " + category.name() + ", tag = " + tag + ", date = " + date + " }";
    }
}
