package com.jallazo.inblue.utils.sdk;

import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Byte, hex and Rx helpers shared by the vehicle SDK. Multi-byte numbers are big-endian.
 */
public final class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Utils() {
    }

    /**
     * Reads two hex digits per byte, upper or lower case. A trailing odd digit is ignored.
     */
    public static byte[] hexStringToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Two upper-case hex digits per byte, with no separator: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Same as {@link #byteArrayToHexString(byte[])} for logging, where the array may be null.
     */
    public static String getHexString(byte[] bytes) {
        return bytes == null ? "null" : byteArrayToHexString(bytes);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Unsigned big-endian value of the bytes, e.g. {0x01, 0x00} gives 256. Bytes beyond the fourth
     * from the end shift out.
     */
    public static int getIntFromByteArray(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Unsigned big-endian value of up to eight bytes.
     */
    public static long getLongFromByteArray(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * The four big-endian bytes of the value, the inverse of {@link #getIntFromByteArray(byte[])}.
     */
    public static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * The rows of a table, one after the other.
     */
    public static byte[] tableByteToByteArray(byte[][] table) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] row : table) {
            out.write(row, 0, row.length);
        }
        return out.toByteArray();
    }

    /**
     * The 16 bytes as a UUID string, e.g. "00112233-4455-6677-8899-aabbccddeeff".
     */
    public static String getUuidFromByteArray(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    /**
     * Background execution limits (Android 8) stop an app's scans once it leaves the foreground.
     */
    public static boolean isAbleToScanInBackground() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /**
     * For retryWhen: resubscribes after delayMs, up to maxRetries times, then passes the error on.
     */
    public static class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {
        private final int maxRetries;
        private final int delayMs;
        private int retryCount = 0;

        public RetryWithDelay(int maxRetries, int delayMs) {
            this.maxRetries = maxRetries;
            this.delayMs = delayMs;
        }

        @Override
        public ObservableSource<?> apply(Observable<Throwable> errors) {
            return errors.flatMap(new Function<Throwable, ObservableSource<?>>() {
                @Override
                public ObservableSource<?> apply(Throwable error) {
                    if (++retryCount <= maxRetries) {
                        return Observable.timer(delayMs, TimeUnit.MILLISECONDS);
                    }
                    return Observable.error(error);
                }
            });
        }
    }
}
