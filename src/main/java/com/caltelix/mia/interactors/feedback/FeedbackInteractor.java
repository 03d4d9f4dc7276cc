/*
 * Declares one asynchronous call that sends a feedback text for a device and tenant and emits the
 * server Response.
 */
package com.caltelix.mia.interactors.feedback;

import com.caltelix.mia.model.Response;

import rx.Observable;

public interface FeedbackInteractor {

    Observable<Response> sendFeedback(String deviceId, String tenantId, String desc);
}
