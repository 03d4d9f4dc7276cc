/*
 * Stores SDK settings as strings in an encrypted SecurePreferences file named mibPreferences,
 * behind static getters and setters. init must run first. It creates a key under the alias
 * mibSdkSecure, uses its certificate text as the password (or a value derived from the device id
 * when none comes back) and opens the preferences. Most getters and putters then check
 * initialization and throw MIB_SDK_NOT_INITIALIZED otherwise. Booleans and numbers are written as
 * text and parsed back, giving null when absent or unreadable.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.securepreferences.SecurePreferences;

class SharedSecureSettings {

    private static SharedSecureSettings instance;

    private static SecurePreferences prefs;

    private SharedSecureSettings(){
        MIBLog.logEnter("MIBSharedSecureSettings");
    }

    private static void ensureInitialized() throws MIBException {
        // Both fields are checked because init assigns instance before prefs.
        if((instance == null) || (prefs == null)){
            throw (new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED));
        }
    }

    /**
     * Only the exact texts "true" and "false" are accepted; a value such as "TRUE" or "1" gives
     * null and is logged.
     */
    static Boolean getBoolean(String aKey) throws MIBException {
        ensureInitialized();
        Boolean ret = null;
            String str = prefs.getString(aKey, null);
            if (MIBHelpers.isNullOrEmpty(str)) {
                return ret; // no value --> default
            }
            if ("true".equals(str)) {
                ret = true;
            } else if ("false".equals(str)) {
                ret = false;
            } else {
                Log.e("MIBSharedSecureSettings", "Value '" + str + "' is not 'true' or 'false'");
            }
        return ret;
    }

    /**
     * For example, "42" gives 42, while "3000000000" overflows int, throws NumberFormatException
     * and gives null, although getLong reads the same text.
     */
    static Integer getInteger(String aKey) throws MIBException {
        ensureInitialized();
            String str = prefs.getString(aKey, null);
            int ret;
            try {

                if (MIBHelpers.isNullOrEmpty(str)) {
                    return null; // no value --> default
                }
                ret = Integer.parseInt(str);

            } catch (NumberFormatException e) {
                // can not convert so just return default value;
                MIBLog.logError("MIBSharedSecureSettings", "Value '" + str + "' is not an integer", e);
                return null;
            }
         return ret;
    }

    static Long getLong(String aKey) throws MIBException {
        ensureInitialized();
            String str = prefs.getString(aKey, null);
            long ret;
            try {

                if (MIBHelpers.isNullOrEmpty(str)) {
                    return null; // no value --> default
                }
                ret = Long.parseLong(str);

            } catch (NumberFormatException e) {
                // can not convert so just return default value;
                Log.e("MIBSharedSecureSettings", "Value '" + str + "' is not an integer", e);
                return null;
            }
        return ret;
    }

    /**
     * Does nothing before init, unlike the getters, which throw.
     */
    static void remove(String aKey) {
        if(prefs == null){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(aKey);
        editor.apply();
    }

    static SharedSecureSettings init(Context aContext)throws MIBException {
        MIBLog.logEnter("MIBSharedSecureSettings");
        // Repeat calls return the existing instance without creating keys again; their Context is
        // not used.
        if (instance != null) {
            Log.d("/MIB/"+"MIBSharedSecure", "MIBSharedSecureSettings already initialized.");
            return instance;
        }

        instance = new SharedSecureSettings();

        try {
            SecurityHelper.createKey(aContext, "mibSdkSecure");
        }catch (Exception e) {
            // A key-creation failure surfaces as an unchecked RuntimeException, not as
            // MIBException.
            throw new RuntimeException(e);
        }

        String safekey = SecurityHelper.getCertificateBase64("mibSdkSecure");

        if(safekey == null){
            MIBLog.logError("MIBSharedSecureSettings", "No pass defined ");

            String deviceId = SecurityHelper.getDeviceId(aContext);

            // Fall back to a password derived from the device id
            String pass = SecurityHelper.shiftChars(deviceId);

            safekey = pass;
        }

        // The chosen password and the file name together open the encrypted preferences used by
        // every accessor below.
        prefs = new SecurePreferences(aContext, safekey, "mibPreferences");

        return instance;
    }

    static String getString(String aKey) throws MIBException {
        ensureInitialized();
        // The sentinel means that a missing key and a stored "not_defined" both read as null.
        String str = prefs.getString(aKey, "not_defined");
        if(str == null){
            return null;
        }
        if (str.equals("not_defined")) {
            return null;
        }
        return str;
    }

    static boolean putString(String aKey, String aValue) throws MIBException {
        boolean success;
        ensureInitialized();
        SharedPreferences.Editor editor = prefs.edit();
        // Reports false only when the editor returns null. apply writes asynchronously, so true
        // does not mean the value is already on disk.
        if(editor.putString(aKey, aValue) == null){
            Log.e("MIBSharedSecureSettings", "cannot add '" + aKey + "'");
            success = false;
        }else {
            success = true;
            editor.apply();
        }
        return success;
    }

    static boolean putBoolean(String aKey, boolean aValue) throws MIBException {
        return putString(aKey, aValue ? "true" : "false");
    }

    static boolean putLong(String aKey, long aValue) throws MIBException {
        // Written as decimal text, for example -5 becomes "-5", which getLong parses back.
        return putString(aKey, "" + aValue);
    }

    static boolean putInt(String aKey, int aValue) throws MIBException {
        return putString(aKey, "" + aValue);
    }
}
