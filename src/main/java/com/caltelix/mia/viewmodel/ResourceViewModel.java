/*
 * Holds the state of one resource view: the Resource, a flag for readiness to send a MIB command,
 * and the vehicle. Each holder is created on its first getter call, and the same instance is
 * returned afterwards, so screens sharing this ViewModel observe and post to one object.
 */
package com.caltelix.mia.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obvobex.sdk.MIBVehicle;
import com.caltelix.mia.model.Resource;

public class ResourceViewModel extends ViewModel {

    private MutableLiveData<Resource> mResource;
    private MutableLiveData<Boolean> mReadyToSendMibCommand;
    private MutableLiveData<MIBVehicle> mVehicle;

    public MutableLiveData<Resource> getResource() {
        if (mResource == null) {
            mResource = new MutableLiveData<>();
        }
        return mResource;
    }

    public MutableLiveData<Boolean> getReadyToSendMibCommand() {
        if (mReadyToSendMibCommand == null) {
            mReadyToSendMibCommand = new MutableLiveData<>();
        }
        return mReadyToSendMibCommand;
    }

    public MutableLiveData<MIBVehicle> getVehicle() {
        if (mVehicle == null) {
            mVehicle = new MutableLiveData<>();
        }
        return mVehicle;
    }
}
