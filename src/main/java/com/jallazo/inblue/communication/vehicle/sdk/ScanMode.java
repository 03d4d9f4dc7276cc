package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * The mode a vehicle advertises: remote keyless entry, passive entry or start, a request for
 * TCount synchronization, or pairing. V2 advertises one flag per bit of a 6-bit field; V3 and V4
 * advertise one value of a 3-bit field.
 */
public final class ScanMode {

    private final boolean rke;
    private final boolean passiveEntry;
    private final boolean passiveStart;
    private final boolean tCountSyncAsked;
    private final boolean pairing;

    private ScanMode(boolean rke, boolean passiveEntry, boolean passiveStart, boolean tCountSyncAsked, boolean pairing) {
        this.rke = rke;
        this.passiveEntry = passiveEntry;
        this.passiveStart = passiveStart;
        this.tCountSyncAsked = tCountSyncAsked;
        this.pairing = pairing;
    }

    /**
     * Bit 0 RKE, bit 1 passive entry, bit 2 passive start, bit 3 TCount synchronization asked,
     * bit 4 pairing; 0 sets none.
     */
    public static final class BuilderProtocolV2 {
        public ScanMode build(byte mode) {
            return new ScanMode((mode & 0x01) != 0, (mode & 0x02) != 0, (mode & 0x04) != 0,
                    (mode & 0x08) != 0, (mode & 0x10) != 0);
        }
    }

    /**
     * 0 RKE, 1 passive entry, 2 passive start, 3 TCount synchronization asked, 4 pairing; 5 to 7
     * set none.
     */
    public static final class BuilderProtocolV3 {
        public ScanMode build(byte mode) {
            return new ScanMode(mode == 0, mode == 1, mode == 2, mode == 3, mode == 4);
        }
    }

    public boolean isRKE() {
        return rke;
    }

    public boolean isPassiveEntry() {
        return passiveEntry;
    }

    public boolean isPassiveStart() {
        return passiveStart;
    }

    public boolean isTCountSyncAsked() {
        return tCountSyncAsked;
    }

    public boolean isPairing() {
        return pairing;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ScanMode)) {
            return false;
        }
        ScanMode other = (ScanMode) o;
        return rke == other.rke && passiveEntry == other.passiveEntry && passiveStart == other.passiveStart
                && tCountSyncAsked == other.tCountSyncAsked && pairing == other.pairing;
    }

    @Override
    public int hashCode() {
        return (rke ? 1 : 0) | (passiveEntry ? 2 : 0) | (passiveStart ? 4 : 0) | (tCountSyncAsked ? 8 : 0)
                | (pairing ? 16 : 0);
    }

    @Override
    public String toString() {
        return "ScanMode[rke=" + rke + ", passiveEntry=" + passiveEntry + ", passiveStart=" + passiveStart
                + ", tCountSyncAsked=" + tCountSyncAsked + ", pairing=" + pairing + "]";
    }
}
