/*
 * Holds SQLite table and column names for stored cards, keys, channels, commands and logging data,
 * as string constants. Each nested class that implements BaseColumns inherits the _ID and _COUNT
 * column names. The private constructor stops the outer holder from being instantiated.
 */
package com.caltelix.mia.db;

import android.provider.BaseColumns;

public final class CardContract {
    private CardContract() {
    }

    /**
     * CardEntry and KeyEntry both spell the tenant column tenantID, while LoggingEntry uses
     * tenantId. SQLite compares column names without regard to case.
     */
    public static class CardEntry implements BaseColumns {
        public static final String TABLE_NAME = "card";
        public static final String COLUMN_NAME_TENANT_ID = "tenantID";
        public static final String COLUMN_NAME_TENANT = "tenantName";
        public static final String COLUMN_NAME_AUTH_SERVER = "authServer";
        public static final String COLUMN_NAME_RESOURC_SERVER = "resourceServer";
        public static final String COLUMN_NAME_USERNAME = "username";
        public static final String COLUMN_NAME_USER_ID = "userID";
        public static final String COLUMN_NAME_EXTERNAL_USER_ID = "externalUserID";
        public static final String COLUMN_NAME_LOGO_SAVED_IMG = "logo";
        public static final String COLUMN_NAME_SECONDARY_COLOR = "secondaryColor";
        public static final String COLUMN_NAME_PRIMARY_COLOR = "primaryColor";
        public static final String COLUMN_NAME_TOKEN_EXPIRATION_TIME = "tokenExpiration";
    }

    public static class KeyEntry implements BaseColumns {
        public static final String TABLE_NAME = "key";
        public static final String COLUMN_NAME_ACTIONS = "actions";
        public static final String COLUMN_NAME_VIN = "vin";
        public static final String COLUMN_NAME_PLATE_NUMBER = "plateNumber";
        public static final String COLUMN_NAME_KEY_SECURITY_LVL = "securityLevel";
        public static final String COLUMN_NAME_KEY_TYPE = "keyType";
        /**
         * Approval.COLUMN_NAME_APPROVAL_STATE holds the same string, "state".
         */
        public static final String COLUMN_NAME_STATE = "state";
        public static final String COLUMN_NAME_KEY_ID = "keyID";
        public static final String COLUMN_NAME_CIDPU = "cidpu";
        public static final String COLUMN_NAME_TENANT_ID = "tenantID";
        public static final String COLUMN_NAME_LOCATION = "location";
        public static final String COLUMN_NAME_KEY_NAME = "name";
        public static final String COLUMN_NAME_IS_FAVORITE = "isFavorite";
        /**
         * The permission window is stored as two columns, validFrom and validUntil.
         */
        public static final String COLUMN_NAME_PERMISSION_STARTS = "validFrom";
        public static final String COLUMN_NAME_PERMISSION_ENDS = "validUntil";

        /**
         * Holds column names only, with no TABLE_NAME. Its constants are package-private, so only
         * code in com.caltelix.mia.db can use them.
         */
        public static class Approval {
            static final String COLUMN_NAME_APPROVAL_UNTIL = "approvedUntil";
            static final String COLUMN_NAME_APPROVAL_STATE = "state";
        }

        /**
         * Like Approval, Address holds column names only and has no TABLE_NAME, but its constants
         * are public.
         */
        public static class Address {
            public static final String COLUMN_NAME_STREET = "street";
            public static final String COLUMN_NAME_HOUSE_NUMBER = "houseNr";
            public static final String COLUMN_NAME_ZIP = "zip";
            public static final String COLUMN_NAME_CITY = "city";
            public static final String COLUMN_NAME_EXTRA_INFO = "extraInfo";
            public static final String COLUMN_NAME_LOCATION_NAME = "locName";
        }
    }

    public static class ChannelEntry implements BaseColumns {
        public static final String TABLE_NAME = "channel";
        public static final String COLUMN_NAME_PHYSICAL_IO = "physicalIO";
        /**
         * Same column name as KeyEntry.COLUMN_NAME_KEY_ID.
         */
        public static final String COLUMN_NAME_KEY_ID = "keyID";
        public static final String COLUMN_NAME_ASSIGNMENT_LABEL = "assignmentLabel";

        /**
         * It is nested in ChannelEntry but names its own table, "command", with its own inherited
         * _ID.
         */
        public static class CommandEntry implements BaseColumns {
            public static final String TABLE_NAME = "command";
            public static final String COLUMN_NAME_COMMAND_VALUE = "value";
            public static final String COLUMN_NAME_COMMAND_LOGGING = "logging";
            public static final String COLUMN_NAME_COMMAND_IS_ONLINE = "isonline";
        }
    }

    public static class LoggingEntry implements BaseColumns {
        public static final String TABLE_NAME = "logging";
        public static final String COLUMN_NAME_TENANT_ID = "tenantId";
        public static final String COLUMN_NAME_RESOURCE_ID = "resourceId";

        /**
         * Declares no TABLE_NAME and inherits _ID and _COUNT through BaseColumns.
         */
        public static class LogDataEntry implements BaseColumns {
            public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
            public static final String COLUMN_NAME_VALUE = "value";
            public static final String COLUMN_NAME_SUCCESSFUL = "successful";
        }
    }
}
