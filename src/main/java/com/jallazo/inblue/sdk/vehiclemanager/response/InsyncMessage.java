package com.jallazo.inblue.sdk.vehiclemanager.response;

/**
 * Application message received after the challenge response commands, containing information
 * regarding the car state.
 */
public class InsyncMessage extends AppMessage {
    /**
     * Offset of the byte containing {@link #isLocked()}, {@link #getServiceStatus()} and {@link #getIgnitionStatus()} status
     */
    private static final int FLAGS_INDEX = 1;
    /**
     * Offset of the byte containing the {@link #getFuelLevel()}
     */
    private static final int FUEL_INDEX = 2;
    /**
     * Offset of the byte containing the {@link #getBatteryLevel()}
     */
    private static final int BATTERY_INDEX = 3;
    /**
     * Offset of the byte containing the {@link #isFrontLeftDoorOpen()},
     * {@link #isFrontRightDoorOpen()}, {@link #isRearLeftDoorOpen()},
     * {@link #isRearRightDoorOpen()}, {@link #isTrunkOpen()}
     */
    private static final int DOORS_INDEX = 4;
    /**
     * Offset of the byte containing the {@link #getTireFrontRightPressure()}
     */
    private static final int TIRE_FRONT_RIGHT_INDEX = 5;
    /**
     * Offset of the byte containing the {@link #getTireFrontLeftPressure()}
     */
    private static final int TIRE_FRONT_LEFT_INDEX = 6;
    /**
     * Offset of the byte containing the {@link #getTireRearRightPressure()}
     */
    private static final int TIRE_REAR_RIGHT_INDEX = 7;
    /**
     * Offset of the byte containing the {@link #getTireRearLeftPressure()}
     */
    private static final int TIRE_REAR_LEFT_INDEX = 8;
    /**
     * Offset of the byte containing the {@link #getDistanceToNextMaintenanceService()}
     */
    private static final int DISTANCE_INDEX = 9;
    /**
     * Offset of the byte containing the {@link #getTotalDistanceDriven()}
     */
    private static final int TOTAL_DISTANCE_INDEX = 11;
    /**
     * Offset of the byte containing the {@link #getLatitude()}
     */
    private static final int LATITUDE_INDEX = 14;
    /**
     * Offset of the byte containing the {@link #getLongitude()}
     */
    private static final int LONGITUDE_INDEX = 18;
    /**
     * Offset of the byte containing the {@link #isRearWindowOpen()}
     */
    private static final int WINDOWS_INDEX = 4;

    private static final int ENGINE_INDEX = 4;
    private static final int LIMIT_INDEX = 8;
    /**
     * Creates constants instead of magic numbers when checking bytes
     */
    private static final int ZERO_INDEX = 0;
    private static final int ONE_INDEX = 1;
    private static final int TWO_INDEX = 2;
    private static final int THREE_INDEX = 3;
    private static final int FOUR_INDEX = 4;
    private static final int FIVE_INDEX = 5;
    private static final int SIX_INDEX = 6;
    /**
     * Multiplier applied to the tire pressure and corresponding offset
     */
    private static final double PRESSURE_SCALE = 0.2;
    private static final double PRESSURE_OFFSET = 0.6;
    /**
     * Invalid value
     */
    private static final int INVALID_VALUE = -1;

    /**
     * Only the type byte is checked here. Each getter checks its own bytes, so a short packet
     * yields false or -1 per field instead of failing.
     */
    public InsyncMessage(byte[] packet) throws Exception {
        super(packet);
        if (getType() != MessageType.INSYNC.getCode())
            throw new Exception("Payload type mismatch");
    }

    /**
     * Use this method to cast single value to unsigned int equivalent
     *
     * @param aByte the byte value to get the unsigned int.
     * @return an unsigned int representing the value.
     */
    private static double toUnsigned(byte aByte) {
        // Maps a signed byte to 0..255; for example, (byte) 0xC8 gives 200.0.
        return aByte & 0xFF;
    }

