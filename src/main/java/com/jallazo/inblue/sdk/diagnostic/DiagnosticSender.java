/*
 * Builds a diagnostic report from an About snapshot plus the transaction details passed in, and
 * sends it to the platform through a SecurePlatformManager. setServerManager must be called before
 * sendDiagnosticData; until then, or while the platform reports no connection, a send does nothing
 * and reports nothing. Each report holds the smartphone infos, one key-info entry per virtual key
 * and one transaction entry. The send result and any failure go only to the log.
 */
package com.jallazo.inblue.sdk.diagnostic;

import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

public class DiagnosticSender {

    private final String logTag = this.getClass().getSimpleName();


    private final PublishSubject<InBlueLibError> errors = PublishSubject.create();
    private SecurePlatformManager serverManager;
    private final String origin;

    public DiagnosticSender(String origin) {
        this.origin = origin;
    }

    /**
     * Copies fields of about into SmartphoneInfos in the order its constructor takes them, with
     * the error field fixed to "No error". about, its environment, its smartphone infos and its
     * application infos must all be non-null, or this throws NullPointerException.
     */
    private PlatformDiagData.SmartphoneInfos buildSmartphoneInfos(About about) {
        return new PlatformDiagData.SmartphoneInfos(
                about.getVersion(),
                about.getTaVersion(),
                about.getEnvironment().getPlatform(),
                about.getEnvironment().getSpCode(),
                about.getSmartphoneInfos().getOsVersion(),
                about.getSmartphoneInfos().getDeviceModel(),
                about.getSmartphoneInfos().getDeviceName(),
                about.getApplicationInfos().getTokenNotification(),
                about.getSmartphoneInfos().getBluetoothStatus(),
                about.getSmartphoneInfos().getConnectivityStatus(),
                "No error",
                about.getSmartphoneInfos().getGoogleServicesVersion());
    }

    /**
     * Makes one Key_infos per VKey, in the order of about's key list. An empty key list gives an
     * empty list, and the report is still sent.
     */
    private ArrayList<PlatformDiagData.Key_infos> buildKeyInfos(About about) {
        ArrayList<PlatformDiagData.Key_infos> keyInfosList = new ArrayList<>();
        for (About.VKey vKey : about.getKeyList()) {
            PlatformDiagData.Key_infos keyInfo = new PlatformDiagData.Key_infos(
                    vKey.getCidpu(),
                    vKey.getCalibrationStatus(),
                    vKey.getCommunicationStatus(),
                    vKey.isOnStartPosition(),
                    vKey.getStartDate(),
                    vKey.getEndDate(),
                    vKey.getTsr(),
                    vKey.getRights());
            keyInfosList.add(keyInfo);
        }

        return keyInfosList;
    }

    /**
     * Returned as Observable, so callers can subscribe but cannot emit into the subject.
     */
    public Observable<InBlueLibError> getErrors() {
        return errors;
    }

    public void setServerManager(SecurePlatformManager serverManager) {
        this.serverManager = serverManager;
    }

    public void sendDiagnosticData(Cidpu cidpu,
                                   String origin,
                                   DiagnosticData diagnosticData,
                                   About about) {
        // This static check comes first, so without a platform connection nothing is built and no
        // error is reported.
        if (SecurePlatformManager.isConnectedToPlatform()) {
            if (serverManager == null)
                return;

            // A null diagnosticData becomes an empty string. cidpu must be non-null because
            // toString is called on it.
            PlatformDiagData.Trx_infos trxInfos = new PlatformDiagData.Trx_infos(
                    cidpu.toString(),
                    origin,
                    diagnosticData != null ? diagnosticData.toString() : "");
            PlatformDiagData.SmartphoneInfos smartphoneInfos = buildSmartphoneInfos(about);
            ArrayList<PlatformDiagData.Key_infos> keyInfos = buildKeyInfos(about);
            PlatformDiagData platformData = new PlatformDiagData(
                    smartphoneInfos,
                    trxInfos,
                    keyInfos
            );

            // The Disposable is not kept, so the send runs to its end and cannot be cancelled from
            // here. Errors are logged only and never reach the errors subject.
            serverManager.sendDiagnostics(platformData)
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(logTag, "diagnostic data sent onSubscribe()");
                        }

                        @Override
                        public void onNext(Boolean dataSent) {
                            // Each Boolean the send emits, true or false, is passed on and logged.
                            onDataSent(dataSent);
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogManager.e(logTag, "diagnostic data sent error(): " + e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            LogManager.i(logTag, "diagnostic data sent Complete()");
                        }
                    });

        }
    }

    private void onDataSent(Boolean success) {
        LogManager.i(logTag, "diagnostic data sent, success ? " + success);
    }


}
