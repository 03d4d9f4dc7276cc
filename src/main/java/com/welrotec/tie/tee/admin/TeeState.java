/*
 * Holds the loaded service, its context, the TEE type and the device info store that the admin
 * classes share. initService records the context and type only when loading the service succeeds.
 * initDeviceInfo then builds the store from those recorded values rather than from its own
 * arguments, so it must follow a successful initService. Failures in either method are printed and
 * swallowed, and earlier values stay in place.
 */
package com.welrotec.tie.tee.admin;

import android.content.Context;

import com.welrotec.tie.tee.admin.constant.StorageType;
import com.calnelio.tee.agentlibrary.ISpPaService;
import com.calnelio.tee.agentlibrary.Utils.TEE_TYPE;
import com.calnelio.tee.service.ServiceLoader;

public enum TeeState {

    INSTANCE;

	private static final String TAG = TeeState.class.getSimpleName();
	private ISpPaService service;
    private Context context;
    private ITeeDeviceInfo deviceInfo;
    private TEE_TYPE teeType;
    
    public void initService(Context context, TEE_TYPE type) {
    	try {
            service = ServiceLoader.getInstance().loadService(context, type);
            this.context = context;
            this.teeType = type;
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 
	public void initDeviceInfo(Context context, TEE_TYPE type, StorageType storageType) {
    	try {
    		deviceInfo=DeviceInfoFactory.getInstance().createDeviceInfo(this.context, this.teeType, storageType);
		} catch (Exception e) {
			e.printStackTrace();
		}
    } 
    public ISpPaService getService() {
        return service;
    }
    
    public ITeeDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }


    public Context getContext() {
        return context;
    }
    public TEE_TYPE getTeeType(){
    	return teeType;
    }
}
