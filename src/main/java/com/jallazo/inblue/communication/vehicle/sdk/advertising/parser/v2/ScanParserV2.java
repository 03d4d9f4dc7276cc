package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v2;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.CryptedIdBase;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.CryptedIdKeys;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * Advertising data parser for version 2
 */
public final class ScanParserV2 extends CryptedIdBase {
    private static final String TAG = "InBlueCom." + ScanParserV2.class.getSimpleName();

    /**
     * 21 bytes is the 5-byte header plus the 16-byte payload split in getCryptedId.
     */
    private static final int MIN_LENGTH = 21;
    private static final int CRYPTED_ID_LENGTH = 16;
    private static final int RANDOM_LENGTH = 9;

    /**
     * @param data scan manufacturer data to parse
     * @return ScanInfo
     * @throws IllegalArgumentException if data is too short
     */
    public static ScanInfo parseScanInfo(byte[] data) throws IllegalArgumentException {
        // Check against minimum length
        if (data.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        //get the header data
        ScanInfo.Builder builder = new ScanInfo.Builder();
        builder.setVersion(getVersion(data));
        // Bits 6-7 of byte 1 give the antenna id (0..3), and the low 6 bits give the mode.
        builder.setAntennaId((byte) ((data[1] & 0xFC) >> 6));
        builder.setMode(new ScanMode.BuilderProtocolV2().build((byte) (data[1] & 0x3F)));
        // Big-endian resynchro counter. The low byte is masked so sign extension cannot overwrite
        // the high byte, e.g. 0x12, 0x80 gives 0x1280.
        builder.setResynchro((short) ((data[2] << 8) | (data[3] & 0xFF)));
        // Byte 4 holds one flag per bit, and both ajar statuses are true when their bit is clear.
        // Engine and hood take fixed defaults because V2 data carries neither.
        builder.setLockStatus((data[4] & 0x01) == 0x01)
                .setDoorsAjarStatus((data[4] & 0x02) != 0x02)
                .setTrunkLockStatus((data[4] & 0x04) == 0x04)
                .setTrunkAjarStatus((data[4] & 0x08) != 0x08)
                .setIgnitionStatus((data[4] & 0x10) == 0x10)
                .setCustomStatus1((data[4] & 0x20) == 0x20)
                .setCustomStatus2((data[4] & 0x40) == 0x40)
                .setCustomStatus3((data[4] & 0x80) == 0x80)
                .setEngineStatus((byte) 0)
                .setHoodAjar(false);


        ScanInfo scanInfo = builder.build();
        LogManager.d(TAG, "manufacturerData: " + scanInfo.toString());

        return scanInfo;
    }


    /**
     * Split the payload data into random and crypted id
     *
     * @param data payload data of advertising manufacturer data
     * @return CrytedIdKeys The split data, random and EncryptedId
     * @throws IllegalArgumentException if the payload is shorter than {@code #CRYPTED_ID_LENGTH} bytes
     */
    public static CryptedIdKeys getCryptedId(byte[] data) throws IllegalArgumentException {
        // get 9 bytes of Random and 7 bytes of CryptedId from the 16 bytes Payload Field
        return splitPayload(data, CRYPTED_ID_LENGTH, RANDOM_LENGTH);
    }

    /**
     * @param data     byte array to parse
     * @param cidpuList list of cidpu hex strings
     * @return cidpu matching
     * @throws IllegalArgumentException if data is too short.
     */
    public static String getMatchingCidpu2(byte[] data, ArrayList<String> cidpuList) throws IllegalArgumentException {
        if (data.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }
        // An empty string means no entry matched; the first match in list order wins.
        String cidpuString = "";
        CryptedIdKeys cryptedIdKeys = null;

        try {
            // Split data and retrieve CryptedIdKeys object.
            cryptedIdKeys = ScanParserV2.getCryptedId(data);
        } catch (IllegalArgumentException e) {
        	LogManager.e(TAG,"error when getting matching Cidpu: " + e.getMessage(), e);
        }

        // The 9-byte random takes the long derivation, so each cidpu yields a 7-byte id to compare
        // against bytes 14..20.
        if (cryptedIdKeys != null) {
            Challenge challenge = new Challenge(cryptedIdKeys.getFirst());
            CryptedId cryptedId = new CryptedId(cryptedIdKeys.getSecond());

            for (String c : cidpuList) {
                if (cryptedId.equals(CryptedId.fromResponse(Utils.hexStringToByteArray(c), challenge))) {
                    cidpuString = c;
                    break;
                }
            }
        }
        LogManager.d(TAG, "getMatchingCidpu(), advertisingData: " + Utils.byteArrayToHexString(data) + ", matchingCidpu ? " + cidpuString);
        return cidpuString;
    }

}
