/*
 * Names four log event categories, each carrying a string value equal to its constant name.
 */
package com.caltelix.mia.logging.poblemreport;

public enum LogEventType {
    ONBOARDING("ONBOARDING"),
    IN_CAR_DELIVERY("IN_CAR_DELIVERY"),
    MIA_RESOURCE("MIA_RESOURCE"),
    GENERIC("GENERIC");

    private String value;

    LogEventType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
