package com.welrotec.passcode.storage;

import com.welrotec.api.SecureData;
import com.welrotec.api.SecurityLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * The SecureData that SecureData.fromBytes builds: the caller's secret, the security level that
 * sets the key derivation rounds, and named options such as the fingerprint and secret-seed
 * sources the vault reads.
 */
public final class CryptoSettings extends SecureData {

    private final byte[] key;
    private final SecurityLevel securityLevel;
    private final Map<String, Object> extras;

    private CryptoSettings(Builder builder) {
        this.key = builder.key;
        this.securityLevel = builder.securityLevel;
        this.extras = new HashMap<>(builder.extras);
    }

    byte[] getKey() {
        return key;
    }

    SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    Object getExtra(String name) {
        return extras.get(name);
    }

    public static final class Builder implements SecureData.Builder {

        private final byte[] key;
        private SecurityLevel securityLevel;
        private final Map<String, Object> extras = new HashMap<>();

        public Builder(byte[] key) {
            this.key = key;
        }

        @Override
        public Builder withSecurityLevel(SecurityLevel level) {
            this.securityLevel = level;
            return this;
        }

        @Override
        public Builder withOption(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        @Override
        public SecureData build() {
            return new CryptoSettings(this);
        }
    }
}
