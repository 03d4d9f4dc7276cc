/*
 * Sends user feedback through FeedbackInteractor and reports the outcome to a FeedbackActivityView
 * on the Android main thread. sendFeedback subscribes to the interactor's observable. A response
 * with status 204 No Content counts as success, and any other response is turned into an
 * MIAException and handled by the same error path as a failed call.
 */
package com.caltelix.mia.presenters.feedback;

import com.caltelix.mia.activities.feedback.FeedbackActivityView;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.interactors.feedback.FeedbackInteractor;
import com.caltelix.mia.interactors.feedback.FeedbackInteractorImpl;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.networking.HttpStatus;
import com.caltelix.mia.utils.CrashUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class FeedbackPresenterImpl implements FeedbackPresenter {

    private FeedbackActivityView mView;
    private FeedbackInteractor mInteractor;

    public FeedbackPresenterImpl(FeedbackActivityView view) {
        mView = view;
        mInteractor = new FeedbackInteractorImpl();
    }

    @Override
    public void sendFeedback(String deviceId, String tenantId, String message) {

        mInteractor.sendFeedback(deviceId, tenantId, message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MIAException exception = CrashUtil.parseThrowable(e);
                        if (mView != null) {
                            mView.onFeedbackError(exception);
                        }
                    }

                    @Override
                    public void onNext(Response response) {
                        // A null response produces no callback at all, neither success nor error.
                        if (response != null) {
                            if (response.getResponseCode() == HttpStatus.NO_CONTENT.value()) {
                                if (mView != null) {
                                    mView.onFeedbackSent();
                                }
                            } else {
                                // Responses other than 204 reuse onError, so the view gets a
                                // single kind of error callback. The detailed error code string is
                                // parsed as an integer here, so a missing or non-numeric value
                                // throws inside onNext.
                                onError(new MIAException(response.getResponseCode(), Integer.valueOf(response.getDetailedErrorCode()), response.getErrorMessage()));
                            }
                        }
                    }
                });
    }
}
