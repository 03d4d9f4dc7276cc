/*
 * Keeps the service-provider id and the service version in the private preferences file "SpFile",
 * with the version also cached in a static field, and merges two TeeConfig records. Each
 * preference accessor opens the file lazily through AndroidContextResolver on first use, so a
 * context must have been set before any of them runs. Both setters clear the whole file and
 * rewrite both keys, carrying over the value they are not changing.
 */
package com.calnelio.tee.agentlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Arrays;

public class Utils {

    public static enum Platform {
        UNKNOWN , ANDROID, IOS, MIPS
    }
    /**
     * prefs and editor are created together on first use and shared by all accessors.
     */
    private static SharedPreferences.Editor editor;
    private static SharedPreferences prefs;
    /**
     * In-memory copy of "serviceVersion"; once non-null, getServiceVersion returns it without
     * reading the file.
     */
    private static String cachedServiceVersion;
    private static final String PREFS_FILE_NAME = "SpFile";
    private static final int DEFAULT_SP_ID = 0;

    /**
     * Clears locally cached version.
     */
    public static void clearCachedServiceVersion() {
        cachedServiceVersion = null;
    }

    public static void setSpId(int spId) {
        if(prefs == null){
            prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        String version = prefs.getString("serviceVersion",null);
        // clear() removes every key when committed, so the serviceVersion read just above is put
        // back alongside the new spId; commit() writes synchronously.
        editor.clear();
        editor.putString("serviceVersion",version);
        editor.putString("spId",String.valueOf(spId));
        editor.commit();
    }

    public static int getSpId() {
        if(prefs == null){
            prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
        String spId = prefs.getString("spId",null);
        if(spId != null){
            // The id is stored as a string; -1 is returned when the key has never been written.
            return Integer.parseInt(spId);
        }
        Log.e("Utils", "getSpId: This should never execute!!!");
        return -1;
    }

    /**
     * The cache is always updated, but the file is rewritten only when clearCached is true. With
     * false the new value lives only in memory, and after clearCachedServiceVersion the stored
     * value is read again.
     */
    public static void setServiceVersion (String serviceVersion, boolean clearCached) {
        cachedServiceVersion = serviceVersion;
        if(clearCached) {
            if(prefs == null) {
                prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
                editor = prefs.edit();
            }
            final String spId = prefs.getString("spId", null);
            editor.clear();
            editor.putString("serviceVersion", cachedServiceVersion);
            editor.putString("spId", spId);
            editor.commit();
        }
    }

    public static String getServiceVersion () {
        if(prefs == null){
            prefs = AndroidContextResolver.getContext().getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            editor = prefs.edit();
        }

        if(cachedServiceVersion == null) {
            cachedServiceVersion = prefs.getString("serviceVersion",null);
        }
        return cachedServiceVersion;
    }

    /**
     * Merges records such that not-null values from second config records are used,
     * when first and second together have a non-null value, the second one is used.
     *
     * @param first TeeConfig record
     * @param second TeeConfig record
     * @return merged record
     */
    public static TeeConfig mergeRecords(TeeConfig first, TeeConfig second) {
        // extract values
        final int aSpId = first.getSpId();
        // Each field is compared separately, and the second record wins only when its value is set
        // (non-null, or nonzero for ints) and differs from the first.
        final ServiceConfig aInfo = first.getServiceConfig();
        final String aTsmUrl = aInfo.getTsmUrl();
        final String aSeUrl = aInfo.getSeUrl();
        final int aServiceId = aInfo.getServiceId();
        final byte[] aTaId = aInfo.getTaId();

        final int bSpId = second.getSpId();
        final ServiceConfig bInfo = second.getServiceConfig();
        final String bTsmUrl = bInfo.getTsmUrl();
        final String bSeUrl = bInfo.getSeUrl();
        final int bServiceId = bInfo.getServiceId();
        final byte[] bTaId = bInfo.getTaId();

        // calculate new values
        final String tsmUrl = bTsmUrl == null || bTsmUrl.equals(aTsmUrl) ? aTsmUrl : bTsmUrl;
        // Example with ints: first serviceId 5 and second 0 or 5 gives 5, while second 7 gives 7.
        final String seUrl = bSeUrl == null || bSeUrl.equals(aSeUrl) ? aSeUrl : bSeUrl;

        final int serviceId;
        if (bServiceId == 0 || bServiceId == aServiceId) {
            serviceId = aServiceId;
        } else {
            serviceId = bServiceId;
        }

        final byte[] taId;
        // Arrays are compared by content, so an equal taId in the second record keeps the first
        // record's array.
        if (bTaId == null || Arrays.equals(bTaId, aTaId)) {
            taId = aTaId;
        } else {
            taId = bTaId;
        }

        final int spId;
        if (bSpId == 0 || bSpId == aSpId) {
            spId = aSpId;
        } else {
            spId = bSpId;
        }

        // build new record
        final ServiceConfig info = new ServiceConfig(tsmUrl, seUrl, serviceId, taId);
        return new TeeConfig(info, spId);
    }

    /**
     * Selects which agent implementation to load; each constant carries a byte code.
     */
    public enum TEE_TYPE {
        TRUSTONIC_TEE(0),
        WELROTEC_SOFTTEE(1),
        TEE_AUTOMATIC(126),
        UNKNOWN(127);

        private byte type = 0;

        TEE_TYPE(byte t) {
            type = t;
        }
        TEE_TYPE(int t) {
            // The int codes are cast to byte, and all four values (0, 1, 126, 127) fit in a signed
            // byte unchanged.
            type = (byte)t;
        }
        public byte getValue(){
            return this.type;
        }
    }
}
