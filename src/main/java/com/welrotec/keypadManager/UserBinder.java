package com.welrotec.keypadManager;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UserBinder {
    private static final String KEYPAIR_ALIAS = "welrotec-keypair";
    private static final String TAG = "UserBinder";

    /**
     * Generate the User Bind Data Based on
     * 1) Device ID
     * 2) SN of HW
     * 3) If possible protect use private key using Android FW Keystore
     */
    public static byte[] generateBindData(Context context) throws Exception {
        byte[] userBindData = null;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new IllegalStateException("Unsupported Android version!");
        }

        // check if user has setup a passcode/PIN/pattern
        if (!doesDeviceHaveSecuritySetup(context)) {
            throw new IllegalStateException("Setup passcode/PIN/pattern first!");
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before keys can be read.
            keyStore.load(null);
            // retrieve the private key from its alias
            PrivateKey privateKey =
                    (PrivateKey) keyStore.getKey(KEYPAIR_ALIAS, null);
            // no private key has been generated
            if (privateKey == null) {
                // create a key pair generator
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(
                        "RSA", "AndroidKeyStore");

                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid for one year from first generation. A key that already
                // exists is not regenerated.
                end.add(Calendar.YEAR, 1);

                // specify how the keys could be used
                keyGen.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEYPAIR_ALIAS)
                        .setSubject(new X500Principal("CN=keypair1"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(start.getTime()).setEndDate(end.getTime())
                        .setEncryptionRequired().build());

                // generate the keys
                privateKey = keyGen.generateKeyPair().getPrivate();

            }

            Cipher cipher;
            // get the Cipher instance to encrypt your value
            cipher = Cipher.getInstance("RSA/ECB/NoPadding");

            // initiate it to encryption mode
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);

            String deviceID = getDeviceId(context);
            // getBytes() uses the platform default charset.
            userBindData = cipher.doFinal(deviceID.getBytes());
        }

        return userBindData;
    }

    private static boolean doesDeviceHaveSecuritySetup(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // devices using new API
            return km.isDeviceSecure();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return km.isKeyguardSecure();
        }
        Log.e(TAG, "No API to check device security before JellyBean(API 16)");
        return false;
    }

    private static String getDeviceId(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        sb.append(Build.SERIAL);
        // StringBuilder appends a null ANDROID_ID as "null". The random UUID is used only when
        // both parts are empty, and then the bind data differs on every call.
        if (sb.length() <= 0) { sb.append(UUID.randomUUID().toString()); }
        return sb.toString();
    }
}
