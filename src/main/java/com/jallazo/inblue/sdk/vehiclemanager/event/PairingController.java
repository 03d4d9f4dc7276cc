package com.jallazo.inblue.sdk.vehiclemanager.event;

import com.jallazo.inblue.communication.vehicle.sdk.CustomerInfo;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.OfflineKey;
import com.jallazo.inblue.sdk.virtualkeymanager.SidpuId;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.splocalization.sdk.SpLocalizationLib;
import com.jallazo.inblue.utils.sdk.KeyDecryptor;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PairingController {

    private enum PairingState {
        /**
         * doing nothing.
         */
        IDLE,
        /**
         * waiting for a pass key.
         */
        WAIT_FOR_PASSKEY,
        /**
         * searching for the vehicle defined with the QR code.
         */
        SEARCHING_FOR_SELECTED_VEHICLE,
        /**
         * we are pairing with the vehicle.
         */
        PAIRING_SEQUENCE,
        /**
         * searching for any vehicle in pairing mode.
         */
        SEARCHING_FOR_VEHICLE,
        /**
         * a pairable vehicle has been found, wait for confirmation from the user before pairing to it.
         */
        WAITING_FOR_CONFIRMATION
    }

    private final String logTag = getClass().getSimpleName();

    private PairingState state = PairingState.IDLE;

    private SidpuId vehicleKey;

    private String pinCode; // used to make sure the pairing is done with the correct vehicle.

    private InBlueComLib comLib;
    private byte[] version;
    private byte[] oemIdBytes;
    private byte[] cidpu;

    private byte[] challenge;
    private byte[] mac;
    private String oemId;
    private VirtualKeyService virtualKeyManager;

    // QR code field sizes and offsets
    private final int initialFlag = 0;
    private final int versionLength = 3;
    private final int typeLength = 3;
    private final int countLength = 3;
    private final int macLength = 6;
    private final int keyLength = 32;
    private final int dataEnd = 38;
    private final int ivLength = 32;
    private final int cidpuEnd = 70;
    private final int pinLength = 3;
    private final int pinCodeEnd = 73;
    private final int macOffset = 70;
    private final int blockSize = 32;

    // last pairing data received, so that each one is processed only once.
    private byte[] lastPairingData = null;

    // the one which is waiting for confirmation to be paired.
    private InBlueDevice scannedDevice;

    private boolean keyRequested = false;

    private InBlueDevice pendingDevice = null;

    private SpLocalizationLib localizationLib = null;

    private final PublishSubject<InBlueLibError> errors;

    private final PublishSubject<PairingResult> events;

    private InBlueComLibListener listener = new InBlueComLibListener() {
        @Override
        public void onPairingEvent(InBlueConnection connection, String s, InBlueComLib.PairingEvent pairingEvent) {
        }

        @Override
        public void onError(InBlueComLib.Error error) {
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] bytes) {
        }

        @Override
        public void onConnectionEvent(InBlueConnection connection) {
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice inBlueDevice) {
        }

        @Override
        public void onScanEvent(InBlueDevice device) {
            // a pending device that is back in range gets unpaired now
            if (pendingDevice != null && device.getCidpu().equals(pendingDevice.getCidpu())) {
                if (device.getStatus().equals(InBlueDevice.Status.IN_RANGE)) {
                    unpairDevice(pendingDevice);
                    pendingDevice = null;
                }
            }
        }
    };
    private Map<String, String> pinCodes;

    /**
     * Constructor.
     * @param comLib the ComLib.
     * @param virtualKeyManager the VirtualKeyManager.
     * @param lib localisation lib.
     */
    public PairingController(InBlueComLib comLib, VirtualKeyService virtualKeyManager, SpLocalizationLib lib) {
        this.comLib = comLib;
        this.comLib.addListener(listener);

        this.virtualKeyManager = virtualKeyManager;

        this.localizationLib = lib;

        state = PairingState.SEARCHING_FOR_VEHICLE;

        errors = PublishSubject.create();

        events = PublishSubject.create();

        pinCodes = new HashMap<>();
    }

    private void pairDevice(InBlueDevice device, String newPinCode, SidpuId sidpuId) {
        if (comLib != null) {
            vehicleKey = sidpuId;
            // pair with the pin code when one is known, otherwise pair without.
            if ((newPinCode != null)) {
                comLib.pair(device, InBlueComLib.CommunicationType.BLE, newPinCode);
            } else {
                comLib.pair(device, InBlueComLib.CommunicationType.BLE);
            }
        }
    }

    private void installVehicleKey(String sidpu, String signature, String key, String secret,
                                   String rndCidpu, String data) {
        OfflineKey.OfflineKeyBuilder builder = new OfflineKey.OfflineKeyBuilder();

        byte[] sigCount = { 0, 0, 0, 0 };

        byte[] kcount = { 0, 0, 0, 0 };

        byte[] sigCidpu = Utils.hexStringToByteArray(key);
        byte[] msgChallenge = Utils.hexStringToByteArray(data);
        byte[] keySig = Utils.hexStringToByteArray(signature);

        byte[] sigMsg = encryptAes((byte) 0xf0, msgChallenge, sigCidpu, sigCount, kcount, keySig);


        String sigAesEnc = null;

        SecretKeySpec keySpec = new SecretKeySpec(Utils.hexStringToByteArray(signature), "AES");
        Cipher cipher1;
        try {
            cipher1 = Cipher.getInstance("AES/CBC/NoPadding");

            cipher1.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(Utils.hexStringToByteArray(sidpu)));

            byte[] sigMsgFinalByteAray = cipher1.doFinal(sigMsg);

            sigAesEnc = Utils.byteArrayToHexString(sigMsgFinalByteAray);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        LogManager.d(logTag, "" + sigAesEnc);

        builder.withSecret(Utils.hexStringToByteArray(secret))
                .withKey(Utils.hexStringToByteArray(rndCidpu))
                .withSignature(Utils.hexStringToByteArray(sigAesEnc
                        + "0000000000000000"
                        + data
                        + ""
                        + rndCidpu
                        + secret))
                .withName(oemId);

        if (virtualKeyManager != null) {
            virtualKeyManager.installOfflineKey(builder.build()).subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "installNewVehicleKey onSubscribe()");
                }

                @Override
                public void onNext(Integer result) {
                    LogManager.i(logTag, "installNewVehicleKey onNext(): " + result);

                    state = PairingState.SEARCHING_FOR_VEHICLE;

                    events.onNext(PairingResult.PAIRING_SUCCESS);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(logTag, "installNewVehicleKey onError(): " + e.getMessage());
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    errors.onNext(InBlueLibError.PAIRING_FAILED);
                }

                @Override
                public void onComplete() {
                    LogManager.i(logTag, "installNewVehicleKey onComplete()");
                    // do nothing
                }
            });
        }
    }

    // Derives the pairing pin code from the vehicle's pairing data and stores it by device address.
    private void sendPairingData(byte[] data, String address) {
        if (Arrays.equals(lastPairingData, data)) {
            // already done for this manufacturing data
        } else if (data.length == 4) { // correct format ?
            // keep a copy so that this is done only once
            lastPairingData = Arrays.copyOf(data, data.length);

            // create the array to be sent
            byte[] dataToSend = deriveKeyBlock(data);

            virtualKeyManager.encrypt(dataToSend).subscribe(new Observer<byte[]>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "encryption of data for pairing onSubscribe()");
                }

                @Override
                public void onNext(byte[] dataBuf) {
                    LogManager.d(logTag, "encryption of data for pairing onNext()");

                    // successful encryption: each pin digit is a byte of the result modulo 10
                    if (dataBuf != null) {
                        String pinValue = "";

                        pinValue += (dataBuf[0] & 0xff) % 10;
                        pinValue += (dataBuf[1] & 0xff) % 10;
                        pinValue += (dataBuf[2] & 0xff) % 10;
                        pinValue += (dataBuf[3] & 0xff) % 10;
                        pinValue += (dataBuf[4] & 0xff) % 10;
                        pinValue += (dataBuf[5] & 0xff) % 10;

                        LogManager.d(logTag, "generated pincode for device with address: " + address);

                        // save it !
                        pinCodes.put(address, pinValue);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(logTag, "encryption of data for pairing onError(): " + e.getMessage());
                }

                @Override
                public void onComplete() {
                    LogManager.d(logTag, "encryption of data for pairing onComplete()");

                }
            });
        }
    }

    private byte[] encryptAes(byte value,
                              byte[] m0Pro, byte[] rndCidpu, byte[] sigCount, byte[] kcount, byte[] key) {

        byte[] sig = { value };

        byte[] sigMsg = Utils.concat(sig, m0Pro);
        sigMsg = Utils.concat(sigMsg, rndCidpu);
        sigMsg = Utils.concat(sigMsg, sigCount);
        sigMsg = Utils.concat(sigMsg, kcount);

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // all CBC Vectors set to 0
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(
                    Utils.hexStringToByteArray("00000000000000000000000000000000")));
            byte[] sigMsgFinal = cipher.doFinal(sigMsg);

            return sigMsgFinal;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 16 byte block: the 4 received bytes, the same bytes reordered, then the first 8 bytes inverted
    private byte[] deriveKeyBlock(byte[] data) {
        byte[] recvdData = new byte[8];

        System.arraycopy(data, 0, recvdData, 0, 4);

        recvdData[4] = data[3];
        recvdData[5]= data[1];
        recvdData[6] = data[2];
        recvdData[7] = data[0];

        byte[] dataToSend = new byte[16];

        System.arraycopy(recvdData, 0, dataToSend, 0, 8);

        dataToSend[8]= (byte)(recvdData[0] ^ 0xff);
        dataToSend[9]= (byte)(recvdData[1] ^ 0xff);
        dataToSend[10] = (byte)(recvdData[2] ^ 0xff);
        dataToSend[11] = (byte)(recvdData[3] ^ 0xff);

        dataToSend[12] = (byte)(recvdData[4] ^ 0xff);
        dataToSend[13] = (byte)(recvdData[5] ^ 0xff);
        dataToSend[14] = (byte)(recvdData[6] ^ 0xff);
        dataToSend[15] = (byte)(recvdData[7] ^ 0xff);

        return dataToSend;
    }

    private void unpairDevice(InBlueDevice device) {
        comLib.unpair(device, InBlueComLib.CommunicationType.BLE);
        removeKey(device.getCidpu());
    }

    private void removeKey(String cidpu) {
        // remove the vehicle key of this cidpu
         virtualKeyManager.installOfflineKey(new OfflineKey.OfflineKeyBuilder()
                 .withName(oemId).withKey(Cidpu.of(cidpu).getBytes()).build()).subscribe(new Observer<Integer>() {
             @Override
             public void onSubscribe(Disposable d) {
                 LogManager.i(logTag, "removeKey onSubscribe()");
             }

             @Override
             public void onNext(Integer result) {
                 LogManager.i(logTag, "removeKey onNext(): " + result);

                 localizationLib.removeCalibration(cidpu);

                 events.onNext(PairingResult.UNPAIRED);
             }

             @Override
             public void onError(Throwable e) {
                 LogManager.i(logTag, "removeKey onError(): " + e.getMessage());
             }

             @Override
             public void onComplete() {
                 LogManager.i(logTag, "removeKey onComplete()");
                 // do nothing
             }
         });
    }

    private boolean validateQrCode(String scan) {
        int scanLength = scan.length();
        LogManager.i(logTag, "Step 1: Checking QR Code Scan Result length: " + scanLength);

        // at least 32 hex characters are needed
        if (scanLength < 32) {
            return false;
        }

        // Converting string to  Byte
        byte[] encryptedMagicScan = Utils.hexStringToByteArray(scan);

        LogManager.i(logTag, "Step 2: Converting QR Code Scan Result to Bytes");

        LogManager.i(logTag, "Step 3: Decrypting the byte array");
        // the first 16 bytes are the IV
        final byte[] iv = Arrays.copyOfRange(encryptedMagicScan, 0, 16);
        final byte[] payload = Arrays.copyOfRange(encryptedMagicScan, 16, encryptedMagicScan.length);

        byte[] decryptedMagicScan;

        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getEncryptionKey(), "AES"), new IvParameterSpec(iv));
            decryptedMagicScan = cipher.doFinal(payload);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        LogManager.i(logTag, "Step 3: Decrypting the byte array Result: " + decryptedMagicScan.length + " bytes");

        // parameters
        LogManager.i(logTag, "Step 4: Getting the parameters");

        int enCodedStringLength = decryptedMagicScan.length;
        if (enCodedStringLength == 102) {
            // No PIN Code
            version = Arrays.copyOfRange(decryptedMagicScan, 0, 3);
            oemIdBytes = Arrays.copyOfRange(decryptedMagicScan, 3, 6);
            cidpu = Arrays.copyOfRange(decryptedMagicScan, 6, 38);
            challenge = Arrays.copyOfRange(decryptedMagicScan, 38, 70);
            pinCode = null;
            mac = Arrays.copyOfRange(decryptedMagicScan, 70, 102);
            LogManager.i(logTag, "Step 4: Converting the String to byte array result: " + describeData());
        } else if (enCodedStringLength == 105) {
            // PIN Code
            version = Arrays.copyOfRange(decryptedMagicScan, 0, 3);
            oemIdBytes = Arrays.copyOfRange(decryptedMagicScan, 3, 6);
            cidpu = Arrays.copyOfRange(decryptedMagicScan, 6, 38);
            challenge = Arrays.copyOfRange(decryptedMagicScan, 38, 70);
            pinCode = Utils.byteArrayToHexString(Arrays.copyOfRange(decryptedMagicScan, 70, 73));
            mac = Arrays.copyOfRange(decryptedMagicScan, 73, 105);
            LogManager.i(logTag, "Step 4: Converting the String to byte array result: " + describeData());
        } else {
            return false;
        }

        // Check if OEMID match
        Boolean matchingOemId = Arrays.equals(oemId.getBytes(), oemIdBytes);

        LogManager.i(logTag, "Step 5: Checking OEM_ID: " + matchingOemId);

        if (!matchingOemId) {
            return false;
        }

        // Calulate HMAC
        byte[] macGenerated;
        LogManager.i(logTag, "Step 6: Checking HMAC");

        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getHmacKey(), "HmacSHA256"));

            final byte[] result;
            if (pinCode == null) {
                result = mac.doFinal(Utils.concat(Utils.concat(Utils.concat(version, oemIdBytes), cidpu), challenge));
            } else {
                result = mac.doFinal(Utils.concat(Utils.concat(Utils.concat(
                        Utils.concat(version, oemIdBytes), cidpu), challenge), Utils.hexStringToByteArray(pinCode)));
            }

            macGenerated = result;

        } catch (Exception e) {
            LogManager.e(logTag, e.getMessage());
            return false;
        }

        // Compare that HMAC
        Boolean matchingMAC = MessageDigest.isEqual(mac, macGenerated);
        LogManager.i(logTag, "Step 6: HMAC result: " + Utils.getHexString(macGenerated));
        LogManager.i(logTag, "Step 6: HMAC Comparison result: " + matchingMAC);

        return matchingMAC;
    }

    private byte[] getEncryptionKey() {
        return Utils.hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[0]));
    }

    private byte[] getHmacKey() {
        return Utils.hexStringToByteArray(KeyDecryptor.getDecryptedKey(new byte[0]));
    }

    private String describeData() {
        String output = "";
        if (version != null) {
            output += "version = " + Utils.getHexString(version) + "\n";
        }
        if (oemIdBytes != null) {
            output += "" + Utils.getHexString(oemIdBytes) + "\n";
        }
        if (challenge != null) {
            output += "" + Utils.getHexString(challenge) + "\n";
        }
        if (cidpu != null) {
            output += "cidpu = " + Utils.getHexString(cidpu) + "\n";
        }
        if (pinCode != null) {
            output += "pinCode = ***\n";
        }
        if (mac != null) {
            output += "mac = " + Utils.getHexString(mac) + "\n";
        }

        return output;
    }

    private void requestAndSendKeys() {
        if (keyRequested && virtualKeyManager != null) {
            virtualKeyManager.getSidpu().subscribe(new Observer<SidpuId>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "getSidpu onSubscribe()");
                }

                @Override
                public void onNext(SidpuId result) {
                    LogManager.i(logTag, "getSidpu onNext(): " + result);

                    installVehicleKey(result.toString(), "", "",
                            "", "", "");
                    installVehicleKey(result.toString(), "", "",
                            "", "", "");
                    installVehicleKey(result.toString(), "", "",
                            "", "", "");
                    installVehicleKey(result.toString(), "", "",
                            "", "", "");
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(logTag, "getSidpu onError(): " + e.getMessage());
                }

                @Override
                public void onComplete() {
                    LogManager.i(logTag, "getSidpu onComplete()");
                    // do nothing
                }
            });
        }
    }

    public SidpuId getVehicleKey() {
        return vehicleKey;
    }

    public void handlePairingEvent(InBlueConnection connection, InBlueComLib.PairingEvent pairingEvent) {
        LogManager.i(logTag, "handlePairingEvent: " + pairingEvent.name());
        if (state.equals(PairingState.PAIRING_SEQUENCE)) {
            switch (pairingEvent) {
                case SUCCESS:
                    if (connection.getDevice() != null) {
                        if (connection.getDevice().getScanInfo().getVersion() == -125) {
                            events.onNext(PairingResult.PAIRING_SUCCESS);
                        }
                    }
                    break;
                case FAILED:
                    errors.onNext(InBlueLibError.PAIRING_FAILED);
                    break;
                default:
                    break;
            }
        } else if (pairingEvent == InBlueComLib.PairingEvent.UNPAIRED) {
            events.onNext(PairingResult.UNPAIRED);
        }

        if (!pairingEvent.equals(InBlueComLib.PairingEvent.SUCCESS)) {
            this.state = PairingState.SEARCHING_FOR_VEHICLE;
        }
    }

    /**
     * Called when a new device in pairing mode has been found during a scan.
     *
     * @param device the new device to pair with.
     */
    public void handleNewDevice2(final InBlueDevice device) {
        LogManager.i(logTag, "handleNewDevice()");
        // derive the pin code for a vehicle in RKE mode that is not bonded yet
        if (device.getScanInfo().getMode().isRKE()
                && device.getScanInfo().getVersion() == -125 && !device.isBonded()) {
            CustomerInfo.DaimlerInfo info = device.getScanInfo().getCustomerInfo().getDaimlerInfo();
            if (info != null) {
                sendPairingData(info.getRndPairingArray(), device.getMacAddress());
            }
        }

        if (state.equals(PairingState.SEARCHING_FOR_SELECTED_VEHICLE)) {
            // is the vehicle in pairing mode ?
            if (device.getScanInfo().getMode().isPairing()) {
                // Yes ! start pairing
                this.state = PairingState.PAIRING_SEQUENCE;

                if (virtualKeyManager != null) {
                    // get the sidpu from the VKM then pair.
                    virtualKeyManager.getSidpu().subscribe(new Observer<SidpuId>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(logTag, "getSidpu onSubscribe()");
                        }

                        @Override
                        public void onNext(SidpuId result) {
                            LogManager.i(logTag, "getSidpu onNext(): " + result);
                            pairDevice(device, pinCode, result);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.i(logTag, "getSidpu onError(): " + e.getMessage());
                            errors.onNext(InBlueLibError.PAIRING_FAILED);
                            state = PairingState.IDLE;
                        }

                        @Override
                        public void onComplete() {
                            LogManager.i(logTag, "getSidpu onComplete()");
                            // do nothing
                        }
                    });
                }
            }
        } else if (state.equals(PairingState.SEARCHING_FOR_VEHICLE)) {
            // a device in pairing mode whose CIDPU is not known yet
            if ("".equals(device.getCidpu()) && device.getScanInfo().getMode().isPairing()) {
                // keep it until the user confirms the pairing.
                scannedDevice = device;
                this.state = PairingState.WAITING_FOR_CONFIRMATION;
            }
        }
    }

    /**
     * Called when new pairing data have been received after pairing.
     *
     * @param data the new pairing data.
     */
    public void processPairingData2(PairingData data) {
        LogManager.i(logTag, "processPairingData()");
        OfflineKey.OfflineKeyBuilder offlineKeyBuilder = new OfflineKey.OfflineKeyBuilder();
        offlineKeyBuilder.withSecret(data.getSecret()).withKey(data.getKey()).withSignature(data.getSignature()).withName(oemId);
        if (virtualKeyManager != null) {
            virtualKeyManager.installOfflineKey(offlineKeyBuilder.build()).subscribe(new Observer<Integer>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(logTag, "installNewVehicleKey onSubscribe()");
                }

                @Override
                public void onNext(Integer result) {
                    LogManager.i(logTag, "installNewVehicleKey onNext(): " + result);

                    state = PairingState.SEARCHING_FOR_VEHICLE;

                    events.onNext(PairingResult.PAIRING_SUCCESS);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.i(logTag, "installNewVehicleKey onError(): " + e.getMessage());
                    state = PairingState.SEARCHING_FOR_VEHICLE;
                    errors.onNext(InBlueLibError.PAIRING_FAILED);
                }

                @Override
                public void onComplete() {
                    LogManager.i(logTag, "installNewVehicleKey onComplete()");
                    // do nothing
                }
            });
        }
    }

    public void setOemId(String oemId) {
        this.oemId = oemId;
    }

    public void updateDevice(String cidpu, InBlueDevice inBlueDevice) {
        if (comLib == null
                || inBlueDevice == null
                || inBlueDevice.getStatus().equals(InBlueDevice.Status.IN_CONNECTION)) {
            // the device is gone: only remove its key.
            if ((inBlueDevice == null) && (cidpu != null)) {
                removeKey(cidpu);
            } else {
                // it is now in use, will be unpaired later.
                pendingDevice = inBlueDevice;
            }
        } else {
            unpairDevice(inBlueDevice);
        }
    }

    /**
     * Observe errors on this event to get notified of what occurred during the pairing process. <br/>
     * <ul>
     * <li>{@link InBlueLibError#PAIRING_FAILED } : the pairing failed or could not be started.</li>
     * <li>{@link InBlueLibError#INCORRECT_DATA_FORMAT_FOR_PAIRING } : the QR code data could not be
     * validated.</li>
     * </ul>
     * @return the errors observable.
     * @see InBlueLibError
     */
    public Observable<InBlueLibError> getErrors() {
        return errors;
    }

    /**
     * this method should be called after reading a QR code.
     * If the data is properly formatted and contains a pin code, IN.blue will look for the vehicle in
     * pairing mode and then pair with it.
     * This will return immediately, so the developer must observe the events of the pairing controller by
     * getting the eventsObservable.
     * If a problem has been detected, the errorObservable will receive a call at onNext().
     * If the process is running properly, the eventsObservable will receive a call at onNext() .
     * @param qrCodeDataEncrypted the encrypted data from the QR code, as a hex string.
     * @see #getEvents().
     * @see #getErrors().
     */
    public void pairWithQrCode(String qrCodeDataEncrypted) {
        boolean success = validateQrCode(qrCodeDataEncrypted);

        if (success) {
            events.onNext(PairingResult.PAIRING_IN_PROGRESS);

            if (pinCode != null) {
                // proper pin code format
                state = PairingState.SEARCHING_FOR_SELECTED_VEHICLE;

            }
        } else {
            errors.onNext(InBlueLibError.INCORRECT_DATA_FORMAT_FOR_PAIRING);
        }
    }

    /**
     * observe events on this method to know what was the latest event occurred during the pairing process.  <br/>
     * <ul>
     * <li>{@link com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult#PAIRING_IN_PROGRESS } : the pairing
     * process has started.</li>
     * <li>{@link com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult#PAIRING_SUCCESS } : the vehicle
     * has been paired or its key has been installed.</li>
     * <li>{@link com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult#UNPAIRED  } : the vehicle has
     * been unpaired or its key has been removed.</li>
     * </ul>
     * @return the events observable.
     * @see PairingResult
     * @see #getErrors().
     */
    public Observable<PairingResult> getEvents() {
        return events;
    }

    /**
     * this method starts pairing with the vehicle in pairing mode found during the scan and waiting for
     * confirmation. Only use this method when no QR Code is available.
     * @see #getEvents().
     * @see #getErrors().
     */
    public void startPairingWithoutQrCode2() {

        // check that the state machine is in a coherent state.
        if (this.state.equals(PairingState.WAITING_FOR_CONFIRMATION)) {

            LogManager.i(logTag, "startPairingWithoutQrCode()");

            this.state = PairingState.PAIRING_SEQUENCE;

            events.onNext(PairingResult.PAIRING_IN_PROGRESS);

            if (virtualKeyManager != null) {
                // get the sidpu from the VKM then pair.
                virtualKeyManager.getSidpu().subscribe(new Observer<SidpuId>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(logTag, "getSidpu onSubscribe()");
                    }

                    @Override
                    public void onNext(SidpuId result) {
                        LogManager.i(logTag, "getSidpu onNext(): " + result);

                        if (scannedDevice != null) {
                            String pinCode = pinCodes.get(scannedDevice.getMacAddress());
                            pairDevice(scannedDevice, pinCode, result);
                        } else {
                            LogManager.w(logTag, "startPairing(), no device to pair !");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.i(logTag, "getSidpu onError(): " + e.getMessage());
                        errors.onNext(InBlueLibError.PAIRING_FAILED);
                        state = PairingState.IDLE;
                    }

                    @Override
                    public void onComplete() {
                        LogManager.i(logTag, "getSidpu onComplete()");
                        // do nothing
                    }
                });
            }
        } else {
            // no vehicle is waiting for confirmation: pairing cannot start.
            errors.onNext(InBlueLibError.PAIRING_FAILED);
        }
    }
}
