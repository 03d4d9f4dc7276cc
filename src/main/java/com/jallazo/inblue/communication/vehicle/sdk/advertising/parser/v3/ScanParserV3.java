package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v3;

import android.text.TextUtils;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.ScanMode;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.CryptedIdBase;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.CryptedIdKeys;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.ArrayList;

/**
 * Advertising data parser for version 3
 */
public final class ScanParserV3 extends CryptedIdBase {
	private static final String TAG = "InBlueCom." + ScanParserV3.class.getSimpleName();
	
    private static final int HEADER_SIZE = 4;
    /**
     * 34 bytes covers the 16-byte encrypted status starting at offset 17, so reading it always
     * fits.
     */
    private static final int MIN_LENGTH = 34;
    /**
     * This is passed to splitPayload as the payload length: 12 bytes after the header, with 8 of
     * random (bytes 5..12) and then a 4-byte id (bytes 13..16).
     */
    private static final int CRYPTED_ID_OFFSET = HEADER_SIZE + 8;
    private static final int CRYPTED_ID_LENGTH = 8;
    private static final int STATUS_OFFSET = HEADER_SIZE + 13;

    /**
     * @param data body data to parse
     * @param pin  customer pin code
     * @return ScanInfo
     * @throws IllegalArgumentException if data is too short
     */
    public static ScanInfo parseScanInfo(byte[] data, String pin) throws IllegalArgumentException {
        // Check against minimum length
        if (data.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }

        ScanInfo.Builder builder = new ScanInfo.Builder();
        builder.setVersion(getVersion(data));
        // Bits 6-7 of byte 1 are inverted into a 0..3 antenna id, e.g. 00 gives 3 and 11 gives 0.
        // Bits 0-1 are the channel.
        builder.setAntennaId((byte) ((~(byte) ((data[1] & 0xC0) >> 6)) & 0x03));
        builder.setChannelId((byte) (data[1] & 0x03));
        // Only the low 3 bits of byte 4 select the mode.
        builder.setMode(new ScanMode.BuilderProtocolV3().build((byte) (data[4] & 0x07)));
        builder.setResynchro((short) ((data[2] << 8) | (data[3] & 0xFF)));
        ScanInfo scanInfo = builder.build();

        // Without a pin only header fields are set. The first 32 hex characters give a 16-byte AES
        // key, and a shorter pin throws StringIndexOutOfBoundsException.
        if (!TextUtils.isEmpty(pin)) {
            byte[] aesKey = Utils.hexStringToByteArray(pin.substring(0, 32));
            scanInfo = EncryptedStatus.fromOffset(data, STATUS_OFFSET).applyStatus(scanInfo, aesKey);
        }

        return scanInfo;
    }

    /**
     * Split the payload data into random and crypted id
     *
     * @param data payload data of advertising manufacturer data
     * @return CrytedIdKeys The split data, random and EncryptedId
     * @throws IllegalArgumentException if the payload is shorter than {@code #CRYPTED_ID_OFFSET} bytes
     */
    private static CryptedIdKeys getCryptedId(byte[] data) throws IllegalArgumentException {
        // get 8 bytes of Random and 4 bytes of CryptedId from the 12 bytes Payload Field
        return splitPayload(data, CRYPTED_ID_OFFSET, CRYPTED_ID_LENGTH);
    }

    /**
     * @param data     byte array to parse
     * @param cidpuList list of cidpu hex strings
     * @return cidpu matching
     * @throws IllegalArgumentException if data is too short.
     */
    public static String getMatchingCidpu(byte[] data, ArrayList<String> cidpuList) {
        if (data.length < MIN_LENGTH) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }
        CryptedIdKeys cryptedIdKeys = null;

        try {
            // Split data and retrieve CryptedIdKeys object.
            cryptedIdKeys = ScanParserV3.getCryptedId(data);
        } catch (IllegalArgumentException e) {
            LogManager.e(TAG,"error when getting matching Cidpu: " + e.getMessage(), e);
        }

        // The 8-byte random takes the short derivation, giving a 4-byte id per cidpu. The first
        // match in list order is returned, or an empty string if none matches.
        if (cryptedIdKeys != null) {
            Challenge challenge = new Challenge(cryptedIdKeys.getFirst());
            CryptedId cryptedId = new CryptedId(cryptedIdKeys.getSecond());

            for (String c : cidpuList) {
                if (cryptedId.equals(CryptedId.fromResponse(Utils.hexStringToByteArray(c), challenge))) {
                    return c;
                }
            }
        }
        return "";
    }
}
