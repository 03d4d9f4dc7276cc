/*
 * Persists a TeeConfig in the private "serviceParameters" SharedPreferences and reads it back,
 * using the bundled asset tee_config.txt as the fallback. saveConfig writes all five keys,
 * saveSpId writes only the SP id, and clearConfig removes them all. loadConfig uses the
 * preferences only when tsmUrl is stored and otherwise parses the asset. Unlike in
 * AppConfigLoader, asset failures here propagate as IOException instead of becoming null.
 */
package com.calnelio.tee.agentlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class TeeConfigStore {

    private static final String LOG_TAG = "ConfigUtil";

    private static final String SERVICE_PARAMETERS_KEY = "serviceParameters";

    private static final String TSM_URL_KEY = "tsmUrl";
    private static final String SE_URL_KEY = "seUrl";
    private static final String SERVICE_ID_KEY = "serviceId";
    private static final String SP_ID_KEY = "spId";
    private static final String TA_ID_KEY = "taId";
    private static final String CONFIG_FILE_NAME = "tee_config.txt";

    private TeeConfigStore() {
    }

    /**
     * commit applies the edit synchronously. The TA id is stored as hex text because
     * SharedPreferences has no byte-array type.
     */
    public static final void saveConfig(Context context, final TeeConfig teeConfig) {
        final ServiceConfig serviceConfig = teeConfig.getServiceConfig();
        final SharedPreferences sharedPref = context.getSharedPreferences(
                SERVICE_PARAMETERS_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(TSM_URL_KEY, serviceConfig.getTsmUrl());
        editor.putString(SE_URL_KEY, serviceConfig.getSeUrl());
        editor.putInt(SERVICE_ID_KEY, serviceConfig.getServiceId());
        editor.putInt(SP_ID_KEY, teeConfig.getSpId());
        editor.putString(TA_ID_KEY, HexStringHelper.convertBytesToHex(serviceConfig.getTaId()));
        editor.commit();
    }

    /**
     * Writes only spId. Because loadConfig checks for tsmUrl, calling this before any saveConfig
     * stores a value that loadConfig ignores, and the asset is still read. Once tsmUrl is stored,
     * the new id replaces the one saveConfig wrote.
     */
    public static final void saveSpId(Context context, final int spId) {

        final SharedPreferences sharedPref = context.getSharedPreferences(
                SERVICE_PARAMETERS_KEY, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SP_ID_KEY, spId);
        editor.commit();
    }

    /**
     * Before the first saveConfig, or after clearConfig, tsmUrl is absent and the asset is parsed
     * again. With tsmUrl stored, any other missing key reads as null or 0.
     */
    public static final TeeConfig loadConfig(Context context, Utils.TEE_TYPE tee_type ) throws IOException {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                SERVICE_PARAMETERS_KEY, Context.MODE_PRIVATE);
        if (!sharedPref.contains(TSM_URL_KEY)) {
            return readConfigFromAssets(context, CONFIG_FILE_NAME, tee_type);
        }
        final String tsmUrl = sharedPref.getString(TSM_URL_KEY, null);
        final String seUrl = sharedPref.getString(SE_URL_KEY, null);
        final int serviceId = sharedPref.getInt(SERVICE_ID_KEY, 0);
        final String taIdStr = sharedPref.getString(TA_ID_KEY, null);
        final byte[] taId = HexStringHelper.hexaToBytes(taIdStr);
        final ServiceConfig serviceConfig = new ServiceConfig(tsmUrl, seUrl, serviceId, taId);
        final int spId = sharedPref.getInt(SP_ID_KEY, 0);
        return new TeeConfig(serviceConfig, spId);
    }

    public static final void clearConfig(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                SERVICE_PARAMETERS_KEY, Context.MODE_PRIVATE);
        // Clears every key in this preferences file, not just the five written here.
        sharedPref.edit().clear().commit();
    }

    /**
     * Reads the service parameters for the given TEE type from an asset properties file.
     */
    private static TeeConfig readConfigFromAssets(Context context, String filename, Utils.TEE_TYPE tee_type) throws IOException {

        // Keys absent from the asset keep these defaults: null strings and 0 ids.
        String tsmUrl = null;
        String seUrl = null;
        int serviceId = 0;
        int spId = 0;
        String taId = null;

        InputStream inputStream = null;
        try {
            // With no catch block, a missing asset (FileNotFoundException) or a read error reaches
            // loadConfig's caller as IOException. A malformed integer raises
            // NumberFormatException.
            inputStream = context.getAssets().open(filename);
            Properties props = new Properties();
            props.load(inputStream);

            
            // TRUSTONIC_TEE selects keys prefixed "tt_", and any other value, including null,
            // selects "st_". Names compare case-insensitively.
            if ( Utils.TEE_TYPE.TRUSTONIC_TEE == tee_type){
               for (String key : props.stringPropertyNames()) {
                if ("tt_tsm_url".equalsIgnoreCase(key)) {
                    tsmUrl = props.getProperty(key);
                } else if ("tt_se_url".equalsIgnoreCase(key)) {
                    seUrl = props.getProperty(key);
                } else if ("tt_service_id".equalsIgnoreCase(key)) {
                    final String value = props.getProperty(key);
                    if (value != null) {
                        // Trimming removes the trailing whitespace Properties.load keeps in
                        // values, so "st_sp_id=7 " parses as 7.
                        serviceId = Integer.parseInt(value.trim());
                    }
                } else if ("tt_sp_id".equalsIgnoreCase(key)) {
                    final String value = props.getProperty(key);
                    if (value != null) {
                        spId = Integer.parseInt(value.trim());
                    }
                } else if ("tt_ta_id".equalsIgnoreCase(key)) {
                    taId = props.getProperty(key);
                }
               }
            }else{
                for (String key : props.stringPropertyNames()) {
                    if ("st_tsm_url".equalsIgnoreCase(key)) {
                        tsmUrl = props.getProperty(key);
                    } else if ("st_se_url".equalsIgnoreCase(key)) {
                        seUrl = props.getProperty(key);
                    } else if ("st_service_id".equalsIgnoreCase(key)) {
                        final String value = props.getProperty(key);
                        if (value != null) {
                            serviceId = Integer.parseInt(value.trim());
                        }
                    } else if ("st_sp_id".equalsIgnoreCase(key)) {
                        final String value = props.getProperty(key);
                        if (value != null) {
                            spId = Integer.parseInt(value.trim());
                        }
                    } else if ("st_ta_id".equalsIgnoreCase(key)) {
                        taId = props.getProperty(key);
                    }
                }
            }

            if (tsmUrl != null) {
                tsmUrl = tsmUrl.trim();
            }
            if (seUrl != null) {
                seUrl = seUrl.trim();
            }
            // Unlike in AppConfigLoader, a missing TA id is still passed to hexaToBytes here, and
            // the four-argument constructor is used in every case.
            if (taId != null) {
                taId = taId.trim();
            }
            
            ServiceConfig serviceConfig = new ServiceConfig(tsmUrl, seUrl, serviceId, HexStringHelper.hexaToBytes(taId));
            return new TeeConfig(serviceConfig, spId);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to close inputstream", e);
                }
            }
        }
    }

}
