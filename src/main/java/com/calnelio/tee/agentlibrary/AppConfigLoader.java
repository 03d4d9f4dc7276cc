/*
 * Builds a TeeConfig for the caller from one of two sources. It prefers values stored in the
 * private "serviceParameters" SharedPreferences and falls back to the bundled asset
 * app_config.txt. loadConfig picks the source by checking only for the tsmUrl key, and its
 * preference keys are the same ones TeeConfigStore.saveConfig writes. readConfigFromAssets parses
 * the asset as a Properties file, taking the "tt_" keys for TRUSTONIC_TEE and the "st_" keys
 * otherwise. It returns null when the asset cannot be opened or read.
 */
package com.calnelio.tee.agentlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.calnelio.tee.agentlibrary.util.HexStringHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfigLoader {

    private static final String LOG_TAG = "AppConfigUtil";

    private static final String SERVICE_PARAMETERS_KEY = "serviceParameters";

    private static final String TSM_URL_KEY = "tsmUrl";
    private static final String SE_URL_KEY = "seUrl";
    private static final String SERVICE_ID_KEY = "serviceId";
    private static final String SP_ID_KEY = "spId";
    private static final String TA_ID_KEY = "taId";
    private static final String CONFIG_FILE_NAME = "app_config.txt";

    private AppConfigLoader() {
    }

    /**
     * Once tsmUrl is present, only the preferences are used and the asset is not read. Missing
     * strings then come back null and missing integers 0. A null result can only come from the
     * asset path.
     */
    public static final TeeConfig loadConfig(Context context, Utils.TEE_TYPE tee_type) {
        final SharedPreferences sharedPref = context.getSharedPreferences(
                SERVICE_PARAMETERS_KEY, Context.MODE_PRIVATE);
        if (!sharedPref.contains(TSM_URL_KEY)) {
            return readConfigFromAssets(context, CONFIG_FILE_NAME, tee_type);
        }
        final String tsmUrl = sharedPref.getString(TSM_URL_KEY, null);
        final String seUrl = sharedPref.getString(SE_URL_KEY, null);
        final int serviceId = sharedPref.getInt(SERVICE_ID_KEY, 0);
        final String taIdStr = sharedPref.getString(TA_ID_KEY, null);
        // The stored hex text is turned back into TA id bytes, the reverse of convertBytesToHex in
        // TeeConfigStore.saveConfig.
        final byte[] taId = HexStringHelper.hexaToBytes(taIdStr);
        final ServiceConfig serviceConfig = new ServiceConfig(tsmUrl, seUrl, serviceId, taId);
        final int spId = sharedPref.getInt(SP_ID_KEY, 0);
        return new TeeConfig(serviceConfig, spId);
    }

    
    /**
     * Keys absent from the file keep these defaults: null strings and 0 for both ids. A value that
     * is not an integer makes Integer.parseInt throw NumberFormatException. Neither catch handles
     * it, so it reaches the caller of loadConfig.
     */
    private static TeeConfig readConfigFromAssets(Context context, String filename, Utils.TEE_TYPE tee_type) {

        String tsmUrl = null;
        String seUrl = null;
        int serviceId = 0;
        int spId = 0;
        String taId = null;
        InputStream inputStream = null;
        TeeConfig teeConfig = null;
        try {
            inputStream = context.getAssets().open(filename);
            Properties props = new Properties();
            props.load(inputStream);

            // Any tee_type other than TRUSTONIC_TEE, null included, takes the "st_" branch. Key
            // names compare case-insensitively, so "TT_SP_ID" also matches.
            if ( Utils.TEE_TYPE.TRUSTONIC_TEE == tee_type){
               for (String key : props.stringPropertyNames()) {
                if ("tt_tsm_url".equalsIgnoreCase(key)) {
                    tsmUrl = props.getProperty(key);
                } else if ("tt_se_url".equalsIgnoreCase(key)) {
                    seUrl = props.getProperty(key);
                } else if ("tt_service_id".equalsIgnoreCase(key)) {
                    final String value = props.getProperty(key);
                    if (value != null) {
                        // Trimming is needed because Properties.load drops a value's leading
                        // whitespace but keeps trailing whitespace. For example, "tt_service_id=42
                        // " yields "42 ", which parseInt would reject untrimmed.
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

            // The URLs are trimmed for the same reason, and only when present, so an absent key
            // stays null.
            if (tsmUrl != null) {
                tsmUrl = tsmUrl.trim();
            }
            if (seUrl != null) {
                seUrl = seUrl.trim();
            }
            
            ServiceConfig serviceConfig = null;
            // Without a TA id, the three-argument constructor leaves taId null, so hexaToBytes is
            // only called on a non-null string.
            if (taId != null) {
                taId = taId.trim();
                serviceConfig = new ServiceConfig(tsmUrl, seUrl, serviceId, HexStringHelper.hexaToBytes(taId));
            } else {
                serviceConfig = new ServiceConfig(tsmUrl, seUrl, serviceId);
            }
            teeConfig = new TeeConfig(serviceConfig, spId);
        } catch (FileNotFoundException e) {
            if (LogConfig.logEnabled) {
                Log.w(LOG_TAG, "Failed to read inputstream", e);
            }
            return null;
        } catch (IOException e) {
            if (LogConfig.logEnabled) {
                Log.w(LOG_TAG, "Failed to read file", e);
            }
            return null ;
        } finally {
            // The close runs on every exit, including the null returns. A close failure is logged
            // and swallowed, so the result stands.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Failed to close inputstream", e);
                }
            }
        }

        return teeConfig ;
    
    }

}
