/*
 * Holds a 16-byte encrypted status block cut from advertisement data and decodes it into a
 * ScanInfo. fromBytes copies 16 bytes starting at the given index. decodeStatus decrypts them as
 * one AES-ECB block with the caller's key, reads vehicle flags from byte 4, and reads customer
 * fields from byte 5 onward according to the OEM id of the cleartext ScanInfo. The result is a
 * newly built ScanInfo, and the one passed in is only read.
 */
package com.jallazo.inblue.communication.vehicle.sdk.device.advertising.cryptedid;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.AdvertisingDataParser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedStatus {

    /**
     * Exactly 16 bytes when built through fromBytes, because copyOfRange gives this object its own
     * array.
     */
    private byte[] encryptedStatus;

    private static final int STATUS_LENGTH = 16;

    private static final int STATUS_INDEX = 4;

    private static final byte LEVEL_NONE = 0x00;

    private static final byte LEVEL_LOW = 0x01;

    private static final byte LEVEL_MID = 0x02;

    private static final byte LEVEL_HIGH = 0x03;

    private static final byte LEVEL_MAX = 0x04;

    private static final int SEGMENT_COUNT = 5;
    private static final int FIELD_COUNT = 5;

    private static final byte MODE_OFF = 0x00;

    private static final byte MODE_ONE = 0x01;

    private static final byte MODE_TWO = 0x02;

    private static final byte MODE_THREE = 0x03;

    private static final int PAYLOAD_COUNT = 5;

    private static final byte CUSTOM_NONE = 0x00;

    private static final byte CUSTOM_ONE = 0x01;

    private static final byte CUSTOM_TWO = 0x02;

    /**
     * Private so that fromBytes, with its length check, is the only way to create an instance.
     */
    private EncryptedStatus(byte[] bytes) {
        this.encryptedStatus = bytes;
    }

    public static EncryptedStatus fromBytes(byte[] fullAdvertData, int statusArrayIndex) throws IllegalArgumentException {
        // Longer input is allowed and only 16 bytes are taken; for example 34 bytes of data with
        // index 17 leaves 17 bytes, which passes, and bytes 17 to 32 are copied.
        if (fullAdvertData.length - statusArrayIndex < STATUS_LENGTH) {
            throw new IllegalArgumentException("Encrypted status should be at least " + STATUS_LENGTH + " bytes");
        }
        return new EncryptedStatus(Arrays.copyOfRange(fullAdvertData, statusArrayIndex, statusArrayIndex + STATUS_LENGTH));
    }


    /**
     * The key must be 16, 24 or 32 bytes long; any other length raises InvalidKeyException, which
     * is rethrown as a RuntimeException.
     */
    private byte[] aesDecrypt(byte[] dataToDecrypt, byte[] key) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(dataToDecrypt);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    public ScanInfo decodeStatus(ScanInfo scanInfo, byte[] key) {

        // With NoPadding nothing checks the plaintext, so a wrong key does not fail here; it only
        // produces different flag values.
        byte[] status = aesDecrypt(encryptedStatus, key);

        // A new builder is filled from the cleartext ScanInfo. Only antenna, channel, mode,
        // version, resynchro and OEM id are carried over.
        ScanInfo.Builder scanInfoBuilder = new ScanInfo.Builder();
        // These fields are copied from the cleartext ScanInfo, because a new builder starts empty.
        scanInfoBuilder.setOemId(scanInfo.getOemId());
        scanInfoBuilder.setAntennaId(scanInfo.getAntennaId())
                .setChannelId(scanInfo.getChannelId())
                .setMode(scanInfo.getMode())
                .setVersion(scanInfo.getVersion())
                .setResynchro(scanInfo.getResynchro());


        // Flag bits of byte 4: 0x01 lock, 0x02 doors, 0x04 trunk lock, 0x08 trunk, 0x10 ignition.
        // The ajar flags are true when their bit is clear; for example 0x11 gives lock true,
        // ignition true, doors ajar true, trunk ajar true and trunk lock false.
        scanInfoBuilder.setTrunkAjarStatus((status[STATUS_INDEX] & 0x08) == 0);
        scanInfoBuilder.setTrunkLockStatus((status[STATUS_INDEX] & 0x04) != 0);
        scanInfoBuilder.setIgnitionStatus((status[STATUS_INDEX] & 0x10) != 0);
        scanInfoBuilder.setLockStatus((status[STATUS_INDEX] & 0x01) != 0);
        scanInfoBuilder.setDoorsAjarStatus((status[STATUS_INDEX] & 0x02) == 0);
        // Engine status and hood state are fixed values here and are not read from the block.
        scanInfoBuilder.setEngineStatus((byte) 0x00);
        scanInfoBuilder.setHoodAjar(false);

        // When fromCode gives null, no CustomerInfo is attached at all. A known id always gets
        // one, even an id that falls to the default branch.
        AdvertisingDataParser.OemId oemId = AdvertisingDataParser.OemId.fromCode(scanInfo.getOemId());
        if (null != oemId) {
            CustomerInfo customerInfo = new CustomerInfo();
            switch (oemId) {
                // P2 and MIB share one layout: bit 0x80 of byte 5 is the activate mode, and bits
                // 0x40 and 0x20 go onto the ScanInfo itself as custom statuses.
                case P2:
                case MIB:
                    boolean activateMode = ((byte) (status[5] & 0x80)) != 0;
                    customerInfo.setMIBInfo(new CustomerInfo.MIBInfo(activateMode));

                    boolean customInfo1 = ((byte) (status[5] & 0x40)) != 0;
                    boolean customInfo2 = ((byte) (status[5] & 0x20)) != 0;
                    scanInfoBuilder.setCustomStatus1(customInfo1)
                            .setCustomStatus2(customInfo2);
                    break;
                case DAIMLER:
                    // Bytes 5 to 8 (the end index is exclusive) are passed through undecoded as a
                    // 4-byte payload.
                    byte[] payloadArray = Arrays.copyOfRange(status, 5, 9);
                    customerInfo.setDaimlerInfo(new CustomerInfo.DaimlerInfo(payloadArray));
                    break;
                case GEELY:
                    // GEELY flags come from bits 0x80, 0x40, 0x20 and 0x10 of byte 5; the four
                    // flags below are always false on this path.
                    boolean isEngineLockedByKey = ((byte) (status[5] & 0x80)) != 0;
                    boolean isEngineLockedByApp = ((byte) (status[5] & 0x40)) != 0;
                    boolean isKeyPresent = ((byte) (status[5] & 0x20)) != 0;
                    boolean isKeyTrunkPresent = ((byte) (status[5] & 0x10)) != 0;
                    boolean isKeySosPressed = false;
                    boolean isAppTrunkOpenButtonAvailable = false;
                    boolean isAppEngLockButtonAvailable = false;
                    boolean isAppEngUnlockButtonAvailable = false;
                    customerInfo.setGeelyInfo(new CustomerInfo.GeelyInfo(isEngineLockedByKey, isEngineLockedByApp, isKeyPresent, isKeyTrunkPresent, isKeySosPressed, isAppTrunkOpenButtonAvailable, isAppEngLockButtonAvailable, isAppEngUnlockButtonAvailable));
                    break;
                // Other known ids keep the empty CustomerInfo, which is still set on the builder
                // below.
                default:
                    break;
            }
            scanInfoBuilder.setCustomerInfo(customerInfo);
        }

        return scanInfoBuilder.build();
    }
}
