/*
 * Enumerates numbered schema versions, each constant carrying its integer version, which toString
 * and getVersion both expose; for example VERSION_WITH_APPROVAL_MODEL yields 26 and "26".
 */
package com.caltelix.mia.db;

public enum DatabaseVersion {

    VERSION_WITH_CHANNEL_MODEL(15),
    VERSION_WITH_ADDRESS_MODEL(16),
    VERSION_WITH_RESOURCE_TYPE(17),
    VERSION_WITH_EXTERNAL_USER_ID(18),
    VERSION_WITH_ADDRESS_EXTRA_INFO(20),
    VERSION_WITH_VEHICLE_DATA(21),
    VERSION_WITH_COMMANDS(22),
    VERSION_WITH_LOGGING(23),
    VERSION_WITHOUT_FAVORITES(24),
    VERSION_WITH_COMPANY_NAME(25),
    VERSION_WITH_APPROVAL_MODEL(26);

    /**
     * Set once by the constructor, but it is not final, so code in the same package can still
     * write it.
     */
    int version;

    DatabaseVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return String.valueOf(version);
    }

    public int getVersion() {
        return version;
    }
}
