package com.jallazo.inblue.sdk;

import java.util.Date;

/**
 * A virtual key of a vehicle: its CIDPU, validity dates and the rights it grants.
 */
public interface VirtualKey {

    /**
     * @return the CIDPU of the key, as hex
     */
    String getCidpu();

    Date getStartDate();

    Date getEndDate();

    /**
     * @return the date of the key's TSR
     */
    Date getTsr();

    boolean isAuthorizedToUnlockDriverDoor();

    boolean isAuthorizedToUnlockOtherDoors();

    boolean isAuthorizedToUnlockTrunk();

    boolean isAuthorizedToStart();

    boolean isAuthorizedForRemoteDiagnostic();
}
