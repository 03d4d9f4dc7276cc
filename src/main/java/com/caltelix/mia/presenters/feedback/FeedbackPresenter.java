package com.caltelix.mia.presenters.feedback;

public interface FeedbackPresenter {
    /**
     * Submits feedback text for the tenant, with credentials loaded for the device id.
     */
    void sendFeedback(String deviceId, String tenantId, String message);
}
