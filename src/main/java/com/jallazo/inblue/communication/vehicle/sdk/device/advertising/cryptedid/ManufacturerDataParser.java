package com.jallazo.inblue.communication.vehicle.sdk.device.advertising.cryptedid;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.CryptedIdBase;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.CryptedIdKeys;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * This class contains static methods required to parse specific data contained in the Manufacturer data field of a Bluetooth LE advertisement
 */

public final class ManufacturerDataParser extends CryptedIdBase {

    private static final String logTag = "InBlueCom." + ManufacturerDataParser.class.getSimpleName();

    /**
     * Index 33 (OEM id) is the last byte read, so 34 bytes is the shortest accepted field. The
     * 16-byte status at offset 17 also ends inside it, at byte 32.
     */
    private static final int MIN_LENGTH = 34;

    private static final int CIDPU_OFFSET = 12;
    private static final int CIDPU_LENGTH = 8;
    private static final int OEM_ID_INDEX = 33;

    private static final int STATUS_OFFSET = 17;

    private static final int MODE_OFFSET = 4;

    /**
     * Parses the manufacturer data field of a given scan result and returns a corresponding ScanInfo object
     * If an Aes Key is provided, this Aes key will be used to decrypt the status being transmitted
     * If no Aes key is provided, the status as well as customer information will not be available
     *
     * @param manufacturerData the byte array contained in the Manufacturer data field of a given Bluetooth LE Advertisement
     * @param aesKey           the AES key used to decrypt the status being sent in the advertisement
     * @return a ScanInfo object equivalent to the given manufacturer data field.
     * @throws IllegalArgumentException if manufacturerData is shorter than 34 bytes
     */
    public static ScanInfo parseScanInfo(byte[] manufacturerData, String aesKey) throws IllegalArgumentException {
        if (manufacturerData.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }
        ScanInfo.Builder scanInfoBuilder = new ScanInfo.Builder();
        scanInfoBuilder.setVersion(getVersion(manufacturerData));
        // Bits 7-6 of byte 1 hold the antenna id in inverted form: they are shifted down,
        // complemented and masked to two bits. Example: byte 1 = 0x40 gives 1, and complemented
        // and masked that gives 2.
        int bits45 = (manufacturerData[1] & 0xC0) >> 6;
        scanInfoBuilder.setAntennaId((byte) (((byte) ~((byte) bits45)) & 0x03));
        // Bits 1-0 of the same byte are the channel id, so it is always 0-3.
        scanInfoBuilder.setChannelId((byte) (manufacturerData[1] & 0x03));

        byte modeMask = 0x07;
        // Only the low three bits of byte 4 select the mode, so modeValue is always 0-7.
        byte modeValue = (byte) (manufacturerData[MODE_OFFSET] & modeMask);
        ScanMode.BuilderProtocolV3 modeBuilder = new ScanMode.BuilderProtocolV3();
        ScanMode scanMode = modeBuilder.build(modeValue);
        scanInfoBuilder.setMode(scanMode);

        // Resynchro is big-endian in bytes 2-3. Masking the low byte stops sign extension from
        // corrupting the sum. Example: 0x12, 0x34 gives 0x1234.
        short lsb = (short) (manufacturerData[3] & 0xFF);
        short msb = (short) (manufacturerData[2] << 8);
        scanInfoBuilder.setResynchro((short) (lsb + msb));
        if (manufacturerData.length > OEM_ID_INDEX) {
            scanInfoBuilder.setOemId(manufacturerData[OEM_ID_INDEX]);
        } else {
            LogManager.w(logTag, "Manufacturer data does not contain enough data to get OEM_ID");
        }
        ScanInfo scanInfo = scanInfoBuilder.build();
        // Without a key the status flags and customer info are not set.
        if (!TextUtils.isEmpty(aesKey)) {
            // Only the first 32 hex characters (16 bytes, AES-128) are used. A key shorter than 32
            // characters makes substring throw StringIndexOutOfBoundsException.
            aesKey = aesKey.substring(0, 32);
            byte[] aesKeyBytes = Utils.hexStringToByteArray(aesKey);

            EncryptedStatus encryptedStatus = EncryptedStatus.fromBytes(manufacturerData, STATUS_OFFSET);
            ScanInfo scanInfoDecoded = encryptedStatus.decodeStatus(scanInfo, aesKeyBytes);
            return scanInfoDecoded;
        } else {
            return scanInfo;
        }
    }

    /**
     * find the first matching Aes key between potentialAesKeys and the manufacturerData contained in a given scan result. If one is found, return it.
     *
     * @param manufacturerData the byte array corresponding to the manufacturerData field in an advertisement
     * @param potentialAesKeys An ArrayList of potential Aes keys
     * @return An aes key that matches, return an empty String as a fail safe if none are found
     * @throws IllegalArgumentException Throws an Exception if the manufacturerData is not long enough
     */
    public static String findMatchingId(byte[] manufacturerData, ArrayList<String> potentialAesKeys) {
        String matchingId = "";
        if (manufacturerData.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        CryptedIdKeys cryptedIdKeys = null;

        // A malformed crypted id is logged rather than thrown, so the caller gets the empty
        // string, the same as when no key matches.
        try {
            cryptedIdKeys = extractCryptedId(manufacturerData);
        } catch (IllegalArgumentException e) {
            LogManager.e(logTag, "error when getting matching Cidpu: " + e.getMessage(), e);
        }

        if (null != cryptedIdKeys) {
            CryptedIdRandom cryptedIdRandom = new CryptedIdRandom(cryptedIdKeys.getFirst());
            CryptedIdResponse cryptedIdResponse = new CryptedIdResponse(cryptedIdKeys.getSecond());

            // Keys are tried in list order and the first match wins.
            for (String keyStr : potentialAesKeys) {
                if (cryptedIdResponse.equals(CryptedIdResponse.decryptResponse(Utils.hexStringToByteArray(keyStr), cryptedIdRandom))) {
                    matchingId = keyStr;
                    break;
                }
            }
        }
        return matchingId;
    }

    private static CryptedIdKeys extractCryptedId(byte[] manufacturerData) throws IllegalArgumentException {
        return CryptedIdBase.splitPayload(manufacturerData, CIDPU_OFFSET, CIDPU_LENGTH);
    }
}
