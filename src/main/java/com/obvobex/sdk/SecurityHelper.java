/*
 * Manages an RSA key pair in the Android Keystore under a caller-chosen alias and exports its
 * certificate. It also holds two helpers: a character shift and a device identifier. createKey
 * generates the pair once; getCertificateBase64 then reads back the self-signed certificate for
 * that alias and returns null when no private key is stored.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

class SecurityHelper {
    static void createKey(Context context, String alias)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        MIBLog.logEnter(TAG);

        // An existing key is never regenerated, so its certificate is kept even past its end date.
        // Below API 18 keyExists reports false, so a new pair is generated on each call.
        if (keyExists(alias)) {
            MIBLog.logVerbose(TAG, "key already exists");
            return;
        }

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now for one year.
        end.add(Calendar.YEAR, 1);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.valueOf(Math.abs(alias.hashCode())))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        // Generating through the AndroidKeyStore provider stores the pair under the alias; nothing
        // is returned to the caller.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

        kpg.initialize(spec);
        kpg.generateKeyPair();
    }

    private static Certificate loadCertificate(String alias) {
        MIBLog.logEnter(TAG);

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // A missing private key is treated as no certificate, even if a certificate entry
            // exists.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
            if (privateKey == null) {
                MIBLog.logWarn(TAG, "No key found under alias: " + alias);
                return null;
            }

            return ks.getCertificate(alias);

        } catch (Exception ex) {
            MIBLog.logDebug(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    static String getCertificateBase64(String alias) {
        MIBLog.logEnter(TAG);

        Certificate cert = loadCertificate(alias);
        if (cert == null)
            return null;

        try {
            byte[] encoded = cert.getEncoded();
            // NO_WRAP gives a single line with no line breaks; the bytes are the certificate's DER
            // encoding.
            String b64 = Base64.encodeToString(encoded, Base64.NO_WRAP);
            return b64;
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static boolean keyExists(String alias) {
        MIBLog.logEnter(TAG);

        if (Build.VERSION.SDK_INT >= 18) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                return ks.containsAlias(alias);
            } catch (Exception ex) {
                MIBLog.logDebug(TAG, ex.getMessage(), ex);
                return false;
            }
        } else {
            return false;
        }
    }

    static String shiftChars(String s) {
        MIBLog.logEnter(TAG);

        StringBuilder sb = new StringBuilder(s);
        // Adds 6 to every UTF-16 char, so "abc" becomes "ghi"; a char within 6 of 0xFFFF wraps
        // around to a low value through the cast.
        for (int idx = 0; idx < sb.length(); idx++) {
            char c = sb.charAt(idx);
            sb.setCharAt(idx, (char) (c + 6));
        }
        String result = sb.toString();
        return result;
    }

    static String getDeviceId(Context context) {
        MIBLog.logEnter(TAG);

        try {
            // Build.SERIAL is read by reflection; if the field is missing, unreadable or empty,
            // the Android ID from secure settings is used instead.
            Field field = Build.class.getField("SERIAL");
            String serial = (String) field.get(null);
            if (TextUtils.isEmpty(serial))
                return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            else
                return serial;
        } catch (Exception e) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    private static final String TAG = "MIBSecurityHelper";
}
