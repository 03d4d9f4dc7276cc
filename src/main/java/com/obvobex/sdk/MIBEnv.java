package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton holding the configuration of the MIB environment: the API client id and
 * secret, the env URL the other requests go to, the InBlue spCode and platform, and the app push
 * name. init fetches it from the environment's getenv service with the SDK token, checks it and
 * keeps a copy in the secure settings, which stands in when the service cannot be reached.
 * <p>
 * The getenv root URL of each environment is read from the system property
 * "mib.getenv.url.&lt;environment&gt;", for example mib.getenv.url.prod.
 */
public class MIBEnv {

    public enum MIBEnvironment {
        INTEG,
        PROD
    }

    private static final String TAG = "MIBEnv";
    static final String ROOT_URL_PROPERTY = "mib.getenv.url.";
    private static final String CONFIG_KEY = "MIB_ENV_CONFIG";

    private static MIBEnv instance;

    private MIBEnvironment environment;
    private String clientId;
    private String clientSecret;
    private String envUrl;
    private String spCode;
    private String platformId;
    private String appPushName;
    private InBlueLib.Environment inBlueEnvironment;
    private boolean configured;

    private MIBEnv() {
    }

    static synchronized MIBEnv getInstance() {
        if (instance == null) {
            instance = new MIBEnv();
        }
        return instance;
    }

    /**
     * Fetches the configuration of the environment, then runs onConfigured, or onError with the
     * reason. A configuration kept from an earlier run of the same environment is used only when the
     * getenv service cannot be reached.
     */
    void init(Context context, final String token, final MIBEnvironment env, final Action2 onConfigured,
              final Callback<MIBException> onError) {
        MIBLog.logEnter(TAG);
        configured = false;
        environment = env;
        final String rootUrl = System.getProperty(ROOT_URL_PROPERTY + env.name().toLowerCase(Locale.ROOT));
        if (MIBHelpers.isNullOrEmpty(rootUrl)) {
            MIBLog.logError(TAG, "No getenv URL set for " + env);
            onError.onResult(new MIBException(MIBError.Name.ENV_URL_EMPTY, "getenv URL of " + env));
            return;
        }

        new MIBRequestGet(context, "/getenv") {
            @Override
            protected String getRootUrl() {
                return rootUrl;
            }

            @Override
            protected Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            protected void onResponse(JSONObject json) {
                configure(json, onConfigured, onError, true);
            }

            @Override
            protected void onErrorResponse(MIBException error) {
                JSONObject cached = loadCachedConfig();
                boolean unreachable = error.getName() == MIBError.Name.MIB_API_CONNECTION_ERROR
                        || error.getName() == MIBError.Name.MIB_API_TIMEOUT_ERROR;
                if (unreachable && cached != null) {
                    MIBLog.logWarn(TAG, "getenv not reachable, use the stored configuration", error);
                    configure(cached, onConfigured, onError, false);
                } else {
                    onError.onResult(error);
                }
            }
        }.launch();
    }

    private void configure(JSONObject json, Action2 onConfigured, Callback<MIBException> onError, boolean store) {
        try {
            apply(json);
            if (store) {
                json.put("environment", environment.name());
                SharedSecureSettings.putString(CONFIG_KEY, json.toString());
            }
            configured = true;
            MIBLog.logInfo(TAG, "Environment " + environment + " configured: envUrl=" + envUrl
                    + ", spCode=" + spCode + ", platformId=" + platformId + ", appPushName=" + appPushName);
            onConfigured.execute();
        } catch (JSONException e) {
            onError.onResult(new MIBException(MIBError.Name.JSON_PARSE_ERROR, e));
        } catch (MIBException e) {
            onError.onResult(e);
        }
    }

    /**
     * Takes the values of a getenv answer; every value must be set, the platform must be an InBlue
     * environment, and the production platform goes with the PROD environment only.
     */
    private void apply(JSONObject json) throws MIBException {
        String newClientId = require(json, "clientId", MIBError.Name.CLIENT_ID_EMPTY);
        String newClientSecret = require(json, "clientSecret", MIBError.Name.CLIENT_SECRET_EMPTY);
        String newEnvUrl = require(json, "envUrl", MIBError.Name.ENV_URL_EMPTY);
        String newSpCode = require(json, "spCode", MIBError.Name.SPCODE_EMPTY);
        String newPlatformId = require(json, "platformId", MIBError.Name.PLATFORM_ID_EMPTY);
        String newAppPushName = require(json, "appPushName", MIBError.Name.APP_PUSH_NAME_EMPTY);

        InBlueLib.Environment platform;
        try {
            platform = InBlueLib.Environment.valueOf(newPlatformId);
        } catch (IllegalArgumentException e) {
            throw new MIBException(MIBError.Name.PLATFORM_ID_UNKNOWN, newPlatformId);
        }
        if ((environment == MIBEnvironment.PROD) != (platform == InBlueLib.Environment.PROD)) {
            throw new MIBException(MIBError.Name.MISMATCH_PLATFORM_AND_SDK_TYPES, environment + " / " + newPlatformId);
        }

        clientId = newClientId;
        clientSecret = newClientSecret;
        envUrl = newEnvUrl;
        spCode = newSpCode;
        platformId = newPlatformId;
        appPushName = newAppPushName;
        inBlueEnvironment = platform;
    }

    private static String require(JSONObject json, String field, MIBError.Name ifEmpty) throws MIBException {
        String value = json.optString(field, null);
        if (MIBHelpers.isNullOrEmpty(value)) {
            throw new MIBException(ifEmpty);
        }
        return value;
    }

    /**
     * The stored configuration if it belongs to the current environment, else null.
     */
    private JSONObject loadCachedConfig() {
        try {
            String stored = SharedSecureSettings.getString(CONFIG_KEY);
            if (stored == null) {
                return null;
            }
            JSONObject json = new JSONObject(stored);
            return environment.name().equals(json.optString("environment")) ? json : null;
        } catch (MIBException | JSONException e) {
            MIBLog.logDebug(TAG, "No stored environment configuration", e);
            return null;
        }
    }

    void clearSecurePrefs() {
        MIBLog.logEnter(TAG);
        SharedSecureSettings.remove(CONFIG_KEY);
    }

    boolean isConfigured() {
        return configured;
    }

    String getClientId2() {
        return clientId;
    }

    String getClientSecret() {
        return clientSecret;
    }

    String getEnvUrl() {
        return envUrl;
    }

    String getSpCode() {
        return spCode;
    }

    String getPlatformId() {
        return platformId;
    }

    String getAppPushName() {
        return appPushName;
    }

    InBlueLib.Environment getInBlueEnvironment() {
        return inBlueEnvironment;
    }
}
