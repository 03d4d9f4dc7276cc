/*
 * Stand-in for de.adorsys.android.securestoragelibrary.SecurePreferences (not served): the context-less static
 * calls that the app and moauth make. Values are kept in a private SharedPreferences file of the running
 * application (found through the process's ActivityThread, since the callers hand over no Context); unlike
 * the library it replaces, it does not encrypt them.
 */
package de.adorsys.android.securestoragelibrary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class SecurePreferences {

    private static final String FILE = "secure_preferences";

    private SecurePreferences() {
    }

    private static SharedPreferences prefs() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                throw new IllegalStateException("SecurePreferences used before the application started");
            }
            return app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setValue(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static void setValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static String getStringValue(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void removeValue(String key) {
        prefs().edit().remove(key).commit();
    }
}
