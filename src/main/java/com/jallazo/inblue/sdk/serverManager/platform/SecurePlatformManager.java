/*
 * Builds one OkHttp and Retrofit stack for the device's platform calls and wraps each REST
 * endpoint in an RxJava Observable. The constructor picks a base URL from the environment, lets a
 * system property override it, limits TLS, and installs interceptors. One interceptor re-signs any
 * request that carries an Authorization header through RequestSigner. The same interceptor copies
 * the x-api-version response header into a volatile field that getApiVersion reads. Each request
 * method runs its call on the io scheduler, delivers on the Android main thread, turns a
 * non-success response into onError, and maps the response body to the emitted value.
 */
package com.jallazo.inblue.sdk.serverManager.platform;

import android.content.Context;
import android.util.Log;

import com.jallazo.inblue.sdk.R;
import com.jallazo.inblue.sdk.lib.control.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.serverManager.platform.api.PlatformApi;
import com.jallazo.inblue.sdk.serverManager.platform.api.ValidationSyncApi;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeDeploymentParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.FinalizeUpdateParameters;
import com.jallazo.inblue.sdk.serverManager.platform.model.PatchTaOperationReturn;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformDiagData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncVal;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationReturnParameters;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Handle all platform requests.
 *
 */
public final class SecurePlatformManager {
    /**Tag used in manager logs**/
    private static final String TAG = "InBlue.platform";
    /**
     * System property that, when set, replaces the environment's base URL (a platform stand-in).
     */
    public static final String BASE_URL_PROPERTY = "inblue.platform.url";
    /**
     * Both Retrofit proxies are built once in the constructor over the same OkHttpClient, so they
     * share the timeouts, the TLS limits and the signing interceptor.
     */
    private final PlatformApi platformApi;
    private final ValidationSyncApi validationApi;
    /**
     * Passed to the diagnostics, update, operation-fetch and consent calls; it is fixed for the
     * manager's lifetime.
     */
    private final String deviceId;
    /**
     * Only read during construction; Retrofit keeps its own copy at build time, so reassigning
     * this field later would not change where requests go.
     */
    private String baseUrl;
    private final Context context;
    /**
     * Null until the first response that carries the header.
     */
    private volatile String apiVersion;
    /**
     * Created in the constructor before any client is built, so it is set before the first request
     * reaches the signing interceptor; the interceptor reads it on OkHttp threads.
     */
    private RequestSigner signer = null;

