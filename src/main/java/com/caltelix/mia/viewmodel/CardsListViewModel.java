/*
 * Keeps the list of cards in one lazily created LiveData holder, returned unchanged on every call
 * so all observers share it.
 */
package com.caltelix.mia.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.caltelix.mia.model.Card;

import java.util.List;

public class CardsListViewModel extends ViewModel {

    private MutableLiveData<List<Card>> mCardsList;

    public  MutableLiveData<List<Card>> getCardsList() {
        if (mCardsList == null) {
            mCardsList = new MutableLiveData<>();
        }
        return mCardsList;
    }

}
