/*
 * Implements Credential by delegating to a VirtualKeyService. Raw byte arrays from the
 * communication layer are wrapped as Cidpu and Challenge objects and passed to the service, and
 * the service's typed results are turned back into byte arrays. Every method first checks whether
 * a service was given. Without one, it answers with a completed Completable or a single empty
 * array, so callers still receive a stream that finishes.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.sdk.virtualkeymanager.Challenge;
import com.jallazo.inblue.sdk.virtualkeymanager.ChallengeResponse;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.DerivationParameters;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class VirtualKeyCredential implements Credential {

    private final VirtualKeyService keyManager;

    public VirtualKeyCredential(VirtualKeyService keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public Completable acknowledgeChallengeResponse(byte[] challengeResponse) {
        // Hands the response bytes to the service unchanged; with no service nothing is written
        // and the Completable completes at once.
        if (keyManager != null) {
            return keyManager.writeBytes(challengeResponse);
        } else {
            return Completable.complete();
        }
    }

    @Override
    public Observable<byte[]> getChallengeResponse(byte[] cidpuBytes, byte keyIndex, byte[] challengeBytes, byte g, byte k, byte a) {
        if (keyManager != null) {
            // keyIndex and the g, k and a bytes pass through untouched, and each ChallengeResponse
            // the service emits becomes one byte array.
            return keyManager.executeCommand(Cidpu.fromBytes(cidpuBytes), keyIndex, Challenge.fromBytes(challengeBytes), g, k, a)
                    .map(new Function<ChallengeResponse, byte[]>() {
                        @Override
                        public byte[] apply(ChallengeResponse challengeResponse) throws Exception {
                            return challengeResponse.getBytes();
                        }
                    });
        } else {
            // Without a service, subscribers get one zero-length array and then completion, so
            // downstream code must handle an empty response.
            return Observable.just(new byte[0]);
        }
    }

    @Override
    public Observable<byte[]> getDerivationParameters(byte[] cidpuBytes, byte keyIndex) {
        if (keyManager != null) {
            // Same pattern as getChallengeResponse: the key info read for this cidpu and keyIndex
            // is converted to bytes for each emitted item.
            return keyManager.readKeyInfo(Cidpu.fromBytes(cidpuBytes), keyIndex)
                    .map(new Function<DerivationParameters, byte[]>() {
                        @Override
                        public byte[] apply(DerivationParameters derivationParameters) throws Exception {
                            return derivationParameters.getBytes();
                        }
                    });
        } else {
            return Observable.just(new byte[0]);
        }
    }
}
