package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * Class defining the authentication system
 */
public interface Credential {
    /**
     * Method used to parse the derivation parameters
     *
     * @param parameters Inputs for the Credentials system
     * @param pairingId Key index
     * @return Bytes containing the parameters for the
     * {@link #getChallengeResponse(byte[], byte, byte[], byte, byte, byte)}
     * method
     */
    Observable<byte[]> getDerivationParameters(byte[] parameters, byte pairingId);

    /**
     * Method used to generate the response to the vehicle's challenge
     *
     * @param randomPartInput Prefixed bytes obtained with
     * {@link #getDerivationParameters(byte[], byte)}
     * @param prefixLen Prefix length obtained with
     * {@link #getDerivationParameters(byte[], byte)}
     * @param challenge Vehicle's challenge
     * @param challengeLen Vehicle's challenge length
     * @param responseLen Response length
     * @param pairingID Key to be used for authentication, obtained
     * with {@link #getDerivationParameters(byte[], byte)}
     * @return The response to the vehicle's challenge
     */
    Observable<byte[]> getChallengeResponse(byte[] randomPartInput, byte prefixLen,
                                            byte[] challenge, byte challengeLen,
                                            byte responseLen, byte pairingID);

    /**
     * Method used to send the device's confirmation to the vehicle
     *
     * @param response Response to the vehicle's challenge
     */
    Completable acknowledgeChallengeResponse(byte[] response);
}
