/*
 * Holds the observable state of a card overview screen: the tenant, the card, its resources, the
 * vehicles, the last scanned QR code and a list of strings for disabled vehicle commands. Each
 * getter creates its MutableLiveData on first call and returns that same holder afterwards, so
 * every observer and writer sharing the ViewModel works on one instance. No holder has a value
 * until something sets it.
 */
package com.caltelix.mia.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;

import java.util.LinkedList;
import java.util.List;

public class CardOverviewViewModel extends ViewModel {

    private MutableLiveData<String> mTenant;
    private MutableLiveData<Card> mCard;
    private MutableLiveData<List<Resource>> mResources;
    private MutableLiveData<MIBVehicleTable> mVehicles;
    private MutableLiveData<QRCodeBody.QRCode> mScannedQrCode;
    private MutableLiveData<LinkedList<String>> mVehicleCommandDisabled;

    public MutableLiveData<Card> getCard() {
        if (mCard == null) {
            mCard = new MutableLiveData<>();
        }
        return mCard;
    }

    public MutableLiveData<List<Resource>> getResources() {
        if (mResources == null) {
            mResources = new MutableLiveData<>();
        }
        return mResources;
    }

    public MutableLiveData<QRCodeBody.QRCode> getScannedQrCode() {
        if (mScannedQrCode == null) {
            mScannedQrCode = new MutableLiveData<>();
        }
        return mScannedQrCode;
    }

    public MutableLiveData<MIBVehicleTable> getVehicles() {
        if (mVehicles == null) {
            mVehicles = new MutableLiveData<>();
        }
        return mVehicles;
    }

    public MutableLiveData<String> getTenant() {
        if (mTenant == null) {
            mTenant = new MutableLiveData<>();
        }
        return mTenant;
    }

    /**
     * Observers are notified only when a new value is set, not when the held list is changed in
     * place.
     */
    public MutableLiveData<LinkedList<String>> getVehicleCommandDisabled() {
        if (mVehicleCommandDisabled == null) {
            mVehicleCommandDisabled = new MutableLiveData<>();
        }
        return mVehicleCommandDisabled;
    }
}
