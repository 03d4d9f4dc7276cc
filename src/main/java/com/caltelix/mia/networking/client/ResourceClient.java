/*
 * Provides a shared client for one card's resource server, covering resource lookup, commands and
 * problem reports. The constructor derives the base URL from the card's URL scheme and builds one
 * OkHttp client with tenant, app info and token interceptors, which all three Retrofit proxies
 * share. Resource reads are post-processed: each resource gets a validity label, and listings drop
 * resources not marked to be shown. Report and QR validation calls turn the raw HTTP status into
 * the app's Response model, so non-success statuses arrive as values carrying error details rather
 * than as stream errors.
 */
package com.caltelix.mia.networking.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.CommandModel;
import com.caltelix.mia.model.ProblemReport;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.networking.HttpStatus;
import com.caltelix.mia.networking.OkHttpClientFactory;
import com.caltelix.mia.networking.api.CommandAPI;
import com.caltelix.mia.networking.api.ProblemReportsAPI;
import com.caltelix.mia.networking.api.ResourceAPI;
import com.caltelix.mia.networking.interceptors.AppInfoInterceptor;
import com.caltelix.mia.networking.interceptors.TenantInterceptor;
import com.caltelix.mia.networking.interceptors.TokenInterceptor;
import com.caltelix.mia.utils.ResourceTimefenceDecorator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Resource client.
 */

public class ResourceClient {
    public static final String TAG = ResourceClient.class.getSimpleName();

    private static ResourceClient INSTANCE = null;

    private String baseUrl;
    /**
     * The card supplies the resource server URL, the tenant and the authenticator. getInstance
     * compares it with equals to decide whether the client must be rebuilt.
     */
    private Card card;
    private boolean checkCertificate;

    private ResourceAPI resourceService;
    private CommandAPI commandService;
    private ProblemReportsAPI reportsService;

    private ResourceClient(Card card, boolean checkCertificate) {
        this.checkCertificate = checkCertificate;

        String resourceServer = card.getUrlScheme().getResourceServer();

        // A trailing slash is ensured because Retrofit requires one on base URLs. For example, a
        // server ending in /api becomes /api/.
        this.baseUrl = (resourceServer.endsWith("/")) ? resourceServer : resourceServer + "/";
        this.card = card;

        // serializeNulls writes null fields into request bodies as JSON null rather than leaving
        // those fields out.
        Gson gson = new GsonBuilder().serializeNulls().create();

        // Each request passes through the tenant, app info and token interceptors in that order.
        // Connect, read and write each time out after 30 seconds.
        OkHttpClient client = OkHttpClientFactory.getOkHttpClient(this.checkCertificate)
                .addInterceptor(TenantInterceptor.getInstance(this.card.getTenant()))
                .addInterceptor(AppInfoInterceptor.getInstance())
                .addInterceptor(new TokenInterceptor(this.card.getAuthenticator()))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit =  new Retrofit.Builder()
            .baseUrl(this.baseUrl)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(client)
            .build();

        // All three proxies share this client, so commands and reports get the same tenant, app
        // info and token handling as resource calls.
        this.resourceService = retrofit.create(ResourceAPI.class);
        this.commandService = retrofit.create(CommandAPI.class);
        this.reportsService = retrofit.create(ProblemReportsAPI.class);
    }

    public static ResourceClient getInstance(Card card, boolean checkCertificate) {
        if (INSTANCE == null || !INSTANCE.card.equals(card) || INSTANCE.checkCertificate != checkCertificate) {
            INSTANCE = new ResourceClient(card, checkCertificate);
        }
        return INSTANCE;
    }

    public Observable<CardMeta> getIDCard() {
        return resourceService.getIDCard()
                .subscribeOn(Schedulers.io());
    }