    /**
     * Flag 0b0100_0000 in the byte with index {@link #FLAGS_INDEX} defines the lock status of the
     * car.
     * Masks the bit 6 to see if the car is locked or not.
     *
     * @return true if the car is locked
     */
    @SuppressWarnings("OctalInteger")
    public boolean isLocked() {
        // Flags byte 1 holds the lock flag in bit 6, service in bit 5 and ignition in bit 4. A
        // payload too short to hold it reads false for all three.
        if (FLAGS_INDEX >= payload.length)
            return false;
        return (payload[FLAGS_INDEX] & 0b0100_0000) != 0;
    }

    /**
     * Flag 0b0010_0000 in the byte with index {@link #FLAGS_INDEX} defines the service status of the
     * car.
     * Masks the bit 5 to see if the car is in service or not.
     *
     * @return true if the car is in service
     */
    @SuppressWarnings("OctalInteger")
    public boolean getServiceStatus() {
        if (FLAGS_INDEX >= payload.length)
            return false;
        return (payload[FLAGS_INDEX] & 0b0010_0000) != 0;
    }

    /**
     * Flag 0b0001_0000 in the byte with index {@link #FLAGS_INDEX} defines the ignition key status.
     * Masks the bit 4 to see if the car is in ignition mode or not.
     *
     * @return true if the ignition key is in place
     */
    @SuppressWarnings("OctalInteger")
    public boolean getIgnitionStatus() {
        if (FLAGS_INDEX >= payload.length)
            return false;
        return (byte) (payload[FLAGS_INDEX] & 0b0001_0000) != 0;
    }

    /**
     * The fuel level is the unsigned byte of index {@link #FUEL_INDEX}.
     *
     * @return fuel level of the car
     */
    public float getFuelLevel() {
        if (FUEL_INDEX >= payload.length)
            return INVALID_VALUE;
        // Unsigned, from 0 to 255; -1 appears only when the byte is absent.
        return payload[FUEL_INDEX] & 0xFF;
    }

    /**
     * The battery level is the byte of index {@link #BATTERY_INDEX}.
     *
     * @return battery level of the car
     */
    public byte getBatteryLevel() {
        if (BATTERY_INDEX >= payload.length)
            return INVALID_VALUE;
        // Returned signed and unmasked, so values above 127 read negative. A raw 0xFF cannot be
        // told apart from the absent-byte -1.
        return payload[BATTERY_INDEX];
    }

    /**
     * Flag 0b0000_0001 in the byte with index {@link #DOORS_INDEX} defines the driver door state.
     * Masks the bit 0 to see if the car driver door is open or not.
     *
     * @return true if the driver door is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isFrontLeftDoorOpen() {
        if (DOORS_INDEX >= payload.length)
            return false;
        // Bit map of byte 4, shared with the hood, trunk and rear window getters: bit 0 front
        // left, 1 rear left, 2 front right, 3 rear right, 4 hood, 5 trunk, 6 rear window.
        return (payload[DOORS_INDEX] & 0b0000_0001) != 0;
    }

    /**
     * Flag 0b0000_0100 in the byte with index {@link #DOORS_INDEX} defines the passenger door state.
     * Masks the bit 2 to see if the passenger door is open or not.
     *
     * @return true if the passenger door is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isFrontRightDoorOpen() {
        if (DOORS_INDEX >= payload.length)
            return false;
        return (payload[DOORS_INDEX] & 0b0000_0100) != 0;
    }

    /**
     * Flag 0b0000_0010 in the byte with index {@link #DOORS_INDEX} defines the left rear passenger door state.
     * Masks the bit 1 to see if the left rear passenger door is open or not.
     *
     * @return true if the left rear passenger door is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isRearLeftDoorOpen() {
        if (DOORS_INDEX >= payload.length)
            return false;
        return (payload[DOORS_INDEX] & 0b0000_0010) != 0;
    }

    /**
     * Flag 0b0000_1000 in the byte with index {@link #DOORS_INDEX} defines the right rear passenger door state.
     * Masks the bit 3 to see if the right rear passenger door is open or not.
     *
     * @return true if the right rear passenger door is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isRearRightDoorOpen() {
        if (DOORS_INDEX >= payload.length)
            return false;
        return (payload[DOORS_INDEX] & 0b0000_1000) != 0;
    }

    /**
     * Flag 0b0010_0000 in the byte with index {@link #DOORS_INDEX} defines the trunk state.
     * Masks the bit 5 to see if the trunk is open or not.
     *
     * @return true if the trunk is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isTrunkOpen() {
        if (DOORS_INDEX >= payload.length)
            return false;
        return (payload[DOORS_INDEX] & 0b0010_0000) != 0;
    }

    /**
     * Flag 0b0001_0000 in the byte with index {@link #DOORS_INDEX} defines the hood state.
     * Masks the bit 4 to see if the hood is open or not.
     *
     * @return true if the hood is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isHoodOpen() {
        if (DOORS_INDEX >= payload.length)
            return false;
        return (payload[DOORS_INDEX] & 0b0001_0000) != 0;
    }

    /**
     * Calculates the pressure of the front right tire using the byte at index {@link #TIRE_FRONT_RIGHT_INDEX}.
     *
     * @return the pressure of the front right tire
     */
    public float getTireFrontRightPressure() {
        // A raw 0xFF reads as -1 and is treated as no reading. Otherwise pressure = raw * 0.2 +
        // 0.6; for example, raw 10 gives 2.6 and raw 254 gives 51.4.
        if (TIRE_FRONT_RIGHT_INDEX >= payload.length || payload[TIRE_FRONT_RIGHT_INDEX] == INVALID_VALUE)
            return INVALID_VALUE;
        return (float) (toUnsigned(payload[TIRE_FRONT_RIGHT_INDEX]) * PRESSURE_SCALE + PRESSURE_OFFSET);
    }

