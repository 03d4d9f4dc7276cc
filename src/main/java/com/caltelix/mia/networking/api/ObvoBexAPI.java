package com.caltelix.mia.networking.api;

import com.caltelix.mia.model.MibUserTA;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit API interface
 */
public interface ObvoBexAPI {

    /**
     * This call inits an user given an IDToken (string tag to identify the user) and scannedBle (string to identify
     * the parking device)
     *
     * @param user contains two strings idToken (user ID tag) and scannedBle (string to identify the device found while scanning)
     *
     * @return Response with a message.
     */
    @POST("v2/apps/initialize")
    Observable<Response<String>> initializeUser(@Body MibUserTA user);
}
