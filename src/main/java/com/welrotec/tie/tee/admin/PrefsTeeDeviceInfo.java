/*
 * Persists the TEE status as one int in a private SharedPreferences file and reads it back as
 * either a TEE_STATUS or a TA_STATUS. The preferences and their editor are static, so every
 * instance shares them. The first constructor or method that finds them null opens them with its
 * own context, and later instances reuse that handle. load and readTaStatus turn the stored int
 * into a constant by indexing values(), which works because each enum's codes equal its ordinals 0
 * to 4. The TEE type methods store nothing and return UNKNOWN or true.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.Utils;

/**
 * Implementation of ITeeDeviceInfo backed by shared preferences.
 *
 */
public final class PrefsTeeDeviceInfo implements ITeeDeviceInfo
{
    private static final String TAG = PrefsTeeDeviceInfo.class.getSimpleName();

    private final Context context;
    
    private static final String STATUS_KEY = "TA_STATUS";
    private static final String PREFS_NAME = "ta_status";

    /**
     * Both stay null until the first constructor or method opens them. Every method repeats that
     * null check before use.
     */
    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor editor = null;

    private static final int DEFAULT_MODE = Context.MODE_PRIVATE;

    public PrefsTeeDeviceInfo(final Context context)
    {
        this.context = context;
        if (prefs == null) {
            prefs = this.context.getSharedPreferences(PREFS_NAME, DEFAULT_MODE);
            editor = prefs.edit();
        }
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean save(final TEE_STATUS status)
    {
        return saveStatus(status);
    }

    private boolean saveStatus(final TEE_STATUS status)
    {
        if (prefs == null) {
            prefs = this.context.getSharedPreferences(PREFS_NAME, DEFAULT_MODE);
            editor = prefs.edit();
        }

        // clear() drops every key in the file before the put, so after commit the file holds only
        // TA_STATUS. commit writes synchronously, but its boolean result is not checked, so this
        // always returns true.
        editor.clear();
        editor.putInt(STATUS_KEY, status.getValue());
        editor.commit();
        return true;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public TEE_STATUS load()
    {
        return loadStatus();
    }

    private TEE_STATUS loadStatus()
    {
        if (prefs == null) {
            prefs = this.context.getSharedPreferences(PREFS_NAME, DEFAULT_MODE);
            editor = prefs.edit();
        }

        // With nothing stored, the default 0 gives TEE_UNKNOWN, and a stored 4 gives values()[4],
        // which is TEE_ENABLE_PROV_SUCCESSFUL. A stored value outside 0..4 would throw
        // ArrayIndexOutOfBoundsException.
        int storedStatus = prefs.getInt(STATUS_KEY, TEE_STATUS.TEE_UNKNOWN.getValue());
        return TEE_STATUS.values()[storedStatus];
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public TA_STATUS loadTAStatus(final byte[] payload)
    {
        return readTaStatus(payload);
    }

    /**
     * Reads the stored status value as a TA status; the payload is not used.
     */
    public TA_STATUS readTaStatus(final byte[] payload)
    {
        if (prefs == null) {
            prefs = this.context.getSharedPreferences(PREFS_NAME, DEFAULT_MODE);
            editor = prefs.edit();
        }

        // This reads the same key that save writes, so a saved TEE_ENABLE_PROV_FAILED (3) comes
        // back as TA_ENABLE_PROV_FAILED (3). With nothing stored, the default is TA_UNKNOWN's 0.
        int storedStatus = prefs.getInt(STATUS_KEY, TA_STATUS.TA_UNKNOWN.getValue());
        return TA_STATUS.values()[storedStatus];
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean saveTeeType(final Utils.TEE_TYPE type, final Context context)
    {
        return writeTeeType(type, context);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Utils.TEE_TYPE loadTeeType(final Context context)
    {
        return readTeeType(context);
    }

    private Utils.TEE_TYPE readTeeType(final Context context)
    {
        return Utils.TEE_TYPE.UNKNOWN;
    }

    private boolean writeTeeType(final Utils.TEE_TYPE type, final Context context)
    {
        return true;
    }

}
