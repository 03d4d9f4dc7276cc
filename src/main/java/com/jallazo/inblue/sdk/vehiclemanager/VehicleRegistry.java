package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;

/**
 * Looks up the known vehicles.
 */
public interface VehicleRegistry {

    /**
     * @return the vehicle of this key, or null
     */
    InternalVehicle findVehicleByCidpu(Cidpu cidpu);

    /**
     * @return the vehicle seen through this device, or null
     */
    InternalVehicle findVehicleByDevice(InBlueDevice device);
}
