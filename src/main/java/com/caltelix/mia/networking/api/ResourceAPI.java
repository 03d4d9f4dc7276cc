package com.caltelix.mia.networking.api;

import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.Response;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

/**
 * Retrofit API interface
 */
public interface ResourceAPI {

    /**
     * Get ID Card.
     *
     * @return ID card.
     */
    @GET("idcard")
    Observable<CardMeta> getIDCard();

    /**
     * Get Resource
     *
     * @param resourceId resource ID.
     *
     * @return certain resource.
     */
    @GET("resources/{resourceId}")
    Observable<Resource> getResource(@Path("resourceId") String resourceId);

    /**
     * List Resources
     *
     * @return List of Resources the opened or openable by the users
     */
    @GET("resources")
    Observable<List<Resource>> listResources();

    /**
     * Open Resource
     *
     * @param resourceId resource ID.
     *
     * @return the server response.
     */
    @Deprecated
    @POST("resources/{resourceId}/open")
    Observable<Response> openResource(@Path("resourceId") String resourceId);

    /**
     * Send openResource Request
     *
     * @return Observabe(Response) object with the result.
     */

    @Deprecated
    @POST("resources/{resourceId}/openByQRCode")
    Observable<Response> openByQRCode(@Path("resourceId") String resourceId, @Body QRCodeBody qrCodeBody);

    /**
     * Close Resource
     *
     * @param resourceId resource ID.
     *
     * @return the server response.
     */
    @Deprecated
    @POST("resources/{resourceId}/close")
    Observable<Response> closeResource(@Path("resourceId") String resourceId);

    /**
     * Interact with generic commands
     *
     * @param resourceId resource ID.
     * @param physicalIO the command path segment.
     *
     * @return the server response.
     */
    @Deprecated
    @POST("resources/{resourceId}/{physicalIO}")
    Observable<Response> interact(@Path("resourceId") String resourceId, @Path("physicalIO") String physicalIO);

    /**
     * Validate QR.
     *
     * @param resourceId resource ID.
     * @param qrId       QR ID.
     *
     * @return Validation.
     */
    @GET("resources/{resourceId}/qrcode/{qrId}")
    Observable<retrofit2.Response<Void>> validateQr(@Path("resourceId") String resourceId, @Path("qrId") String qrId);
}
