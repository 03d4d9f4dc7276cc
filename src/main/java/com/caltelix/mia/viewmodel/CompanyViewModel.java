/*
 * Holds a CardMeta in one LiveData, created on the first getCardMeta call and shared by every
 * later caller.
 */
package com.caltelix.mia.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.caltelix.mia.model.CardMeta;

public class CompanyViewModel extends ViewModel {

    private MutableLiveData<CardMeta> mCardMeta;

    public MutableLiveData<CardMeta> getCardMeta() {
        if (mCardMeta == null) {
            mCardMeta = new MutableLiveData<>();
        }
        return mCardMeta;
    }

}