    /**
     * Calculates the pressure of the front left tire using the byte at index {@link #TIRE_FRONT_LEFT_INDEX}.
     *
     * @return the pressure of the front left tire
     */
    public float getTireFrontLeftPressure() {
        if (TIRE_FRONT_LEFT_INDEX >= payload.length || payload[TIRE_FRONT_LEFT_INDEX] == INVALID_VALUE)
            return INVALID_VALUE;
        return (float) (toUnsigned(payload[TIRE_FRONT_LEFT_INDEX]) * PRESSURE_SCALE + PRESSURE_OFFSET);
    }

    /**
     * Calculates the pressure of the rear right tire using the byte at index {@link #TIRE_REAR_RIGHT_INDEX}.
     *
     * @return the pressure of the rear right tire
     */
    public float getTireRearRightPressure() {
        if (TIRE_REAR_RIGHT_INDEX >= payload.length || payload[TIRE_REAR_RIGHT_INDEX] == INVALID_VALUE)
            return INVALID_VALUE;
        return (float) (toUnsigned(payload[TIRE_REAR_RIGHT_INDEX]) * PRESSURE_SCALE + PRESSURE_OFFSET);
    }

    /**
     * Calculates the pressure of the rear left tire using the byte at index {@link #TIRE_REAR_LEFT_INDEX}.
     *
     * @return the pressure of the rear left tire
     */
    public float getTireRearLeftPressure() {
        if (TIRE_REAR_LEFT_INDEX >= payload.length || payload[TIRE_REAR_LEFT_INDEX] == INVALID_VALUE)
            return INVALID_VALUE;
        return (float) (toUnsigned(payload[TIRE_REAR_LEFT_INDEX]) * PRESSURE_SCALE + PRESSURE_OFFSET);
    }

    /**
     * Flag 0b0100_0000 in the byte with index {@link #WINDOWS_INDEX} defines the rear window state.
     * Masks the bit 6 to see if the rear window is open or not.
     *
     * @return true if the rear window is open
     */
    @SuppressWarnings("OctalInteger")
    public boolean isRearWindowOpen() {
        if (WINDOWS_INDEX >= payload.length)
            return false;
        return (payload[WINDOWS_INDEX] & 0b0100_0000) != 0;
    }

    /**
     * The distance to the next maintenance service is given in a 16bits size payload.
     * The byte of index {@link #DISTANCE_INDEX} is the most significant one while the byte of index {@link #DISTANCE_INDEX} + 1 is the lowest.
     *
     * @return distance of the next maintenance service
     */
    public int getDistanceToNextMaintenanceService() {
        // Big-endian over bytes 9 and 10, so at least 11 bytes are needed. For example, 0x01, 0x2C
        // gives 300; the range is 0 to 65535.
        if (DISTANCE_INDEX + ONE_INDEX < payload.length)
            return payload[DISTANCE_INDEX] << 8 & 0xFF00 | payload[DISTANCE_INDEX + 1] & 0xFF; // first byte shifted 1 byte
        return INVALID_VALUE;
    }

