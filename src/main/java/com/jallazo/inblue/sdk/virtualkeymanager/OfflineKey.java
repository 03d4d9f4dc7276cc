/*
 * Holds an offline key's name, key bytes, secret and signature. The builder's with methods copy
 * each array, and build hands them to the private constructor. That constructor copies only the
 * name string and stores the arrays as they are, and the getters return those same arrays. An
 * array whose with method is never called stays null.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import java.util.Arrays;

public class OfflineKey {

    private static final String KEY_TYPE_NAME = "OfflineKey";

    private String name;
    private byte[] key;
    private byte[] secret;
    private byte[] signature;


    private OfflineKey(OfflineKeyBuilder offlineKeyBuilder) {
        this(offlineKeyBuilder.name, offlineKeyBuilder.key, offlineKeyBuilder.secret, offlineKeyBuilder.signature);
    }

    private OfflineKey(String name, byte[] key, byte[] secret, byte[] signature) {
        // new String(name) throws NullPointerException if withName was never called, so build
        // needs a name.
        this.name = new String(name);
        this.key = key;
        this.secret = secret;
        this.signature = signature;
    }

    String getName() {
        return name;
    }

    byte[] getKey() {
        return key;
    }

    byte[] getSecret() {
        return secret;
    }

    byte[] getSignature() {
        return signature;
    }

    public static class OfflineKeyBuilder {

        private String name;
        private byte[] key;
        private byte[] secret;
        private byte[] signature;

        public OfflineKeyBuilder() {

        }


        public OfflineKeyBuilder withName(String name) {
            this.name = new String(name);
            return this;
        }

        public OfflineKeyBuilder withKey(byte[] key) {
            // Copies the array, so later changes to the caller's array don't reach the built key.
            this.key = Arrays.copyOf(key, key.length);
            return this;
        }

        public OfflineKey build() {
            return new OfflineKey(this);
        }

        public OfflineKeyBuilder withSecret(byte[] secret) {
            this.secret = Arrays.copyOf(secret, secret.length);
            return this;
        }

        public OfflineKeyBuilder withSignature(byte[] signature) {
            this.signature = Arrays.copyOf(signature, signature.length);
            return this;
        }
    }


}
