package com.jallazo.inblue.communication.vehicle.sdk.device;

import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.AdvertisingDataParser.OemId;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class allowing to translate the spCode to an OemId byte array.
 */
public final class OemIdMap {

    private static final String TAG = OemIdMap.class.getSimpleName();

    /**
     * Built once when the class loads and wrapped read-only, so every lookup sees the same fixed
     * set of SP codes.
     */
    private static final Map<String, byte[]> oemIdsBySpCode = buildOemIdMap();

    private static Map<String, byte[]> buildOemIdMap() {
        Map<String, byte[]> map = new HashMap<>();

        map.put("VAL001FR", new byte[]{OemId.P2.getCode(), OemId.MIB.getCode()});
        map.put("VAL002FR", new byte[]{OemId.P2.getCode(), OemId.MIB.getCode()});
        map.put("VAL003FR", new byte[]{OemId.P2.getCode(), OemId.MIB.getCode()});
        map.put("VALEOREC", new byte[]{OemId.P2.getCode()});
        map.put("RENAULSP", new byte[]{OemId.P2.getCode()});
        map.put("BMWACC01", new byte[]{OemId.P2.getCode()});
        map.put("GEELY001", new byte[]{OemId.GEELY.getCode()});
        map.put("DAIMLER1", new byte[]{OemId.DAIMLER.getCode()});

        // Only the map is read-only. getOemIds hands back the stored arrays themselves, which this
        // class only reads.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Returns whether the provided OemId is supported by the provided SP code.
     *
     * @param spCode The SP Code.
     * @param oemId  The OemId to look for.
     * @return True if supported.
     */
    public static boolean supportsOemId(String spCode, byte oemId) {
        // A code with several ids yields true if any entry matches. For example, "GEELY001" is
        // true only for GEELY, while an unknown code is checked against P2 and MIB.
        boolean ret = false;
        byte[] oemIds = getOemIds(spCode);
        for (int i = 0; i < oemIds.length; i++) {
            if (oemIds[i] == oemId) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the OemIds matching the provided SP code, or the default OemIds (P2 and MIB) if the
     * SP code is unknown.
     *
     * @param spCode The SP Code.
     * @return Byte array containing the Oem Ids.
     */
    private static byte[] getOemIds(String spCode) {
        // A null or unlisted spCode has no entry and falls through to the default below. The
        // default array is built fresh on every call.
        byte[] oemIds = oemIdsBySpCode.get(spCode);
        if (null == oemIds) {
            oemIds = new byte[]{OemId.P2.getCode(), OemId.MIB.getCode()};
            LogManager.w(TAG, "getOemId() : NO oemId found for given spCode: " + spCode
                + " using DEFAULT OEM_ID: " + Utils.byteArrayToHexString(oemIds));
        }

        return oemIds;
    }

}
