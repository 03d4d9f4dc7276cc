/*
 * Runs the client side of onboarding against the resource server named by a URL scheme. requestPin
 * asks for a PIN using the hashed onboarding id. sendClientCredentials checks that PIN, derives a
 * session key from PIN, challenge and hashed id, encrypts a fresh client id and secret and posts
 * them, storing the pair in the key store once the server answers 200. finishOnboarding loads that
 * pair back, gets a token from the authorization server and reports success to the resource
 * server, recording the tenant as onboarded. Each step reports through its listener from the
 * request callback, so a caller starts the next step from there.
 */
package com.caltelix.mia.interactors.onboarding;

import android.util.Base64;
import android.util.Log;

import com.github.garrevik.moauth.Authenticator;
import com.github.garrevik.moauth.MoAuthConfig;
import com.github.garrevik.moauth.credentials.InKeyStoreCredentialsStore;
import com.github.garrevik.moauth.credentials.MoAuthCredentials;
import com.google.gson.GsonBuilder;
import com.caltelix.key4iot.crypto.EncryptedAEADChunk;
import com.caltelix.key4iot.crypto.OnboardingUtils;
import com.caltelix.key4iot.crypto.bc.BcCryptoProvider;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.exceptions.OnboardingMIAException;
import com.caltelix.mia.interactors.splash.SplashInteractorImpl;
import com.caltelix.mia.model.ClientCredentials;
import com.caltelix.mia.model.DoubleHashedOnboardingID;
import com.caltelix.mia.model.OnboardingId;
import com.caltelix.mia.model.PinResponse;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.networking.RequestTask;
import com.caltelix.mia.networking.client.OnboardingClient;
import com.caltelix.mia.utils.CrashUtil;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;

/**********************************************************************
 * @description handle all logic related to onboarding, communicate
 * with server to get PIN and at the end send onboarding id to finish
 * onboarding
 ***********************************************************************/

public class OnboardingImpl extends SplashInteractorImpl implements IOnboarding {

    private final static String TAG = "OnboardingImpl";
    /**
     * Held statically, so every instance uses the value given to the most recently run
     * constructor; it is passed to each client, request task and authenticator built here.
     */
    private static boolean VALIDATE_CERTIFICATE;
    /**
     * Source of tenant id, server URLs, onboarding id and external user id for every request built
     * here.
     */
    private URLScheme mScheme;

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * constructor - set initial values
     */
    public OnboardingImpl(URLScheme urlScheme, boolean validateCertificate) {
        mScheme = urlScheme;
        VALIDATE_CERTIFICATE = validateCertificate;
    }

    @Override
    public Observable<PinResponse> requestPin() {
        Log.d(TAG, "requestPin");
        // Without a scheme there is nothing to request, and callers get null instead of an
        // Observable.
        if (mScheme == null)
            return null;
        // The scheme's onboarding id is wrapped in DoubleHashedOnboardingID before it is sent to
        // ask for the PIN.
        DoubleHashedOnboardingID hashedOnboardingID = new DoubleHashedOnboardingID(mScheme.getOnboardingId());
        return OnboardingClient.getInstance(mScheme.getTenantId(), mScheme.getResourceServer(), VALIDATE_CERTIFICATE).requestPin(hashedOnboardingID);
    }

    @Override
    public void sendClientCredentials(PinResponse pinResponse, String newClientId, ClientCredentialsSentListener onboardingListener) throws OnboardingMIAException {
        try {
            OnboardingUtils keyUtils = new OnboardingUtils(new BcCryptoProvider());
            // A PIN that fails its checksum stops the flow before any key is derived or any
            // request is sent; the exception carries codes -1 and 3004, and no listener method is
            // called.
            if (!keyUtils.isChecksumValid(pinResponse.getPin()))
                throw new OnboardingMIAException(-1, 3004, "");

            // The hashed onboarding id arrives as Base64 text and is decoded to raw bytes for key
            // derivation, while the same text is sent back unchanged in the body.
            SecretKey derivedKey = keyUtils.calculateSessionKey(pinResponse.getPin(),
                    pinResponse.getChallenge(),
                    Base64.decode(pinResponse.getHashedOnboardingId(), Base64.NO_WRAP));
            // The secret travels only inside the encrypted chunk, as the plaintext
            // "clientId:secret" encoded with the platform default charset.
            String secret = keyUtils.generateRandomId();
            EncryptedAEADChunk encryptedAEADChunk = keyUtils.encrypt(derivedKey, (newClientId + ":" + secret).getBytes());
            ClientCredentials clientCredentials = new ClientCredentials();
            clientCredentials.setAad(Base64.encodeToString(encryptedAEADChunk.getAad() != null ? encryptedAEADChunk.getAad() : new byte[0], Base64.NO_WRAP));
            clientCredentials.setEncryptedData(Base64.encodeToString(encryptedAEADChunk.getEncryptedData(), Base64.NO_WRAP));
            clientCredentials.setNonce(Base64.encodeToString(encryptedAEADChunk.getNonce(), Base64.NO_WRAP));
            clientCredentials.setHashedOnboardingId(pinResponse.getHashedOnboardingId());

            RequestBody body = RequestBody.create(JSON, getJsonBody(encryptedAEADChunk, pinResponse));
            Request request = new Request.Builder()
                    .url(mScheme.getResourceServer() + "/onboarding/" + mScheme.getTenantId() + "/sendClientCredentials")
                    .post(body)
                    .build();
            // Only status 200 counts as success; the callback stores the credentials under the new
            // client id and the tenant before notifying, so finishOnboarding can load them with
            // that id as appId.
            new RequestTask(request, 200, new RequestTask.TaskFinishedListener() {
                @Override
                public void onTaskFinished(String result, MIAException error) {
                    if (error == null) {
                        new InKeyStoreCredentialsStore().storeCredentials(new MoAuthCredentials(newClientId, secret), mScheme.getTenantId());
                        OnboardingId onboardingId = new GsonBuilder().create().fromJson(result, OnboardingId.class);
                        // If the reply does not parse to an OnboardingId, neither listener method
                        // is called.
                        if (onboardingId != null)
                            onboardingListener.onClientCredentialsSent(onboardingId.getOnboardingId(), newClientId);
                    } else {
                        onboardingListener.onClientCredentialsError(error);
                    }
                }
            }, VALIDATE_CERTIFICATE).execute();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidAlgorithmParameterException | NoSuchPaddingException | BadPaddingException | NoSuchProviderException | IllegalBlockSizeException | InvalidKeyException e) {
            // The listed crypto exceptions are only logged; the listener is not told, and no
            // request is sent.
            CrashUtil.logException(e);
        }
    }

