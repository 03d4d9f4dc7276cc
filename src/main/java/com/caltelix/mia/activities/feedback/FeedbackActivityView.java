/*
 * Callbacks through which a feedback send reports its failure or success to the screen.
 */
package com.caltelix.mia.activities.feedback;

import com.caltelix.mia.exceptions.MIAException;

public interface FeedbackActivityView {

    void onFeedbackError(MIAException error);

    void onFeedbackSent();
}