    /**
     * doOnNext sits after subscribeOn, so the label is set on the IO thread before the resource
     * reaches the subscriber.
     */
    public Observable<Resource> getResource(String id) {
        return resourceService.getResource(id)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<Resource>() {
                    @Override
                    public void call(Resource resource) {
                        ResourceTimefenceDecorator.setValidityLabel(resource);
                    }
                });
    }

    /**
     * Every resource in the list is labeled first, and then the list is flattened, filtered to the
     * resources whose isShouldBeShown is true, and collected again with toList. For three
     * resources of which one is hidden, the subscriber gets a list of two. An empty server list
     * yields an empty list, because toList still emits when there are no items.
     */
    public Observable<List<Resource>> listResources() {
        return resourceService.listResources()
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<List<Resource>>() {
                    @Override
                    public void call(List<Resource> resources) {
                        for (Resource resource : resources) {
                            ResourceTimefenceDecorator.setValidityLabel(resource);
                        }
                    }
                })
                .flatMap(new Func1<List<Resource>, Observable<Resource>>() {
                    @Override
                    public Observable<Resource> call(List<Resource> resources) {
                        return Observable.from(resources);
                    }
                })
                .filter(resource -> resource.isShouldBeShown())
                .toList();
    }

    @Deprecated
    public Observable<Response> openResource(String id) {
        return resourceService.openResource(id)
                .subscribeOn(Schedulers.io());
    }

    public Observable<Response> openResourceByQRCode(String resourceId, QRCodeBody qrCodeBody) {
        return resourceService.openByQRCode(resourceId, qrCodeBody)
                .subscribeOn(Schedulers.io());
    }

    @Deprecated
    public Observable<Response> closeResource(String id) {
        return resourceService.closeResource(id)
                .subscribeOn(Schedulers.io());
    }

    public Observable<Response> interact(String resourceId, Channel channel) {
        CommandModel cmd = channel.getCommand();
        // The provider decides the endpoint. A legacy command posts to resources/{id}/{value} with
        // no body; for example, value open posts to resources/R/open. Any other provider,
        // including a null one, is wrapped in CommandData and posted to the command endpoint.
        if ("legacy".equals(cmd.getProvider())) {
            return resourceService.interact(resourceId, cmd.getValue())
                .subscribeOn(Schedulers.io());
        }

        // The body carries both the provider and the command value, the value being set after
        // construction.
        CommandData p = new CommandData(channel.getCommand().getProvider());
        p.setValue(channel.getCommand().getValue());

        return commandService.executeAsync(resourceId, p)
            .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike the other methods, this returns an unexecuted Call with no scheduler. The caller must
     * execute or enqueue it, and execute blocks the calling thread.
     */
    public Call<Response> sendLog(String resourceId, CommandData commandData) {
        return commandService.executeSync(resourceId, commandData);
    }

    /**
     * The body-less reply is mapped into a Response that always carries the status code. Only the
     * bad request, unauthorized, forbidden, not found and internal error statuses add a message
     * here, so for any other status, including success, no message is set.
     */
    public Observable<Response> sendReport(ProblemReport report) {
        return reportsService.sendReport(report)
                    .subscribeOn(Schedulers.io())
                    .flatMap((Func1<retrofit2.Response<Void>, Observable<Response>>)
                            voidResponse -> {
                                Response newResponse = new Response();
                                newResponse.setResponseCode(voidResponse.code());

                                if (voidResponse.code() == HttpStatus.BAD_REQUEST.value()){
                                    newResponse.setErrorMessage("Validation of body fails");
                                } else if (voidResponse.code() == HttpStatus.UNAUTHORIZED.value()) {
                                    newResponse.setErrorMessage("Authorization fails");
                                } else if (voidResponse.code() == HttpStatus.FORBIDDEN.value()) {
                                    newResponse.setErrorMessage("User is deactivated");
                                } else if (voidResponse.code() == HttpStatus.NOT_FOUND.value()) {
                                    newResponse.setErrorMessage("User could not be found");
                                } else if (voidResponse.code() == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                                    newResponse.setErrorMessage("Internal server error");
                                }
                                return Observable.just(newResponse);
                            });
    }

    /**
     * The HTTP status is translated into a Response. Success sets only the code, unauthorized adds
     * a message, forbidden adds a detailed code, and bad request and not found add both. For
     * example, a not-found reply yields the not-found code, the message QR Not Found and detailed
     * code 1531.
     */
    public Observable<Response> validateQRCode(QRCodeBody.QRCode qrCode) {
        return resourceService.validateQr(qrCode.getResourceId(), qrCode.getQrId())
                .subscribeOn(Schedulers.io())
                .flatMap((Func1<retrofit2.Response<Void>, Observable<Response>>)
                        httpVoid -> {
                            Response response = new Response();
                            if (httpVoid.code() == HttpStatus.SUCCESSFUL.value()) {
                                response.setResponseCode(HttpStatus.SUCCESSFUL.value());
                            } else if (httpVoid.code() == HttpStatus.UNAUTHORIZED.value()) {
                                response.setErrorMessage("Unauthorized");
                                response.setResponseCode(HttpStatus.UNAUTHORIZED.value());
                            } else if (httpVoid.code() == HttpStatus.FORBIDDEN.value()) {
                                response.setDetailedErrorCode(String.valueOf(1533));
                                response.setResponseCode(HttpStatus.FORBIDDEN.value());
                            } else if (httpVoid.code() == HttpStatus.BAD_REQUEST.value()) {
                                response.setResponseCode(HttpStatus.BAD_REQUEST.value());
                                response.setErrorMessage("QR Deactivated");
                                response.setDetailedErrorCode(String.valueOf(1530));
                            } else if (httpVoid.code() == HttpStatus.NOT_FOUND.value()) {
                                response.setResponseCode(HttpStatus.NOT_FOUND.value());
                                response.setErrorMessage("QR Not Found");
                                response.setDetailedErrorCode(String.valueOf(1531));
                            } else{
                                response.setResponseCode(HttpStatus.INTERNAL_SERVER_ERROR.value());
                            }
                            return Observable.just(response);
                        });
    }
}
