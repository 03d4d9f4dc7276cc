/*
 * Obtains and caches OAuth client-credentials access tokens, with one Authenticator per tenant id
 * held in a static map. Tokens are requested through OAuthClient, either as a reactive or a
 * blocking Retrofit call, or through a RequestTask form POST whose result reaches an
 * AccessTokenCallback. Each successful path stores the parsed TokenResult in mTokenResult.
 * retrieveAccessToken is the main entry: it checks expiry, refreshes synchronously when needed and
 * returns the token as "type token".
 */
package com.github.garrevik.moauth;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.caltelix.mia.exceptions.MIAException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;

import retrofit2.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Authenticator {

    private static final String TAG = "Authenticator";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Maps tenant id to its Authenticator. It is created lazily and is touched only inside the
     * synchronized getInstance.
     */
    private static volatile Map<String, Authenticator> INSTANCE;

    private MoAuthConfig mConfig;
    /**
     * Holds the last token received and stays null until a fetch succeeds. It is written from the
     * io scheduler by fetchToken, from the calling thread by fetchTokenSync and from the AsyncTask
     * result callback by authenticateOldSchool.
     */
    private TokenResult mTokenResult;
    private OAuthClient oAuthClient;


    private Authenticator(MoAuthConfig config, boolean validateCertificate) {
        mConfig = config;
        mTokenResult = null;
        oAuthClient = new OAuthClient(config.getTokenUri(),
                config.getTenantId(),
                config.getClientID(),
                config.getClientSecret(),
                validateCertificate);
    }

    public static synchronized Authenticator getInstance(MoAuthConfig config, boolean validateCertificate) {
        if(INSTANCE == null) {
            INSTANCE = new HashMap<>();
        }
        // The first config seen for a tenant wins: a later call with the same tenant id but other
        // credentials or another validateCertificate value gets the existing instance unchanged.
        if(!INSTANCE.containsKey(config.getTenantId())) {
            INSTANCE.put(config.getTenantId(), new Authenticator(config, validateCertificate));
        }
        return INSTANCE.get(config.getTenantId());
    }

    public Observable<TokenResult> fetchToken() {
        return oAuthClient.authenticateWithClientCredentials().subscribeOn(Schedulers.io())
                .doOnNext(mTokenResult -> this.mTokenResult = mTokenResult);
    }

    public void fetchTokenSync() throws IOException {
        Response<TokenResult> authResponse = oAuthClient.syncAuthentication();
        // Any status other than 200 leaves the previous token, or null, in place. Network errors
        // surface as IOException.
        if (authResponse.code() == HttpURLConnection.HTTP_OK) {
            mTokenResult = authResponse.body();
        }
    }

    public boolean isAccessTokenValid(){
        // Needs mTokenResult to be non-null; retrieveAccessToken checks that first.
        if(!mTokenResult.getAccessToken().isEmpty()){
            int nowTime = (int) (System.currentTimeMillis() / 1000);
            // The seconds elapsed since the token's timestamp must stay below expiresIn. For
            // example, with timestamp 1000 and expiresIn 3600 the token is valid while now is at
            // most 4599 and expires at 4600.
            if (nowTime - mTokenResult.getTimestamp() < mTokenResult.getExpiresIn()) {
                return true;
            }
        }
        return false;
    }

    public void authenticateOldSchool(AccessTokenCallback callback, boolean validateCertificate) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("grant_type", "client_credentials");

        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("tenant", mConfig.getTenantId())
                .addHeader("Authorization", Credentials.basic(mConfig.getClientID(), mConfig.getClientSecret()))
                .post(builder.build())
                .url(mConfig.getTokenUri() + "/oauth/token")
                .build();

        // Expects status 200; RequestTask turns any other status into onTaskFailed.
        new RequestTask(request, HttpURLConnection.HTTP_OK, new RequestTask.TaskFinishedListener() {
            @Override
            public void onTaskSuccess(String result) {
                try {
                    Gson gson = new GsonBuilder().create();
                    mTokenResult = gson.fromJson(result, TokenResult.class);
                    callback.onAccessTokenReceived(mTokenResult, null);
                } catch (JsonSyntaxException je) {
                    je.printStackTrace();
                    // Malformed JSON is reported through the same callback with a null token
                    // instead of being thrown.
                    callback.onAccessTokenReceived(null, new MIAException(je));
                }
            }

            @Override
            public void onTaskFailed(MIAException e) {
                callback.onAccessTokenReceived(null, e);
            }
        }, validateCertificate).execute();
    }

    public MoAuthConfig getConfig() {
        return mConfig;
    }

    public interface AccessTokenCallback {
        void onAccessTokenReceived(TokenResult accessToken, MIAException exception);
    }

    public String retrieveAccessToken() throws IOException {
        if (mTokenResult == null || !isAccessTokenValid()) {
            Log.i(TAG, "Token for tenant " + mConfig.getTenantId() + " is null or expired.");
            // Takes a snapshot of the token string before locking, used to tell whether another
            // thread refreshed the token while this one waited for the lock.
            String curTokenResult = getCurrentTokenResult();
            synchronized (this) {
                // Fetches only when the token is still the one seen before locking. If another
                // caller already refreshed it, the new value is returned without a second request.
                if(curTokenResult.equals(getCurrentTokenResult())) {
                    Log.i(TAG, "Fetching token synchronously " + mConfig.getTenantId());
                    fetchTokenSync();
                }
            }
        }
        // Returns "" when no token was ever stored, and the old token when the refresh got a
        // non-200 response.
        return getCurrentTokenResult();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Authenticator) {
            Authenticator auth = (Authenticator) obj;
            return auth.getConfig().getTenantId().equals(getConfig().getTenantId()) &&
                    auth.getCurrentTokenResult().equals(getCurrentTokenResult());
        }
        return false;
    }

    private String getCurrentTokenResult() {
        // Formats the token as its type, a space, then the access token, e.g. "Bearer abc".
        return mTokenResult != null ? mTokenResult.getTokenType() + " " + mTokenResult.getAccessToken() : "";
    }
}