    /**
     * The total distance driven is given in a 24bits size payload.
     * The byte of index {@link #TOTAL_DISTANCE_INDEX} is the most significant one, then the bytes of
     * index {@link #TOTAL_DISTANCE_INDEX} + 1 and {@link #TOTAL_DISTANCE_INDEX} + 2 are respectively the middle and the lowest
     * significant bytes.
     *
     * @return total distance driven
     */
    public long getTotalDistanceDriven() {
        // Big-endian over bytes 11 to 13, so at least 14 bytes are needed. For example, 0x01,
        // 0x00, 0x10 gives 65552; the range is 0 to 16777215, never negative.
        if (TOTAL_DISTANCE_INDEX + TWO_INDEX < payload.length)
            return payload[TOTAL_DISTANCE_INDEX] << 16 & 0xFF0000 | payload[TOTAL_DISTANCE_INDEX + 1] << 8 & 0xFF00 | payload[TOTAL_DISTANCE_INDEX + 2] & 0xFF;
        return INVALID_VALUE;
    }

    /**
     * The latitude is given in a 32bits size payload (under 1/1000 mDeg format).
     * The byte of index {@link #LATITUDE_INDEX} holds the sign bit and the four most significant bits
     * of the degrees, the following bytes hold the remaining degree bits and the decimal part.
     *
     * @return latitude
     */
    public float getLatitude() {
        // Needs bytes 14 to 17. LONGITUDE_INDEX - 1 is 17, so a payload of 17 bytes or fewer gives
        // -1.
        if (LONGITUDE_INDEX - 1 >= payload.length)
            return INVALID_VALUE;
        // The degree is 8 bits: the low nibble of byte 14 followed by the high nibble of byte 15.
        // The remaining 20 bits are millionths of a degree.
        int degree = (payload[LATITUDE_INDEX] & 0x0F) << 4 | (payload[LATITUDE_INDEX + 1] >> 4) & 0x0F;
        int decimalDegree = (payload[LATITUDE_INDEX + 1] & 0x0F) << 16 | (payload[LATITUDE_INDEX + 2] & 0xFF) << 8 | (payload[LATITUDE_INDEX + 3] & 0xFF);
        float latitude = degree + decimalDegree / 1000000f;
        // Bit 4 of the first byte is the sign. For example, bytes 0x14, 0x8A, 0x2C, 0x3F give
        // degree 0x48 = 72 and fraction 0xA2C3F = 666687. Bit 4 is set, so the result is
        // -72.666687 before float rounding.
        return (payload[LATITUDE_INDEX] >> 4 & 0x01) == 1 ? -1 * latitude : latitude;
    }

    /**
     * The Longitude is given in a 32bits size payload (under 1/1000 mDeg format).
     * The byte of index {@link #LONGITUDE_INDEX} holds the sign bit and the four most significant bits
     * of the degrees, the following bytes hold the remaining degree bits and the decimal part.
     *
     * @return longitude
     */
    public float getLongitude() {
        // Needs bytes 18 to 21, so at least 22 bytes. Uses the same encoding and sign bit as the
        // latitude.
        if (LONGITUDE_INDEX + THREE_INDEX >= payload.length)
            return INVALID_VALUE;
        int degree = (payload[LONGITUDE_INDEX] & 0x0F) << 4 | (payload[LONGITUDE_INDEX + 1] >> 4) & 0x0F;
        int decimalDegree = (payload[LONGITUDE_INDEX + 1] & 0x0F) << 16 | (payload[LONGITUDE_INDEX + 2] & 0xFF) << 8 | (payload[LONGITUDE_INDEX + 3] & 0xFF);
        float longitude = degree + decimalDegree / 1000000f;

        return (payload[LONGITUDE_INDEX] >> 4 & 0x01) == 1 ? -1 * longitude : longitude;
    }

    public byte[] getAcknowledgement() {
        // Returns a new single-byte array holding 0xFF on each call.
        return new byte[]{-1};
    }
}
