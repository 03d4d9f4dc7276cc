/*
 * Decrypts a 16-byte AES block cut from advertising data and turns it into vehicle status on a new
 * ScanInfo. fromOffset copies the block, and applyStatus decrypts it with the given key.
 * applyStatus keeps the header fields of the passed ScanInfo, reads body flags from byte 4 and an
 * OEM code from byte 5, then reads OEM-specific flags from byte 6 onward. An OEM code that matches
 * no OemId leaves customer info unset.
 */
package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v3;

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
    private static final int STATUS_LENGTH = 16;
    private static final int STATUS_BYTE_INDEX = 4;
    private static final int OEM_BYTE_INDEX = 5;

    private static final byte OEM_P2 = 0;
    private static final byte OEM_MIB = 1;
    private static final byte OEM_GEELY = 2;
    private static final byte OEM_DAIMLER = 3;

    private static final byte BIT_4 = 4;
    private static final byte BIT_5 = 5;
    private static final byte BIT_7 = 7;

    // byte index is 6 for MIB / P2
    private static final int CUSTOM_BYTE_INDEX = 6;
    private static final int DAIMLER_BYTE_INDEX = 6;

    // MIB / P2
    private static final byte CUSTOM_BIT_0 = 0;
    private static final byte CUSTOM_BIT_1 = 1;
    private static final byte CUSTOM_BIT_2 = 2;
    private static final byte CUSTOM_BIT_3 = 3;

    private static final byte CUSTOM_BIT_4 = 4;
    private static final byte CUSTOM_BIT_5 = 5;
    private static final byte CUSTOM_BIT_6 = 6;
    private static final byte CUSTOM_BIT_7 = 7;

    //Geely
    private static final int GEELY_BIT_MAX = 7;
    private static final byte BYTE_BIT_0 = 0;
    private static final int BYTE_BIT_6 = 6;
    private static final byte ACC_BIT_0 = 0;
    private static final byte ACC_BIT_1 = 1;
    private static final byte ACC_BIT_2 = 2;

    /**
     * Always exactly 16 bytes, one AES block, because the private constructor is reached only
     * through fromOffset.
     */
    private byte[] status;

    private EncryptedStatus(byte[] status) {
        this.status = status;
    }

    public static EncryptedStatus fromOffset(byte[] data, int offset) throws IllegalArgumentException {
        // The block must fit after offset: the V3 parser passes offset 17 with at least 34 bytes,
        // so bytes 17..32 are taken.
        if (data.length - offset < STATUS_LENGTH) {
            throw new IllegalArgumentException("Encrypted status should be at least " + STATUS_LENGTH + " bytes");
        }
        return new EncryptedStatus(Arrays.copyOfRange(data, offset, offset + STATUS_LENGTH));
    }

    /**
     * @param data    data to decrypt
     * @param aesKey key to use for decryption
     * @return decrypted data
     * @throws RuntimeException if there is a problem with the decryption
     */
    private byte[] aesDecrypt(byte[] data, byte[] aesKey) {
        // ECB without padding decrypts the single block directly; a key that is not 16, 24 or 32
        // bytes long fails in init and is rethrown as RuntimeException.
        Cipher cipher;
        try {
            // Create Cipher
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Set Cipher for decryption with specified key
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            // Decrypt data given
            return cipher.doFinal(data);
        } catch (IllegalBlockSizeException | BadPaddingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            // The cause is not chained, so only its message survives.
            throw new RuntimeException("AES initialisation error: " + e.getMessage());
        }
    }

    /**
     * @param scanInfo associated with the encrypted status
     * @param aesKey   pin decoded
     * @return ScanInfo object
     */
    public ScanInfo applyStatus(ScanInfo scanInfo, byte[] aesKey) {
        //calculate decrypted status
        byte[] decryptedStatus = aesDecrypt(this.status, aesKey);
        //build and calculate the scanInfo Object
        ScanInfo.Builder builder = new ScanInfo.Builder();
        // The input ScanInfo is left unchanged; only its header fields carry over into the new
        // one.
        builder.setAntennaId(scanInfo.getAntennaId()).
                setChannelId(scanInfo.getChannelId()).
                setMode(scanInfo.getMode()).
                setVersion(scanInfo.getVersion()).
                setResynchro(scanInfo.getResynchro());
        byte bodyStatus = decryptedStatus[STATUS_BYTE_INDEX];
        // Bits 0, 2, 4 and 7 mean true when set, bits 1 and 3 are inverted so a clear bit means
        // ajar, and bits 5-6 give engine status 0..3; for 0x45 this reads locked, doors ajar,
        // trunk locked, trunk ajar, ignition off, engine 2, hood closed.
        builder.setTrunkAjarStatus((bodyStatus & 0x08) == 0x00).
                setTrunkLockStatus((bodyStatus & 0x04) != 0x00).
                setIgnitionStatus((bodyStatus & 0x10) != 0x00).
                setLockStatus((bodyStatus & 0x01) != 0x00).
                setDoorsAjarStatus((bodyStatus & 0x02) == 0x00).
                setEngineStatus((byte) ((bodyStatus & 0x60) >> 5)).
                setHoodAjar((bodyStatus & 0x80) != 0x00);
        byte bodyStatusOem = decryptedStatus[OEM_BYTE_INDEX];
        // The raw OEM byte is stored even when fromCode finds no match and returns null.
        builder.setOemId(bodyStatusOem);
        AdvertisingDataParser.OemId oemId = AdvertisingDataParser.OemId.fromCode(bodyStatusOem);
        if (oemId != null) {
            CustomerInfo info = new CustomerInfo();
            switch (oemId) {
                case P2:
                // P2 and MIB share one layout in byte 6: bit 7 feeds MIBInfo, bit 6 feeds custom
                // status 1 and bit 5 feeds custom status 2.
                case MIB:
                	//CostumerInfoMib value saved
                    CustomerInfo.MIBInfo mibInfo = new CustomerInfo.MIBInfo((byte) (decryptedStatus[CUSTOM_BYTE_INDEX] & 0x80) != 0x00);
                    info.setMIBInfo(mibInfo);
                    //set wheelCheckAlert field
                    boolean wheelCheckAlert = (byte) (decryptedStatus[CUSTOM_BYTE_INDEX] & 0x40) != 0x00;
                    //set tpmsBlock field
                    boolean tpmsBlock = (byte) (decryptedStatus[CUSTOM_BYTE_INDEX] & 0x20) != 0x00;
                    builder.setCustomStatus1(wheelCheckAlert)
                    	   .setCustomStatus2(tpmsBlock);
                    break;
                case GEELY:
                    //Gelly byte
                    byte geellyByteInfo = (byte) (decryptedStatus[CUSTOM_BYTE_INDEX] & 0x01);
                    //CostumerInfoGelly value saved
                    byte dhsDsmFrontSide = (byte) (0x02 & decryptedStatus[CUSTOM_BYTE_INDEX]);
                    byte dhsDsmFrontSeat = (byte) (0x04 & decryptedStatus[CUSTOM_BYTE_INDEX]);
                    byte dhsDsmDriverSeat = (byte) (0x08 & decryptedStatus[CUSTOM_BYTE_INDEX]);
					byte cbsSeatBeltWarningFrontSide = (byte) (0x10 & decryptedStatus[CUSTOM_BYTE_INDEX]);
					byte cbsSeatBeltWarningFrontSeat = (byte) (0x20 & decryptedStatus[CUSTOM_BYTE_INDEX]);
					byte cbsSeatBeltWarningDriverSeat = (byte) (0x40 & decryptedStatus[CUSTOM_BYTE_INDEX]);
					byte smartLocker = (byte) (0x80 & decryptedStatus[CUSTOM_BYTE_INDEX]);
					// The first four arguments are true when bits 0..3 of byte 6 are clear, and
					// the last four are true when bits 4..7 are set; for 0x11 that gives false,
					// true, true, true, true, false, false, false.
					CustomerInfo.GeelyInfo geelyInfo = new CustomerInfo.GeelyInfo(geellyByteInfo == 0,
							dhsDsmFrontSide == 0, dhsDsmFrontSeat == 0, dhsDsmDriverSeat == 0,
							cbsSeatBeltWarningFrontSide != 0, cbsSeatBeltWarningFrontSeat != 0,
							cbsSeatBeltWarningDriverSeat != 0, smartLocker != 0);
                    //set Custom status 1 ACC
                    byte customPart = (byte) (decryptedStatus[7] & 0x01);
                    // ACC comes from bit 0 of byte 7, outside the byte 6 flags.
                    geelyInfo.setAccStatus(customPart == 0 ? false : true);
                    //set Custom info
                    info.setGeelyInfo(geelyInfo);
                    break;
                case DAIMLER:
                	//CostumerInfoDaimler value saved
                    CustomerInfo.DaimlerInfo daimlerInfo = new CustomerInfo.DaimlerInfo(Arrays.copyOfRange(decryptedStatus, DAIMLER_BYTE_INDEX, DAIMLER_BYTE_INDEX + 4));
                    // Daimler gets bytes 6..9 copied raw instead of decoded flags.
                    info.setDaimlerInfo(daimlerInfo);
                    break;
                default:
                    break;
            }
            // Attached only when the OEM code matched; otherwise the built ScanInfo carries no
            // customer info.
            builder.setCustomerInfo(info);
        }
        // A wrong key still decrypts to 16 bytes, so the flags are read without any check of the
        // result.
        return builder.build();
    }
}
