package com.jallazo.inblue.communication.vehicle.sdk.advertising.parser;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v2.ScanParserV2;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.v3.ScanParserV3;
import com.jallazo.inblue.communication.vehicle.sdk.device.advertising.cryptedid.ManufacturerDataParser;

import java.util.ArrayList;

/**
 * Parser for advertising data depending on protocol version
 */
public final class AdvertisingDataParser {
    private static final String TAG = "InBlue." + AdvertisingDataParser.class.getSimpleName();

    /**
     * customer ID enum
     *
     */
    public enum OemId {
        /**
         * Each code must match the OEM byte of the decrypted V3 status, which EncryptedStatus
         * looks up through fromCode.
         */
        P2((byte) 0),
        MIB((byte) 1),
        GEELY((byte) 2),
    	DAIMLER((byte) 3);


        private byte code;

        OemId(byte code){
            this.code = code;
        }

        /**
         * used to get an enum Value based on its code
         *
         * @param code OEM code
         */
        public static OemId fromCode(byte code) {
            for (OemId oemId: OemId.values()) {
                if (oemId.code == code) return oemId;
            }
            // Unknown codes give null rather than an exception, so callers must check the result
            // before switching on it.
            return null;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * @param data Scan result data to parse
     * @param pin  Customer PIN code
     * @return ScanInfo
     * @throws IllegalArgumentException if data bytes are null or less than 5, invalid Version.
     */
    public static ScanInfo parse(byte[] data, String pin) throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("Manufacturer data field is null");
        }
        // Five bytes is the common header; each version parser then enforces its own longer
        // minimum.
        if (data.length < 5) {
            throw new IllegalArgumentException("Manufacturer data field is too short");
        }
        ScanInfo scanInfo;
		byte version = CryptedIdBase.getVersion(data);
		// Versions 0x03 and 0x83 share the V3 layout, 0x04 goes to the manufacturer data parser,
		// and any other version is rejected.
		switch (version) {
		case 0x02:
			scanInfo = ScanParserV2.parseScanInfo(data);
			break;
		case 0x03:
		case (byte) 0x83:
			scanInfo = ScanParserV3.parseScanInfo(data, pin);
			break;
		case 0x04:
			scanInfo = ManufacturerDataParser.parseScanInfo(data, pin);
			break;
		default:
			throw new IllegalArgumentException("Unknown protocol version: "
					+ String.format("%02X", version));
		}
        return scanInfo;
    }

    /**
     * @param data     byte array to parse
     * @param cidpuList list of cidpu hex strings
     * @return cidpu matching
     * @throws IllegalArgumentException if the protocol version is unknown or data is of bad length.
     */
	public static String getMatchingCidpu(byte[] data,
			ArrayList<String> cidpuList) throws IllegalArgumentException {
		String cidpu;
		// Unlike parse, nothing checks data before the version byte is read, so an empty array
		// throws ArrayIndexOutOfBoundsException here.
		byte version = CryptedIdBase.getVersion(data);
		switch (version) {
		case 0x02:
			cidpu = ScanParserV2.getMatchingCidpu2(data, cidpuList);
			break;
		case 0x03:
		case (byte) 0x83:
			cidpu = ScanParserV3.getMatchingCidpu(data, cidpuList);
			break;
		case 0x04:
			cidpu = ManufacturerDataParser.findMatchingId(data, cidpuList);
			break;
		default:
			throw new IllegalArgumentException("Unknown protocol version: "
					+ String.format("%02X", version));
		}
		return cidpu;
    }


}
