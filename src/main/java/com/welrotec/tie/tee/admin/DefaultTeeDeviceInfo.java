/*
 * Device info that keeps no state: saving a status or TEE type stores nothing and reports true,
 * and loading returns TEE_UNKNOWN or UNKNOWN. Only the TA status is worked out. It passes the
 * capability response to getTaStatus on the service held in TeeState and maps the returned code to
 * a TA_STATUS.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.Utils;

public final class DefaultTeeDeviceInfo implements ITeeDeviceInfo
{
    private static final String TAG = DefaultTeeDeviceInfo.class.getSimpleName();

    private final Context context;

    public DefaultTeeDeviceInfo(final Context context)
    {
        this.context = context;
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
        // Nothing is written, so the status given here never reaches load().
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
        // This is a constant, so load() gives TEE_UNKNOWN whatever was passed to save.
        return TEE_STATUS.TEE_UNKNOWN;
    }

    @Override
    public TA_STATUS loadTAStatus(final byte[] capabilityResponse)
    {
        return checkTaEnabled(capabilityResponse);
    }

    /**
     * Asks the service for the TA status; a result of 0 means provisioning succeeded.
     */
    public TA_STATUS checkTaEnabled(final byte[] capabilityResponse)
    {
        int rc;

        // A service must be registered in TeeState before this call, because getService's result
        // is used without a null check.
        rc = TeeState.INSTANCE.getService().getTaStatus(capabilityResponse);
        // Only 0 counts as success. Any other code, negative ones included, maps to
        // TA_ENABLE_PROV_FAILED, so TA_UNKNOWN and the other states never come from here.
        if (rc == 0) // success
        {
            return TA_STATUS.TA_ENABLE_PROV_SUCCESSFUL;
        } else // failure
        {
            return TA_STATUS.TA_ENABLE_PROV_FAILED;
        }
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
        // The context is not read, and the result is always UNKNOWN.
        return Utils.TEE_TYPE.UNKNOWN;
    }

    private boolean writeTeeType(final Utils.TEE_TYPE type, final Context context)
    {
        return true;
    }

}