    @Override
    public void finishOnboarding(String onboardingId, String appId, OnboardingFinishedListener onboardingFinishedListener) throws MIAException {
        Log.d(TAG, "finishOnboarding");
        // With no scheme the method returns quietly, and the listener never hears back.
        if (mScheme == null)
            return;
        // Saved per tenant under the keys that LoggingWorker reads to rebuild a scheme.
        saveServerUrls();
        // appId must be the client id that sendClientCredentials stored for this tenant; if
        // nothing is stored, the result is an MIAException with the message "KS".
        MoAuthCredentials credentials = new InKeyStoreCredentialsStore().loadCredentials(appId, mScheme.getTenantId());
        if (credentials == null)
            throw new MIAException(-1, -1, "KS");

        Authenticator authenticator = Authenticator.getInstance(new MoAuthConfig(new ArrayList<>(),
                mScheme.getAuthorizationServer(),
                credentials.getClientID(),
                credentials.getClientSecret(),
                mScheme.getTenantId()), VALIDATE_CERTIFICATE);
        Log.d(TAG, "Requesting token");
        // The token request runs first; its access token authorizes the success call, and a token
        // error goes straight to onOnboardingFailure.
        authenticator.authenticateOldSchool((tokenResult, tokenError) -> {
            if (tokenError == null) {
                String json = "{\"onboardingId\":" + "\"" + onboardingId + "\"}";
                String onboardingURL = mScheme.getResourceServer() + "/onboarding/successful";
                RequestBody body = RequestBody.create(JSON, json);
                Request request = new Request.Builder()
                        .url(onboardingURL)
                        .addHeader("tenant", mScheme.getTenantId())
                        .addHeader("Authorization", "Bearer " + tokenResult.getAccessToken())
                        .post(body)
                        .build();
                // Only status 204 counts as success here.
                new RequestTask(request, 204, (result, error) -> {
                    if (error == null) {
                        String value = SecurePreferences.getStringValue(appId + ":isOnboarded", "");
                        // The stored value is a comma-led tenant list, and wrapping both it and
                        // the tenant in commas matches whole entries only. From "" the test on
                        // ",," fails and the value becomes ",t1"; next time ",,t1," contains
                        // ",t1," and nothing is written, while tenant "t" would still be appended.
                        if (value != null && !("," + value + ",").contains("," + tokenResult.getTenant() + ",")) {
                            String currentValue = value + "," + tokenResult.getTenant();
                            SecurePreferences.setValue(appId + ":isOnboarded", currentValue);
                        }
                        // The external user id, if the scheme has one, is kept per tenant.
                        if (mScheme != null && mScheme.getExternalUserID() != null)
                            SecurePreferences.setValue(mScheme.getTenantId() + ":extUserID", mScheme.getExternalUserID());
                        onboardingFinishedListener.onOnboardingSuccess();
                    } else {
                        onboardingFinishedListener.onOnboardingFailure(error);
                    }
                }, VALIDATE_CERTIFICATE).execute();
            } else {
                onboardingFinishedListener.onOnboardingFailure(tokenError);
            }
        }, VALIDATE_CERTIFICATE);
    }

    private void saveServerUrls() {
        SecurePreferences.setValue("resource_server:" + mScheme.getTenantId(), mScheme.getResourceServer());
        SecurePreferences.setValue("authorization_server:" + mScheme.getTenantId(), mScheme.getAuthorizationServer());
    }

    /**
     * Builds the JSON by hand from the chunk's Base64 fields; a null AAD becomes an empty string,
     * and the hashed id is copied as received.
     */
    private String getJsonBody(EncryptedAEADChunk chunk, PinResponse pinResponse) {
        return "{\"encryptedData\":" + "\"" + android.util.Base64.encodeToString(chunk.getEncryptedData(), Base64.NO_WRAP) + "\"," +
                "\"nonce\":" + "\"" + Base64.encodeToString(chunk.getNonce(), Base64.NO_WRAP) + "\"," +
                "\"aad\":" + "\"" + (android.util.Base64.encodeToString(chunk.getAad() != null ? chunk.getAad() : new byte[0], Base64.NO_WRAP)) + "\"," +
                "\"hashedOnboardingId\":" + "\"" + pinResponse.getHashedOnboardingId() + "\"}";
    }

}
