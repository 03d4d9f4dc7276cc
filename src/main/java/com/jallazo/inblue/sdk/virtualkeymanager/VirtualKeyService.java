package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public interface VirtualKeyService {

    /**
     * Reads the counter of a virtual key
     *
     * @param cidpu vk id to read
     * @return the counter value
     */
    Observable<Integer> readCounter(Cidpu cidpu);

    /**
     * Reads virtual key information
     *
     * @param cidpu vk id to read
     * @param counter counter value
     * @return the derivation parameters
     */
    Observable<DerivationParameters> readKeyInfo(Cidpu cidpu, byte counter);

    /**
     * The command, function and zone/door choices are single bytes passed as given.
     */
    Observable<ChallengeResponse> executeCommand(Cidpu cidpu, byte counter, Challenge challenge, byte command, byte functionChoice, byte zoneDoorChoice);

    Observable<PinResult> getPinResult();

    /**
     * PinCode is not checked by this signature; isValid tests for six characters.
     */
    Observable<PinResult> verifyPin(Cidpu cidpu, PinCode pinCode);

    Observable<PinResult> changePin(PinCode pinCode, PinCode newPinValue);

    Observable<PinResult> resetPin();

    Observable<PinResult> queryVehicle(PukCode pukCode);

    /**
     * Takes and emits a DeviceBinding, whose key is always 32 bytes.
     */
    Observable<DeviceBinding> bindDevice(Cidpu cidpu, DeviceBinding binding, byte counter);

    /**
     * SyncValue guarantees exactly 16 bytes.
     */
    Observable<RawResult> synchronize(Cidpu cidpu, SyncValue sync);

    /**
     * Method to install an offline key
     *
     * @param offlineKey an offlineKey instance
     * @return an Observable of the offline key installation
     */
    Observable<Integer> installOfflineKey(OfflineKey offlineKey);

    Observable<byte[]> encrypt(byte[] data);

    String deriveKey(String data, String label);

    /**
     * Returns directly rather than through an Observable, unlike most methods here.
     */
    byte[] getChallenge();

    /**
     * Emits true whenever the installed keys may have changed.
     */
    Observable<Boolean> observeKeyChanges();

    Observable<Integer> getKeyCount();

    Observable<Integer> getSequence();

    Observable<SidpuId> getSidpu();

    Observable<List<KeyMetaData>> getInstalledKeys();

    Observable<List<KeyMetaData>> getAllKeys();

    /**
     * Signals only completion or error, with no value.
     */
    Completable writeBytes(byte[] bytes);

}
