package com.caltelix.mia.presenters.feedback;

public interface FeedbackPresenter {
    /**
     * Submits feedback with a topic, reply email and message text.
     */
    void sendFeedback(String topic, String email, String message);
}
