/*
 * Storage contract for the TEE status, the status of each trusted application by id, and the TEE
 * type; DeviceInfoFactory chooses the implementation.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.welrotec.tie.tee.admin.constant.TA_STATUS;
import com.welrotec.tie.tee.admin.constant.TEE_STATUS;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;

public interface ITeeDeviceInfo {

	public TEE_STATUS load();

	public boolean save(TEE_STATUS status);

	TA_STATUS loadTAStatus(byte[] taId);

	public boolean saveTeeType(TEE_TYPE teeType, Context context);
	
	public TEE_TYPE loadTeeType(Context context);

}
