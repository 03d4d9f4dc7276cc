package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * What a vehicle's advertisement tells: protocol version, the antenna and channel it was sent on,
 * the scan mode, the resynchro counter and, once decrypted with the vehicle key, the body status.
 */
public final class ScanInfo {

    /**
     * Advertising channel, from the two channel bits of the header.
     */
    public enum ChannelId {
        CHANNEL_37((byte) 0),
        CHANNEL_38((byte) 1),
        CHANNEL_39((byte) 2);

        private final byte code;

        ChannelId(byte code) {
            this.code = code;
        }

        /**
         * Returns null for a code that names no channel.
         */
        public static ChannelId fromByte(byte code) {
            for (ChannelId channelId : values()) {
                if (channelId.code == code) {
                    return channelId;
                }
            }
            return null;
        }
    }

    /**
     * Vehicle antenna, from the two antenna bits of the header.
     */
    public enum AntennaId {
        ANTENNA_1((byte) 0),
        ANTENNA_2((byte) 1),
        ANTENNA_3((byte) 2),
        ANTENNA_4((byte) 3);

        private final byte code;

        AntennaId(byte code) {
            this.code = code;
        }

        public static AntennaId fromByte(byte code) {
            for (AntennaId antennaId : values()) {
                if (antennaId.code == code) {
                    return antennaId;
                }
            }
            return null;
        }
    }

    /**
     * Engine state, on the same byte codes as the SDK's vehicle engine status.
     */
    public enum EngineStatus {
        STOPPED((byte) 0x00),
        CRANKING((byte) 0x01),
        RUNNING((byte) 0x02),
        UNKNOWN((byte) 0xFF);

        private final byte code;

        EngineStatus(byte code) {
            this.code = code;
        }

        public static EngineStatus fromByte(byte code) {
            for (EngineStatus status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN;
        }

        public byte toByte() {
            return code;
        }
    }

    private final byte version;
    private final AntennaId antennaId;
    private final ChannelId channelId;
    private final ScanMode mode;
    private final short resynchro;
    private final byte oemId;
    private final boolean locked;
    private final boolean trunkLocked;
    private final boolean trunkOpened;
    private final boolean anyDoorOpened;
    private final boolean ignitionOn;
    private final boolean hoodAjar;
    private final EngineStatus engineStatus;
    private final CustomerInfo customerInfo;
    private final boolean customStatus1;
    private final boolean customStatus2;
    private final boolean customStatus3;

    private ScanInfo(Builder builder) {
        version = builder.version;
        antennaId = builder.antennaId;
        channelId = builder.channelId;
        mode = builder.mode;
        resynchro = builder.resynchro;
        oemId = builder.oemId;
        locked = builder.locked;
        trunkLocked = builder.trunkLocked;
        trunkOpened = builder.trunkOpened;
        anyDoorOpened = builder.anyDoorOpened;
        ignitionOn = builder.ignitionOn;
        hoodAjar = builder.hoodAjar;
        engineStatus = builder.engineStatus;
        customerInfo = builder.customerInfo;
        customStatus1 = builder.customStatus1;
        customStatus2 = builder.customStatus2;
        customStatus3 = builder.customStatus3;
    }

    /**
     * 2, 3 or 4, and 0x83 (-125) for the V3 layout of vehicles paired by pin.
     */
    public byte getVersion() {
        return version;
    }

    public AntennaId getAntennaId() {
        return antennaId;
    }

    public ChannelId getChannelId() {
        return channelId;
    }

    public ScanMode getMode() {
        return mode;
    }

    public short getResynchro() {
        return resynchro;
    }

