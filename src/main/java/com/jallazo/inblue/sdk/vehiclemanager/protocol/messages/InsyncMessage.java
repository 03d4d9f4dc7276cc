/*
 * Decodes the fixed 22-byte vehicle status payload whose first byte must be the INSYNC type code;
 * the constructor throws for any other size or type. Getters read fields at fixed offsets: status
 * flags in byte 1, fuel in byte 2, battery in byte 3 and door flags in byte 4. The four tire
 * pressures sit in bytes 5 to 8, a 16-bit service distance at 9, a 24-bit total distance at 11,
 * and 4-byte latitude and longitude at 14 and 18. Values are decoded on every call from the copied
 * payload, and several fields return -1 for missing or invalid data.
 */
package com.jallazo.inblue.sdk.vehiclemanager.protocol.messages;

public class InsyncMessage extends BaseMessage {
    private static final int PAYLOAD_SIZE = 22;
    private static final int STATUS_OFFSET = 1;
    private static final int FUEL_OFFSET = 2;
    private static final int BATTERY_OFFSET = 3;
    private static final int DOOR_OFFSET = 4;
    private static final int FRONT_RIGHT_PRESSURE_OFFSET = 5;
    private static final int FRONT_LEFT_PRESSURE_OFFSET = 6;
    private static final int REAR_RIGHT_PRESSURE_OFFSET = 7;
    private static final int REAR_LEFT_PRESSURE_OFFSET = 8;
    private static final int SERVICE_DISTANCE_HIGH_OFFSET = 9;
    private static final int TOTAL_DISTANCE_HIGH_OFFSET = 11;
    private static final int LATITUDE_OFFSET = 14;
    private static final int LONGITUDE_OFFSET = 18;

    private static final int LOCATION_LENGTH = 8;

    /**
     * Bit positions within the door byte. Rear-left is bit 1 and front-right is bit 2, so the door
     * bits do not follow seat order.
     */
    private static final int DOOR_FRONT_LEFT_BIT = 0;
    private static final int DOOR_FRONT_RIGHT_BIT = 2;
    private static final int DOOR_REAR_LEFT_BIT = 1;
    private static final int DOOR_REAR_RIGHT_BIT = 3;
    private static final int TRUNK_BIT = 5;
    private static final int HOOD_BIT = 4;
    private static final int REAR_WINDOW_BIT = 6;

    /**
     * Multiplier from a raw pressure byte to the reported pressure; for example 0x40 (64) becomes
     * 87.872.
     */
    private static final double PRESSURE_SCALE = 1.373;

    /**
     * Returned when a field is out of range. It is also compared against signed payload bytes,
     * where it matches the raw byte 0xFF.
     */
    private static final int INVALID_VALUE = -1;

