package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * The OEM-specific part of a vehicle's decrypted advertising status; only the part of the
 * vehicle's OEM is set.
 */
public final class CustomerInfo {

    private DaimlerInfo daimlerInfo;
    private GeelyInfo geelyInfo;
    private MIBInfo mibInfo;

    public DaimlerInfo getDaimlerInfo() {
        return daimlerInfo;
    }

    public void setDaimlerInfo(DaimlerInfo daimlerInfo) {
        this.daimlerInfo = daimlerInfo;
    }

    public GeelyInfo getGeelyInfo() {
        return geelyInfo;
    }

    public void setGeelyInfo(GeelyInfo geelyInfo) {
        this.geelyInfo = geelyInfo;
    }

    public MIBInfo getMIBInfo() {
        return mibInfo;
    }

    public void setMIBInfo(MIBInfo mibInfo) {
        this.mibInfo = mibInfo;
    }

    /**
     * The random that the pin for pairing a vehicle in RKE mode is derived from.
     */
    public static final class DaimlerInfo {
        private final byte[] rndPairing;

        public DaimlerInfo(byte[] rndPairing) {
            this.rndPairing = rndPairing.clone();
        }

        public byte[] getRndPairingArray() {
            return rndPairing.clone();
        }
    }

    /**
     * Door by door state: the four doors opened, then the four doors locked.
     */
    public static final class GeelyInfo {
        private final boolean frontLeftDoorOpened;
        private final boolean frontRightDoorOpened;
        private final boolean rearLeftDoorOpened;
        private final boolean rearRightDoorOpened;
        private final boolean frontLeftDoorLocked;
        private final boolean frontRightDoorLocked;
        private final boolean rearLeftDoorLocked;
        private final boolean rearRightDoorLocked;
        private boolean accStatus;

        public GeelyInfo(boolean frontLeftDoorOpened, boolean frontRightDoorOpened, boolean rearLeftDoorOpened,
                         boolean rearRightDoorOpened, boolean frontLeftDoorLocked, boolean frontRightDoorLocked,
                         boolean rearLeftDoorLocked, boolean rearRightDoorLocked) {
            this.frontLeftDoorOpened = frontLeftDoorOpened;
            this.frontRightDoorOpened = frontRightDoorOpened;
            this.rearLeftDoorOpened = rearLeftDoorOpened;
            this.rearRightDoorOpened = rearRightDoorOpened;
            this.frontLeftDoorLocked = frontLeftDoorLocked;
            this.frontRightDoorLocked = frontRightDoorLocked;
            this.rearLeftDoorLocked = rearLeftDoorLocked;
            this.rearRightDoorLocked = rearRightDoorLocked;
        }

        public void setAccStatus(boolean accStatus) {
            this.accStatus = accStatus;
        }

        public boolean isFrontLeftDoorOpened() {
            return frontLeftDoorOpened;
        }

        public boolean isFrontRightDoorOpened() {
            return frontRightDoorOpened;
        }

        public boolean isRearLeftDoorOpened() {
            return rearLeftDoorOpened;
        }

        public boolean isRearRightDoorOpened() {
            return rearRightDoorOpened;
        }

        public boolean isFrontLeftDoorLocked() {
            return frontLeftDoorLocked;
        }

        public boolean isFrontRightDoorLocked() {
            return frontRightDoorLocked;
        }

        public boolean isRearLeftDoorLocked() {
            return rearLeftDoorLocked;
        }

        public boolean isRearRightDoorLocked() {
            return rearRightDoorLocked;
        }
    }

    /**
     * Whether the virtual key is fixed in the vehicle.
     */
    public static final class MIBInfo {
        private final boolean keyFixed;

        public MIBInfo(boolean keyFixed) {
            this.keyFixed = keyFixed;
        }

        public boolean isKeyFixed() {
            return keyFixed;
        }
    }
}