    public byte getOemId() {
        return oemId;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isTrunkLocked() {
        return trunkLocked;
    }

    public boolean isTrunkOpened() {
        return trunkOpened;
    }

    public boolean isAnyDoorOpened() {
        return anyDoorOpened;
    }

    public boolean isIgnitionON() {
        return ignitionOn;
    }

    public boolean isHoodAjar() {
        return hoodAjar;
    }

    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    /**
     * Never null: without OEM data it holds no OEM part.
     */
    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public boolean isCustomStatus1Enabled() {
        return customStatus1;
    }

    public boolean isCustomStatus2Enabled() {
        return customStatus2;
    }

    public boolean isCustomStatus3Enabled() {
        return customStatus3;
    }

    @Override
    public String toString() {
        return "ScanInfo[version=" + version + ", antenna=" + antennaId + ", channel=" + channelId
                + ", mode=" + mode + ", resynchro=" + resynchro + ", oemId=" + oemId
                + ", locked=" + locked + ", trunkLocked=" + trunkLocked + ", trunkOpened=" + trunkOpened
                + ", anyDoorOpened=" + anyDoorOpened + ", ignitionOn=" + ignitionOn + ", hoodAjar=" + hoodAjar
                + ", engine=" + engineStatus + "]";
    }

    public static final class Builder {
        private byte version;
        // a vehicle that tells neither antenna nor channel (V2) counts as antenna 1 on channel 37
        private AntennaId antennaId = AntennaId.ANTENNA_1;
        private ChannelId channelId = ChannelId.CHANNEL_37;
        private ScanMode mode;
        private short resynchro;
        private byte oemId;
        private boolean locked;
        private boolean trunkLocked;
        private boolean trunkOpened;
        private boolean anyDoorOpened;
        private boolean ignitionOn;
        private boolean hoodAjar;
        private EngineStatus engineStatus = EngineStatus.UNKNOWN;
        private CustomerInfo customerInfo = new CustomerInfo();
        private boolean customStatus1;
        private boolean customStatus2;
        private boolean customStatus3;

        public Builder setVersion(byte version) {
            this.version = version;
            return this;
        }

        public Builder setAntennaId(byte antennaId) {
            return setAntennaId(AntennaId.fromByte(antennaId));
        }

        public Builder setAntennaId(AntennaId antennaId) {
            this.antennaId = antennaId;
            return this;
        }

        public Builder setChannelId(byte channelId) {
            return setChannelId(ChannelId.fromByte(channelId));
        }

        public Builder setChannelId(ChannelId channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setMode(ScanMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder setResynchro(short resynchro) {
            this.resynchro = resynchro;
            return this;
        }

        public Builder setOemId(byte oemId) {
            this.oemId = oemId;
            return this;
        }

        public Builder setLockStatus(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder setTrunkLockStatus(boolean trunkLocked) {
            this.trunkLocked = trunkLocked;
            return this;
        }

        public Builder setTrunkAjarStatus(boolean trunkOpened) {
            this.trunkOpened = trunkOpened;
            return this;
        }

        public Builder setDoorsAjarStatus(boolean anyDoorOpened) {
            this.anyDoorOpened = anyDoorOpened;
            return this;
        }

        public Builder setIgnitionStatus(boolean ignitionOn) {
            this.ignitionOn = ignitionOn;
            return this;
        }

        public Builder setHoodAjar(boolean hoodAjar) {
            this.hoodAjar = hoodAjar;
            return this;
        }

        public Builder setEngineStatus(byte engineStatus) {
            this.engineStatus = EngineStatus.fromByte(engineStatus);
            return this;
        }

        public Builder setCustomerInfo(CustomerInfo customerInfo) {
            this.customerInfo = customerInfo;
            return this;
        }

        public Builder setCustomStatus1(boolean enabled) {
            this.customStatus1 = enabled;
            return this;
        }

        public Builder setCustomStatus2(boolean enabled) {
            this.customStatus2 = enabled;
            return this;
        }

        public Builder setCustomStatus3(boolean enabled) {
            this.customStatus3 = enabled;
            return this;
        }

        public ScanInfo build() {
            return new ScanInfo(this);
        }
    }
}