    public InsyncMessage(byte[] payload) throws Exception {
        super(payload, PAYLOAD_SIZE);
        if (getPayloadType() != PayloadType.INSYNC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Widens a byte to 0..255 so bytes above 0x7F are not read as negative.
     */
    private static double toUnsigned(byte b) {
        return (b & 0xff);
    }

    /**
     * The lock, service and engine flags share byte 1 as bits 0x40, 0x20 and 0x10.
     */
    public boolean isLocked() {
        if (STATUS_OFFSET >= payload.length) {
            return false;
        }
        return (payload[STATUS_OFFSET] & 0x40) != 0;
    }

    public boolean isServiceRequired() {
        if (STATUS_OFFSET >= payload.length) {
            return false;
        }
        return (payload[STATUS_OFFSET] & 0x20) != 0;
    }

    public boolean isEngineRunning() {
        if (STATUS_OFFSET >= payload.length) {
            return false;
        }
        return (payload[STATUS_OFFSET] & 0x10) != 0;
    }

    public float getFuelLevel() {
        if (FUEL_OFFSET >= payload.length) {
            return INVALID_VALUE;
        }
        // Fuel is in half units: 0xC8 (200) reads as 100.0.
        return (float) ((payload[FUEL_OFFSET] & 0xFF) * 0.5);
    }

    /**
     * Returns the raw signed byte, so values over 0x7F come back negative; -1 marks a missing
     * byte.
     */
    public byte getBatteryLevel() {
        if (BATTERY_OFFSET >= payload.length) {
            return (byte) (INVALID_VALUE & 0xFF);
        }
        return payload[BATTERY_OFFSET];
    }

    /**
     * The door getters need no length check because the constructor guarantees 22 bytes.
     */
    public boolean isFrontLeftDoorOpen() {
        return (payload[DOOR_OFFSET] & (1 << DOOR_FRONT_LEFT_BIT)) != 0;
    }

    public boolean isFrontRightDoorOpen() {
        return (payload[DOOR_OFFSET] & (1 << DOOR_FRONT_RIGHT_BIT)) != 0;
    }

    public boolean isRearLeftDoorOpen() {
        return (payload[DOOR_OFFSET] & (1 << DOOR_REAR_LEFT_BIT)) != 0;
    }

    public boolean isRearRightDoorOpen() {
        return (payload[DOOR_OFFSET] & (1 << DOOR_REAR_RIGHT_BIT)) != 0;
    }

    public boolean isTrunkOpen() {
        return (payload[DOOR_OFFSET] & (1 << TRUNK_BIT)) != 0;
    }

    public boolean isHoodOpen() {
        return (payload[DOOR_OFFSET] & (1 << HOOD_BIT)) != 0;
    }

    public boolean isRearWindowOpen() {
        return (payload[DOOR_OFFSET] & (1 << REAR_WINDOW_BIT)) != 0;
    }

    public float getTireFrontRightPressure() {
        // A raw 0xFF equals the byte -1 and is treated as no reading, so -1 is returned instead of
        // about 350.1.
        if (FRONT_RIGHT_PRESSURE_OFFSET >= payload.length || payload[FRONT_RIGHT_PRESSURE_OFFSET] == INVALID_VALUE) {
            return INVALID_VALUE;
        }
        return (float) (toUnsigned(payload[FRONT_RIGHT_PRESSURE_OFFSET]) * PRESSURE_SCALE);
    }

    public float getTireFrontLeftPressure() {
        if (FRONT_LEFT_PRESSURE_OFFSET >= payload.length || payload[FRONT_LEFT_PRESSURE_OFFSET] == INVALID_VALUE) {
            return INVALID_VALUE;
        }
        return (float) (toUnsigned(payload[FRONT_LEFT_PRESSURE_OFFSET]) * PRESSURE_SCALE);
    }

    public float getTireRearRightPressure() {
        if (REAR_RIGHT_PRESSURE_OFFSET >= payload.length || payload[REAR_RIGHT_PRESSURE_OFFSET] == INVALID_VALUE) {
            return INVALID_VALUE;
        }
        return (float) (toUnsigned(payload[REAR_RIGHT_PRESSURE_OFFSET]) * PRESSURE_SCALE);
    }

    public float getTireRearLeftPressure() {
        if (REAR_LEFT_PRESSURE_OFFSET >= payload.length || payload[REAR_LEFT_PRESSURE_OFFSET] == INVALID_VALUE) {
            return INVALID_VALUE;
        }
        return (float) (toUnsigned(payload[REAR_LEFT_PRESSURE_OFFSET]) * PRESSURE_SCALE);
    }

    public int getDistanceToNextService() {
        if (SERVICE_DISTANCE_HIGH_OFFSET + 1 >= payload.length) {
            return INVALID_VALUE;
        }
        // Big-endian 16-bit value from bytes 9 and 10, so 0x01 0x2C gives 300. Masking after the
        // shift drops the sign extension of a high byte above 0x7F.
        return (payload[SERVICE_DISTANCE_HIGH_OFFSET] << 8 & 0xFF00) | (payload[SERVICE_DISTANCE_HIGH_OFFSET + 1] & 0xFF);
    }

    public long getTotalDistanceDriven() {
        if (TOTAL_DISTANCE_HIGH_OFFSET + 2 >= payload.length) {
            return INVALID_VALUE;
        }
        // Big-endian 24-bit value from bytes 11 to 13; for example 0x01 0x00 0x00 gives 65536.
        return (payload[TOTAL_DISTANCE_HIGH_OFFSET] << 16 & 0xFF0000) | (payload[TOTAL_DISTANCE_HIGH_OFFSET + 1] << 8 & 0xFF00) | (payload[TOTAL_DISTANCE_HIGH_OFFSET + 2] & 0xFF);
    }

    public float getLongitude() {
        if (LONGITUDE_OFFSET + 3 >= payload.length) {
            return INVALID_VALUE;
        }

        // The integer part is 8 bits, split across the low nibble of the first byte and the high
        // nibble of the second.
        final int intPart = ((payload[LONGITUDE_OFFSET] & 0x0F) << 4) | ((payload[LONGITUDE_OFFSET + 1] >> 4) & 0x0F);
        // The fraction is 20 bits in millionths: the low nibble of the second byte followed by the
        // next two bytes.
        final int frac = ((payload[LONGITUDE_OFFSET + 1] & 0x0F) << 16) | ((payload[LONGITUDE_OFFSET + 2] & 0xFF) << 8) | (payload[LONGITUDE_OFFSET + 3] & 0xFF);

        // For bytes 0x14 0x8A 0x12 0x34, intPart is 0x48 (72) and frac is 0xA1234 (660020), giving
        // 72.66002. Bit 4 of 0x14 is set, so the result becomes -72.66002.
        float result = (float) intPart + ((float) frac / 1000000f);

        // Bit 4 of the first byte carries the sign; its top three bits are not read.
        final boolean isNegative = ((payload[LONGITUDE_OFFSET] >> 4) & 0x01) == 0x01;
        if (isNegative) {
            result = -1 * result;
        }

        return result;
    }

    public float getLatitude() {
        if (LATITUDE_OFFSET + 3 >= payload.length) {
            return INVALID_VALUE;
        }

        // Same encoding as getLongitude, read from bytes 14 to 17.
        final int intPart = ((payload[LATITUDE_OFFSET] & 0x0F) << 4) | ((payload[LATITUDE_OFFSET + 1] >> 4) & 0x0F);
        final int frac = ((payload[LATITUDE_OFFSET + 1] & 0x0F) << 16) | ((payload[LATITUDE_OFFSET + 2] & 0xFF) << 8) | (payload[LATITUDE_OFFSET + 3] & 0xFF);

        float result = (float) intPart + ((float) frac / 1000000f);

        final boolean isNegative = ((payload[LATITUDE_OFFSET] >> 4) & 0x01) == 0x01;
        if (isNegative) {
            result = -1 * result;
        }

        return result;
    }
}
