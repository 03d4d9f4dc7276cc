package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;

/**
 * The commands a user can give to a vehicle in range.
 */
public interface VehicleCommandReceiver {

    void lock(Vehicle vehicle);

    void unlock(Vehicle vehicle);

    void openCloseTrunk(Vehicle vehicle);

    void lockUnlockTrunk(Vehicle vehicle);

    void powerWindowUp(Vehicle vehicle);

    void powerWindowDown(Vehicle vehicle);

    void panic(Vehicle vehicle);

    void lockWindowUp(Vehicle vehicle);

    void rfTest(Vehicle vehicle);

    void startVehicleCalibration(Vehicle vehicle);

    void lookupVehicle(Vehicle vehicle);

    void preAuthentication(Vehicle vehicle);

    void requestPairedList(Vehicle vehicle);

    void requestTrxInfo(Vehicle vehicle);
}
