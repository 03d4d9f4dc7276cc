package com.jallazo.inblue.sdk;

import java.util.List;

/**
 * Callbacks of {@link InBlueLib}, given to its constructor. InBlueLib calls them from the service's
 * threads and logs, without passing on, whatever they throw.
 */
public interface InBlueLibListener {

    /**
     * The SDK has finished its initialization.
     */
    void onInitSuccess();

    /**
     * Progress of the loading or installation of the virtual keys.
     */
    void onKeyLoading(InBlueLib.KeyStatus status);

    /**
     * An error occurred.
     */
    void onError(InBlueLib.Error error);

    /**
     * The SDK state has changed.
     */
    void onStateHasChanged(InBlueLib.State state);

    /**
     * A vehicle asks for the PIN code, to be given back through presentPinCode.
     */
    void onPinCodeRequested(Vehicle vehicle);

    /**
     * The vehicles or their status have changed.
     */
    void onUpdate(List<? extends Vehicle> vehicles);
}
