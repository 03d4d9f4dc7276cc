package com.caltelix.mia.networking.api;

import com.caltelix.mia.model.ProblemReport;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

/**
 * Retrofit API interface.
 */
public interface ProblemReportsAPI {

    /**
     * Send Problem Report
     *
     * @param report A ProblemReport object with the user information,
     *               the message
     *               and the resource identificator
     *
     * @return the raw HTTP response without body
     */
    @POST("problemreports")
    Observable<Response<Void>> sendReport(@Body ProblemReport report);
}
