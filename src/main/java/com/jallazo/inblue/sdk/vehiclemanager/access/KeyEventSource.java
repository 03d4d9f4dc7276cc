/*
 * Marks a type that exposes device binding events as an observable stream.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.virtualkeymanager.DeviceBinding;

import io.reactivex.Observable;

public interface KeyEventSource {
    Observable<DeviceBinding> observeKeyEvents();
}
