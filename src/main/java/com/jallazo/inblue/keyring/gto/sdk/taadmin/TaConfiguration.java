/*
 * Reads the TA's service provider id and UUID from a properties file in the app assets and hands
 * out a Trustonic TA description built from them, with its binaries loaded on demand. The lazily
 * created singleton takes its context from AndroidContextResolver and reads the file once, in the
 * constructor. getTaInfo then asks TeeOperationalService to load the binaries into that
 * description whenever they are missing. If the context was missing or the file could not be read,
 * the description stays null and every getTaInfo call throws InvalidObjectException.
 */
package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import android.content.Context;
import android.util.Log;

import com.welrotec.tee.trustonic.helper.model.BasicTrustonicTAInfo;
import com.welrotec.tie.tee.admin.TeeOperationalService;
import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.UUID;

public class TaConfiguration {
    private static TaConfiguration _INSTANCE;

    private final String TA_CONF_PATH = "taConf/taConfig.properties";
    /**
     * Only the first two keys, spid and uuid, are read in this class.
     */
    private final String[] mTaProps = new String[]{"ta.spid", "ta.uuid", "ta.key.pid"};
    private final String TAG = TaConfiguration.class.getSimpleName();

    private Context mContext = null;
    public static final boolean DEBUG = true;

    /**
     * Stays null unless spid and uuid are both present and non-empty in the file.
     */
    private BasicTrustonicTAInfo mTaInBlue = null;


    public static TaConfiguration getInstance() {
        if (_INSTANCE == null) {
            _INSTANCE = new TaConfiguration();
        }

        return _INSTANCE;
    }

    private TaConfiguration() {

        mContext = AndroidContextResolver.getContext();

        readTaConfiguration();
    }


    /**
     * Returns false only when the context is missing or the asset can't be opened or read; a file
     * with an empty spid or uuid still returns true and leaves mTaInBlue null.
     */
    private boolean readTaConfiguration() {
        Properties prop;

        if (mContext == null) {
            Log.e(TAG, "Failed when reading TA configuration, context is null");

            return false;
        }


        try {
            prop = new Properties();
            try (InputStream in = mContext.getAssets().open(TA_CONF_PATH)) {
                prop.load(in);
            }
            // spid is parsed as a decimal int and uuid as a standard hyphenated UUID; for example
            // ta.spid=12 gives spid 12.
            if (!prop.getProperty(mTaProps[0]).isEmpty() && !prop.getProperty(mTaProps[1]).isEmpty())
                mTaInBlue = new BasicTrustonicTAInfo((Integer.parseInt(prop.getProperty(mTaProps[0]))), UUID.fromString(prop.getProperty(mTaProps[1])));

        } catch (IOException ie) {
            Log.e(TAG, "Failed when reading TA configuration.. " + ie.getMessage());

            return false;
        }


        if (mTaInBlue != null) {
            if (DEBUG) {
                Log.d(TAG, "spid: " + mTaInBlue.getSpid() + ", uuid: " + mTaInBlue.getUuid());
            }
        } else {
            Log.d(TAG, "TA Inblue is empty");
        }

        return true;
    }

    public BasicTrustonicTAInfo getTaInfo() throws InvalidObjectException {
        loadTaInfo(mTaInBlue, false);

        return mTaInBlue;
    }

    /**
     * With force false, binaries already present are kept and the service is not called.
     */
    private void loadTaInfo(BasicTrustonicTAInfo taInBlue, boolean force) throws InvalidObjectException {
        if (taInBlue == null || mContext == null) {
            throw new InvalidObjectException("Not able to load from configuration file");
        }

        //  Check if not already done elsewhere.
        if (taInBlue.getBinaries() != null && !force)
            return;

        // The check below reads the binaries back from the same object, which is the cached
        // mTaInBlue when called from getTaInfo.
        TeeOperationalService.INSTANCE.loadTaInfo(taInBlue);
        if (taInBlue.getBinaries() != null) {
            Log.v(TAG, "TA binary successfully loaded from storage");
        }
    }
}
