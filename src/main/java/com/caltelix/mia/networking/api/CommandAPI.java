/*
 * Declares the Retrofit endpoints that post commands to a resource, either with a command body or
 * with the command name as a path segment.
 */
package com.caltelix.mia.networking.api;

import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.Response;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface CommandAPI {
    /**
     * Returns an unexecuted Call, so the caller decides whether to run it synchronously or enqueue
     * it.
     */
    @POST("resources/{resourceId}/command")
    Call<Response> executeSync(@Path("resourceId") String resourceId, @Body CommandData commandData);

    @POST("resources/{resourceId}/command")
    Observable<Response> executeAsync(@Path("resourceId") String resourceId, @Body CommandData commandData);

    @POST("resources/{resourceId}/command/{command}")
    Observable<Response> execute(@Path("resourceId") String resourceId, @Path("command") String command);
}
