package com.caltelix.mia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MIBHelpers {

    private final static String MIB_APP_INS_UNIQUE_ID = "UNIQUE_MSISDN";


    /**
     * Helper to generate a MIB application installation unique identifier of up to 20 chars,
     * built from the current UTC date followed by the given identifier (without dashes)
     * cut to the remaining length
     *
     * @param uniqueId the identifier whose leading chars fill up the result
     * @return A MIB application installation unique identifier
     */
    private static String generateMibAppInstallationUID(String uniqueId) {
        int length = 20;
        // The prefix has 12 digits plus 1 to 3 millisecond digits, so 13 to 15 chars, leaving 5 to
        // 7 for the identifier.
        String date = getUTCDate(new Date(), "yyMMddHHmmssS");

        int maxSize = length - date.length();
        // uniqueId must not be null and, after dashes are removed, must have at least maxSize
        // chars, or substring throws.
        return (maxSize > 0) ? date + uniqueId.replace("-", "").substring(0, maxSize) : date;
    }

    /**
     * Helper that returns the current date in UTC format
     *
     * @param pDate The date to format
     * @param format The format to convert date to
     * @return The UTC conversion of the date (or a default one in case of null format), according to the format pattern
     */
    private static String getUTCDate(Date pDate, String format) {
        // kk is the hour from 1 to 24, so midnight prints as 24.
        final String DEFAULT_UTC_FORMAT = "yyyy-MM-dd'T'kk:mm:ss";
        String formatPattern = format != null ? format : DEFAULT_UTC_FORMAT;
        SimpleDateFormat sdf = new SimpleDateFormat(formatPattern, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(pDate);
    }
}
