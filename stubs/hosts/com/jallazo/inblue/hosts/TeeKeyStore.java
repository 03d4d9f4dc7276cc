// Stand-in (test host): the phone's trusted application holding virtual keys, as the BLE layer's Credential.
package com.jallazo.inblue.hosts;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the phone's trusted application holding virtual keys, seen through the
 * communication layer's {@link Credential}: it draws the derivation parameters of a handshake and
 * answers the vehicle's challenge with the key of that CIDPU. A CIDPU it holds no key for is an
 * error.
 */
public final class TeeKeyStore implements Credential {

    private final Map<String, VirtualKey> keys = new HashMap<>();
    private final Map<String, byte[]> derivations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public TeeKeyStore(VirtualKey... installed) {
        for (VirtualKey key : installed) {
            keys.put(key.getCidpu().toUpperCase(), key);
        }
    }

    @Override
    public Observable<byte[]> getDerivationParameters(byte[] cidpu, byte keyIndex) {
        String id = Utils.byteArrayToHexString(cidpu);
        if (!keys.containsKey(id)) {
            return Observable.error(new IllegalArgumentException("No key for " + id));
        }
        byte[] parameters = new byte[64];
        random.nextBytes(parameters);
        derivations.put(id, parameters);
        return Observable.just(parameters);
    }

    @Override
    public Observable<byte[]> getChallengeResponse(byte[] cidpu, byte keyIndex, byte[] challenge, byte sessionByte,
                                                   byte type, byte selection) {
        String id = Utils.byteArrayToHexString(cidpu);
        VirtualKey key = keys.get(id);
        if (key == null) {
            return Observable.error(new IllegalArgumentException("No key for " + id));
        }
        byte[] derivation = derivations.containsKey(id) ? derivations.get(id) : new byte[32];
        return Observable.just(key.respond(derivation, challenge, sessionByte));
    }

    @Override
    public Completable acknowledgeChallengeResponse(byte[] response) {
        return Completable.complete();
    }
}
