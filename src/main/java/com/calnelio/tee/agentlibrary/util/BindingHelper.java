/*
 * Derives an encryption key and a MAC key from a stored master key and three 16-byte seeds, then
 * encrypts caller parameters and appends a MAC computed over the digest of the ciphertext. The
 * seeds are shared static state, so initializeSeed has to run before encryptParamAndSign.
 * Algorithm names, log text and the master key hex string are all rebuilt by decodeStringResource
 * from the static charTable, which the static initializer fills. The crypto helpers return null on
 * failure instead of throwing, and that null flows on into later steps of encryptParamAndSign.
 */
package com.calnelio.tee.agentlibrary.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BindingHelper {

    /**
     * Holds two 32-byte halves (keyLength * 2 each), the layout that encryptParamAndSign uses for
     * its MAC keys.
     */
    private static final int signatureBufferLength = 64;
    /**
     * Required seed length; doubled, it also gives the 32-byte size of each half of a MAC key
     * buffer.
     */
    private static final int keyLength = 16;
    /**
     * Block size used for zero padding of params; equal to the 16-byte IV taken from seedC.
     */
    private static final int ivLength = 16;

    static {
        // The charTable declaration further down has no initializer, so the value assigned here is
        // not overwritten when class initialization reaches it.
        initCharTable();
    }

    private static final String TAG = BindingHelper.class.getSimpleName();

    /**
     * Each seed stays null until initializeSeed receives an array of exactly keyLength bytes for
     * it.
     */
    private static byte[] seedA = null;
    private static byte[] seedB = null;
    private static byte[] seedC = null;

    /**
     * Returns the bytes parsed from a decoded hex string, not the package signature itself; on any
     * exception it logs and returns null.
     */
    private static byte[] readSignatureKey() {

        byte[] key_bytes = null;
        Context ctx = AndroidContextResolver.getContext();
        try {
            // read signingKey of apk
            PackageInfo packageInfo =
                    ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                            PackageManager.GET_SIGNATURES);

            // Only the first signer's signature is read.
            Signature signature =
                    packageInfo.signatures[0];

            byte[] keyBytes = signature.toByteArray();

            // signingKey is fed into a digest whose result is not used
            String digestAlgorithm = decodeStringResource(new int[]{}, true, "");
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm.intern());
            md.update(keyBytes);

            String key = decodeStringResource(new int[]{}, true, null);
            // hexaToBytes left-pads an odd-length string with a zero digit before parsing.
            key_bytes = HexStringHelper.hexaToBytes(key.intern());
        } catch (Exception e) {
            String tag = decodeStringResource(new int[]{}, true, "");
            String errorMessage =
                    decodeStringResource(new int[]{}, true, "");
            Log.e(tag.intern(), errorMessage.intern() + e.getMessage());
        }

        return key_bytes;
    }

    /**
     * The IV is seedC, so initializeSeed must have set it first; any exception during setup or
     * encryption is printed and yields null.
     */
    private static byte[] encryptAes(byte[] k, byte[] msg) {
        IvParameterSpec iv;
        byte[] ciphertext;

        try {
            iv =
                    new IvParameterSpec(getSeedC());

            String keyAlgorithm = decodeStringResource(new int[]{}, false, "");
            SecretKeySpec secretKeySpec = new SecretKeySpec(k, keyAlgorithm.intern());
            String transformation = decodeStringResource(new int[]{}, true, "");
            Cipher cipher = Cipher.getInstance(transformation.intern());

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);

            ciphertext =
                    cipher.doFinal(msg);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return ciphertext;
    }

    /**
     * The MAC algorithm and the key algorithm name are decoded separately; any failure is printed
     * and returns null.
     */
    private static byte[] computeMac(byte[] key, byte[] message) {
        try {
            String macAlgorithm =
                    decodeStringResource(new int[]{}, false, "");
            Mac mac = Mac.getInstance(macAlgorithm.intern());
            String keyAlgorithm = decodeStringResource(new int[]{}, false, "");
            mac.init(new SecretKeySpec(key, keyAlgorithm.intern()));

            return mac.doFinal(message);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes the message in one pass; on failure it logs and returns null.
     */
    private static byte[] digest(byte[] message) {
        try {
            String digestAlgorithm = decodeStringResource(new int[]{}, true, "");
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm.intern());
            md.update(message);
            return md.digest();
        } catch (Exception e) {
            String tag = decodeStringResource(new int[]{}, true, "");
            String errorMessage = decodeStringResource(new int[]{}, true, "");
            Log.e(tag.intern(), errorMessage.intern() + e.getMessage());
        }
        return null;
    }

    /**
     * Fills index 0 up to length; callers pass 32, so bytes 0–31 of the 64-byte buffer are
     * written, and the source must hold at least that many bytes.
     */
    private static void copyIntoFirstHalf(byte[] copyInTo, byte[] copyFrom, int length) {
        for (int i = 0; i < length; i++) {
            copyInTo[i] = copyFrom[i];
        }
    }

    /**
     * Writes from offset keyLength * 2 = 32 whatever length is, so length 32 fills bytes 32–63 of
     * a 64-byte buffer.
     */
    private static void copyIntoSecondHalf(byte[] copyInTo, byte[] copyFrom, int length) {
        for (int i = 0; i < length; i++) {
            copyInTo[i + keyLength * 2] = copyFrom[i];
        }
    }

    /**
     * Each seed is replaced only if it is exactly 16 bytes long; otherwise its previous value
     * stays. For example, a 15-byte seedA leaves seedA unchanged while valid B and C still update.
     * Inputs are copied, so later changes by the caller have no effect.
     */
    public static void initializeSeed(byte[] seedA, byte[] seedB, byte[] seedC) {
        if (seedA != null && seedA.length == keyLength) {
            BindingHelper.seedA = new byte[keyLength];
            System.arraycopy(seedA, 0, BindingHelper.seedA, 0, seedA.length);
        }
        if (seedB != null && seedB.length == keyLength) {
            BindingHelper.seedB = new byte[keyLength];
            System.arraycopy(seedB, 0, BindingHelper.seedB, 0, seedB.length);
        }
        if (seedC != null && seedC.length == keyLength) {
            BindingHelper.seedC = new byte[keyLength];
            System.arraycopy(seedC, 0, BindingHelper.seedC, 0, seedC.length);
        }

    }

    // seedA derives the key for encrypting params
    // seedB derives the key for the mac over encrypted params
    // seedC is the IV for encrypting params

    private static byte[] getSeedA() {
        return seedA;
    }

    private static byte[] getSeedB() {
        return seedB;
    }

    private static byte[] getSeedC() {
        return seedC;
    }

    // returns encrypted data & mac of encrypted data
    public static byte[] encryptParamAndSign(byte[] params) {

        // A null params becomes seedB, which is 16 bytes and so needs no padding.
        if (params == null) {
            params = getSeedB();
        }

        // get master key
        byte[] appSignature = readSignatureKey();
        // Becomes the MAC key: digest of the master key in bytes 0–31, master key bytes in 32–63.
        byte[] macBuffer = new byte[signatureBufferLength];

        // digest of master key.
        byte[] sha256DigestOfAppKey = digest(appSignature);

        // keyEnc = MAC[T[masterKey], seedA], keyMac = MAC[T[masterKey], seedB]

        // digest of master key is copied to first half of the buffer
        copyIntoFirstHalf(macBuffer, sha256DigestOfAppKey, keyLength * 2);

        // master key is copied to second half of the buffer. This gives us
        // T[masterKey].
        copyIntoSecondHalf(macBuffer, appSignature, keyLength * 2);

        // compute keyEnc, the key for encrypting the params
        byte[] keyEnc = computeMac(macBuffer, getSeedA());

        // compute keyMac
        byte[] keyMacIntermediate = computeMac(macBuffer, getSeedB());

        // pad params with zeros to a multiple of the block size

        if ((params.length % ivLength) != 0) {
            // Rounds up to the next multiple of 16: for length 20, 20 + 16 - 4 = 32. Empty params
            // has remainder 0 and is encrypted unpadded.
            int requiredCapacity =
                    ((params.length + ivLength) - (params.length % ivLength));
            byte[] params_copy;
            params_copy = new byte[requiredCapacity];

            System.arraycopy(params, 0, params_copy, 0, params.length);

            // Writes the pad bytes after the data, 12 of them for length 20.
            for (int i = 0; i < (ivLength - (params.length % ivLength)); i++) {
                params_copy[params.length + i] = (byte) 0;
            }

            params = params_copy;

        }

        // encrypt params
        byte[] encryptedData = encryptAes(keyEnc, params);

        // mac over encrypted data
        byte[] macHMACHexKey = new byte[signatureBufferLength];

        // digest of keyMac
        byte[] keyMacDigest = digest(keyMacIntermediate);

        // digest of keyMac is copied to first half of the buffer
        copyIntoFirstHalf(macHMACHexKey, keyMacDigest, keyLength * 2);

        // keyMac is copied to second half of the buffer. This gives
        // us T[keyMac]
        copyIntoSecondHalf(macHMACHexKey, keyMacIntermediate, keyLength * 2);

        // The MAC covers the digest of the ciphertext, not the raw ciphertext.
        byte[] macEncryptedData = computeMac(macHMACHexKey, digest(encryptedData));

        // return concatenated result : encrypted result followed by mac of
        // encrypted result
        byte[] result =
                new byte[encryptedData.length + macEncryptedData.length];

        // The result is ciphertext followed by the MAC, so a reader splits it by the MAC length.
        System.arraycopy(encryptedData, 0, result, 0, encryptedData.length);
        System.arraycopy(macEncryptedData, 0, result, encryptedData.length,
                macEncryptedData.length);

        return result;
    }

    // layout holds: offset into charTable, length, value to subtract, rotation
    private static String decodeStringResource(int[] layout, boolean reverse, String mask) {
        try {
            byte[] maskBytes = null;
            if (mask != null) {
                maskBytes = mask.getBytes("");
            }
            int offset = layout[0];
            int length = layout[1];
            int shift = layout[2];
            int rotation = layout[3];
            char[] buffer = new char[length];
            System.arraycopy(charTable, offset, buffer, 0, length);

            // each char is rebuilt from the doubled table char, the mask bit and the previous char
            if (maskBytes != null) {
                char[] decoded = new char[length];
                char previous = 0;
                for (int i = 0; i < length; i++) {
                    // Only a mask byte equal to 1 adds one; any other byte adds nothing. Example:
                    // buffer {3, 5}, bits {1, 0}, gives 6+1-0 = 7, then 10-7 = 3.
                    if (maskBytes[i] == 1) {
                        decoded[i] = (char) ((buffer[i] << 1) + 1 - previous);
                    } else {
                        decoded[i] = (char) ((buffer[i] << 1) - previous);
                    }
                    previous = decoded[i];
                }
                buffer = decoded;
            }

            // Left rotation: with length 4 and rotation 1, {a,b,c,d} becomes {b,c,d,a}.
            if (rotation > 0) {
                char[] copy = new char[length];
                System.arraycopy(buffer, 0, copy, 0, length);
                System.arraycopy(copy, 0, buffer, length - rotation, rotation);
                System.arraycopy(copy, rotation, buffer, 0, length - rotation);
            }

            if (reverse) {
                char[] reversed = new char[length];
                for (int i = 0; i < length; i++) {
                    reversed[i] = buffer[length - i - 1];
                }
                buffer = reversed;
            }

            // Applied after reversal; a shift of zero or less is ignored.
            if (shift > 0) {
                for (int i = 0; i < length; i++) {
                    buffer[i] -= shift;
                }
            }
            return new String(buffer);
        } catch (Throwable pendingException) {
            // Rethrows any Throwable, checked ones included, without wrapping it.
            throw rethrowUnchecked(pendingException);
        }
    }

    static void initCharTable() {
        char[] charA = new char[]{};
        charTable = charA;
    }

    /**
     * The generic cast is erased, so the original throwable propagates unchanged; the
     * RuntimeException return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static char[] charTable;
}