    /**
     * Step order matters: the base URL must be settled, including the property override, before
     * the Retrofit instances capture it. Context is used here only to read the URL resources.
     */
    public SecurePlatformManager(Context context, InBlueLibEnvironment inBlueEnvironment, VirtualKeyService virtualKeyService, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
        signer = new RequestSigner(virtualKeyService);

        switch (inBlueEnvironment) {
            case PROD:
                baseUrl = context.getString(R.string.url_environment_prod);
                break;
            case STAGE:
                baseUrl = context.getString(R.string.url_environment_stage);
                break;
            case VT_NEW_FEATURES:
                baseUrl = context.getString(R.string.url_environment_vt_nf);
                break;
            case DEVELOPMENT:
                baseUrl = context.getString(R.string.url_environment_dev);
                break;
            default:
                // Unknown environment falls back to the VT new features platform
                baseUrl = context.getString(R.string.url_environment_vt_nf);
                LogManager.i(TAG, "Warning ! The environment is not defined.");
                break;
        }

        // The property wins over the environment value. Retrofit requires a base URL whose path
        // ends in '/', so a property value without one makes baseUrl throw
        // IllegalArgumentException during construction.
        baseUrl = System.getProperty(BASE_URL_PROPERTY, baseUrl);
        LogManager.i(TAG, "Starting SecurePlatformManager using URL: " + baseUrl);

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                .build();

        // Create logging interceptor. This is used to debug the request/response
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        // Application interceptors run in the order they are added: the optional body logger and
        // handshake logger, then signing, then the shared logger instance. Each earlier one gets
        // the response only after the later ones return.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // This interceptor is used to display logs from network requests
        if (LogManager.isLogEnabled) {
            builder.addInterceptor(logging.setLevel(HttpLoggingInterceptor.Level.BODY));
            // Inner, non-static class, so it is created through this manager instance; it only
            // reports, leaving the request and response unchanged.
            builder.addInterceptor(new TlsHandshakeInterceptor());
        }

        // This interceptor is used to add signature to the request
            builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                // Copies the chain's request so the local variable can be replaced by signed
                // versions below.
                Request request = chain.request().newBuilder().build();
                LogManager.i(TAG, request.toString());
                Headers headers = request.headers();
                int size = headers.size();
                for (int i = 0; i < size; i++) {
                    // The header-name check is exact and case-sensitive. Only the presence of a
                    // header spelled "Authorization" triggers signing; its original value is
                    // thrown away.
                    if (signer != null && headers.name(i).equals("Authorization")) {
                        LogManager.i(TAG, "Adding authorization...");

                        // The old value is removed before signing, so the signer receives the
                        // request without it.
                        Request requestWithoutAuthorization = request.newBuilder().removeHeader("Authorization").build();

                        final Date now = new Date();
                        // A new formatter is made for each request because SimpleDateFormat is not
                        // thread-safe and intercept runs on several OkHttp threads. The output is
                        // a compact UTC timestamp: year, month, day, 'T', hours, minutes, seconds,
                        // 'Z', with no separators.
                        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // The date header is added before signing, so it is part of the request
                        // that buildAuthorizationHeader receives. header() replaces any existing
                        // X-Inblue-Date instead of adding a second one.
                        Request requestWithDate = requestWithoutAuthorization.newBuilder().header("X-Inblue-Date", dateFormat.format(now)).build();

                        String authorization = signer.buildAuthorizationHeader(requestWithDate);
                        LogManager.i(TAG, "authorizationHeaderValue computed");

                        // The request sent on is the dated request plus the computed Authorization
                        // value.
                        request = requestWithDate.newBuilder().header("Authorization", authorization).build();
                    }
                }
                LogManager.i(TAG, "Request Headers: " + request.headers().toString());

                // Passes the request down the chain. An IOException from the network propagates to
                // Retrofit, which delivers it as onError.
                okhttp3.Response response = chain.proceed(request);
                LogManager.i(TAG, response.headers().toString());
                LogManager.i(TAG, response.toString());
                // Every response that carries this header updates apiVersion, error responses
                // included. When the header is absent, the previous value is kept. The field is
                // written on OkHttp threads and is volatile so other threads see the latest value.
                final String headerValue = response.headers().get("x-api-version");
                if (headerValue != null) {
                    apiVersion = headerValue;
                }
                return response;
            }
        });

        // setLevel returns the same instance, so when logging is enabled this entry also logs at
        // BODY. Otherwise the instance keeps HttpLoggingInterceptor's default level, NONE, and
        // logs nothing.
        builder.addInterceptor(logging);

        // Both the connect and read timeouts are 60 seconds.
        OkHttpClient okClient = builder
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(spec))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okClient)
                .build();

        platformApi = retrofit.create(PlatformApi.class);

        // Shares the same client, so validation calls are also signed and TLS-limited, but they go
        // to a fixed base instead of the environment URL.
        Retrofit retrofittest = new Retrofit.Builder()
                .baseUrl("https://platform.example/validation/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okClient)
                .build();

        validationApi = retrofittest.create(ValidationSyncApi.class);
    }

    /**
     * Returns null for a null date, so optional monitoring times pass through as null. It uses the
     * device's default time zone with a numeric offset, unlike the UTC X-Inblue-Date header. For
     * example, 10:30 UTC on a UTC+2 device becomes 12:30:00+02:00 after the date. Locale.ENGLISH
     * keeps the digits ASCII whatever the device locale.
     */
    private String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);

        return sdf.format(date);
    }

    /**
     * Throws instead of returning false, so a filter using it never drops an item. The exception
     * becomes onError carrying the HTTP reason phrase, and the return value, when there is one, is
     * always true.
     */
    private boolean checkResponse(retrofit2.Response response) throws RuntimeException {
        if (!response.isSuccessful()) {
            throw new RuntimeException("Error with platform request: " + response.message());
        }
        return true;
    }

    /**
     * Static and unconditional: it reports true without contacting the platform.
     */
    public static boolean isConnectedToPlatform() {
        LogManager.i(TAG, "isConnectedToPlatform ? true");
        return true;
    }

    public Observable<Boolean> sendDiagnostics(PlatformDiagData diagData) {
        // The call adapter makes one HTTP call per subscription, so nothing is sent until
        // subscribe, and subscribing twice sends twice. Only successful responses reach map, so
        // the emitted value is always true; failures arrive as onError.
        return platformApi.sendRemoteDiag(this.deviceId, diagData)
                .filter(new Predicate<retrofit2.Response<Void>>() {
                    @Override
                    public boolean test(retrofit2.Response<Void> response) throws Exception {
                        return checkResponse(response);
                    }
                })
                .map(new Function<retrofit2.Response<Void>, Boolean>() {
                    @Override
                    public Boolean apply(retrofit2.Response<Void> response) {
                        return response.isSuccessful();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends no deviceId; registration data goes only in the request body.
     */
    public Observable<ConsentFromSmartphone> register(PlatformRegistrationData platformRegistrationData) {
        return platformApi.provideGtoData(platformRegistrationData)
                .filter(new Predicate<retrofit2.Response<ConsentFromSmartphone>>() {
                    @Override
                    public boolean test(retrofit2.Response<ConsentFromSmartphone> response) throws Exception {
                        // Same rule as checkResponse, written inline.
                        if (!response.isSuccessful()) {
                            throw new RuntimeException("Error with platform request: " + response.message());
                        }
                        return true;
                    }
                })
                .map(new Function<retrofit2.Response<ConsentFromSmartphone>, ConsentFromSmartphone>() {
                    @Override
                    public ConsentFromSmartphone apply(retrofit2.Response<ConsentFromSmartphone> response) {
                        // An empty 2xx body gives null here. RxJava2 map rejects a null result, so
                        // the subscriber gets a NullPointerException through onError.
                        return response.body();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> sync(PlatformSyncRequestData platformSyncRequestData) {
        platformApi.synchronizeEcus(platformSyncRequestData);
        // The returned chain subscribes only to this Observable.
        Observable<retrofit2.Response<PlatformSyncVal>> obs = platformApi.synchronizeEcus(platformSyncRequestData);

        return obs
                .filter(new Predicate<retrofit2.Response<PlatformSyncVal>>() {
                    @Override
                    public boolean test(retrofit2.Response<PlatformSyncVal> response) throws Exception {
                        return checkResponse(response);
                    }
                })
                .map(new Function<retrofit2.Response<PlatformSyncVal>, String>() {
                    @Override
                    public String apply(retrofit2.Response<PlatformSyncVal> response) {
                        // Needs a non-null body; an empty successful response ends in a
                        // NullPointerException delivered as onError.
                        return response.body().getSyncVal();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TaOperationFromPlatform> finalizeDeployment(PlatformToken platformToken, Integer taOperationId,
                                                                  Date installStartDate, Date installEndDate,
                                                                  Date resetStartDate, Date resetEndDate,
                                                                  boolean requestModified, boolean wasInstalled) {
        // platformToken and taOperationId are dereferenced at once while the parameters are built,
        // so a null throws to the caller rather than arriving through onError. Each date may be
        // null, because formatDate maps null to null. The operation id is sent as its decimal
        // string.
        FinalizeDeploymentParameters parameters = new FinalizeDeploymentParameters(platformToken.getToken(),
                taOperationId.toString(),
                new FinalizeDeploymentParameters.MonitoringInfos(
                        formatDate(installStartDate),
                        formatDate(installEndDate),
                        formatDate(resetStartDate),
                        formatDate(resetEndDate),
                        requestModified,
                        wasInstalled)
        );
        return platformApi.finalizeDeployment(parameters)
                .filter(new Predicate<retrofit2.Response<TaOperationFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<TaOperationFromPlatform> response) throws Exception {
                        return checkResponse(response);
                    }
                })
                .map(new Function<retrofit2.Response<TaOperationFromPlatform>, TaOperationFromPlatform>() {
                    @Override
                    public TaOperationFromPlatform apply(retrofit2.Response<TaOperationFromPlatform> response) {
                        return response.body();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<TaOperationFromPlatform> finalizeUpdate(Integer taOperationId,
                                                              Date securedConnectionStartDate, Date securedConnectionEndDate,
                                                              Date nonSecuredConnectionStartDate, Date nonSecuredConnectionEndDate) {
        // A null taOperationId throws here at call time. Unlike finalizeDeployment, this request
        // carries no token, and it is addressed by deviceId.
        FinalizeUpdateParameters parameters = new FinalizeUpdateParameters(taOperationId.toString(),
                new FinalizeUpdateParameters.MonitoringInfos(
                        formatDate(securedConnectionStartDate),
                        formatDate(securedConnectionEndDate),
                        formatDate(nonSecuredConnectionStartDate),
                        formatDate(nonSecuredConnectionEndDate))
        );
        return platformApi.finalizeUpdate(this.deviceId, parameters)
                .filter(new Predicate<retrofit2.Response<TaOperationFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<TaOperationFromPlatform> response) throws Exception {
                        return checkResponse(response);
                    }
                })
                .map(new Function<retrofit2.Response<TaOperationFromPlatform>, TaOperationFromPlatform>() {
                    @Override
                    public TaOperationFromPlatform apply(retrofit2.Response<TaOperationFromPlatform> response) {
                        return response.body();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Boolean> sendTaOperationResult(String taOperationExternalId, String platformToken, Integer operationResult) {
        TaOperationReturnParameters parameters = new TaOperationReturnParameters(taOperationExternalId, operationResult);
        // The token goes to patchTaOperation as its own argument beside the body, which holds the
        // external id and result code.
        Observable<retrofit2.Response<PatchTaOperationReturn>> response = platformApi.patchTaOperation(taOperationExternalId, parameters, platformToken);
        LogManager.d(TAG, "sendTaOperationResult()");
        return response
                .filter(new Predicate<retrofit2.Response<PatchTaOperationReturn>>() {
                    @Override
                    public boolean test(retrofit2.Response<PatchTaOperationReturn> response) throws Exception {
                        return checkResponse(response);
                    }
                })
                .map(new Function<retrofit2.Response<PatchTaOperationReturn>, Boolean>() {
                    @Override
                    public Boolean apply(retrofit2.Response<PatchTaOperationReturn> response) {
                        // A null body makes the hasNext call throw; the NullPointerException
                        // reaches the subscriber as onError.
                        PatchTaOperationReturn patchTaOperationReturn = response.body();
                        LogManager.d(TAG, "hasNext TA Operation: " + patchTaOperationReturn.hasNext());
                        // The emitted Boolean is the body's hasNext flag, not the HTTP outcome; a
                        // failed HTTP response never gets here.
                        return patchTaOperationReturn.hasNext();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Safe to call from any thread because the field is volatile. It returns the latest value
     * written by the signing interceptor, which may come from any response, including one for
     * another call.
     */
    public String getApiVersion() {
        return apiVersion;
    }

    public Observable<TaOperationFromPlatform> getNextTaOperation() {
        LogManager.d(TAG, "getNextTaOperation()");
        // Fetches one operation for this deviceId. An empty successful body ends in onError
        // through the null rule of map.
        return platformApi.fetchFifoOperations(this.deviceId)
                .filter(new Predicate<retrofit2.Response<TaOperationFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<TaOperationFromPlatform> response) throws Exception {
                        return checkResponse(response);
                    }
                })
                .map(new Function<retrofit2.Response<TaOperationFromPlatform>, TaOperationFromPlatform>() {
                    @Override
                    public TaOperationFromPlatform apply(retrofit2.Response<TaOperationFromPlatform> response) {
                        return response.body();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same error handling as getNextTaOperation: non-2xx responses and empty bodies both end in
     * onError.
     */
    public Observable<ConsentFromPlatform> getPendingConsent() {
        LogManager.d(TAG, "getNextTaOperation()");
        // Polls by deviceId, with the same io/main-thread scheduling as the other calls.
        return platformApi.getNewConsent(this.deviceId)
                .filter(new Predicate<retrofit2.Response<ConsentFromPlatform>>() {
                    @Override
                    public boolean test(retrofit2.Response<ConsentFromPlatform> response) throws Exception {
                        if (!response.isSuccessful()) {
                            throw new RuntimeException("Error with platform request: " + response.message());
                        }
                        return true;
                    }
                })
                .map(new Function<retrofit2.Response<ConsentFromPlatform>, ConsentFromPlatform>() {
                    @Override
                    public ConsentFromPlatform apply(retrofit2.Response<ConsentFromPlatform> response) {
                        return response.body();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Log the TLS handshake. It relies on a existing Okhttp3 {@code Interceptor} added on OkHttpClient to do so
     *
     */
    public class TlsHandshakeInterceptor implements Interceptor {
        private static final String TAG = "OkHttp3-SSLHandshake";

        /**
         * Logs at verbose level through android.util.Log directly, not through LogManager. It is
         * only installed when LogManager logging is enabled.
         */
        private void logHandshake(Response response) {
            if (response != null) {
                // handshake() is null when the response did not come over a TLS connection, and
                // such a response is skipped silently.
                final Handshake handshake = response.handshake();
                if (handshake != null) {
                    final CipherSuite cipherSuite = handshake .cipherSuite();
                    Log.v(TAG, "TLS: " + handshake.tlsVersion() + ", CipherSuite: " + cipherSuite);
                }
            }
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // Logs after proceed returns, so the TLS version and suite reported are those of the
            // connection actually used. An exception from proceed propagates with nothing logged.
            Response response = chain.proceed(chain.request());
            logHandshake(response);
            return response;
        }
    }
}
