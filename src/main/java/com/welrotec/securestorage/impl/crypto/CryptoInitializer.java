package com.welrotec.securestorage.impl.crypto;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

/**
 * Makes the crypto provider the secure storage needs available: KeystoreStorage keeps its keys in
 * a BKS keystore, which the Bouncy Castle provider supplies. Run once, from StorageContext.
 */
public final class CryptoInitializer {

    private CryptoInitializer() {
    }

    public static void initialize() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
}
