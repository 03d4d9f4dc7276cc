/*
 * Carries add and remove events for virtual keys through one LiveData created on first request; a
 * new observer receives the last event set.
 */
package com.caltelix.mia.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class VKeyEventViewModel extends ViewModel {

    public enum AddRemoveEvent {VIRTUAL_KEY_ADDED, VIRTUAL_KEY_REMOVED}

    private MutableLiveData<AddRemoveEvent> event;

    public MutableLiveData<AddRemoveEvent> getEvent() {
        if (event == null) {
            event = new MutableLiveData<>();
        }
        return event;
    }
}
