/*
 * Runs onboarding as a chain of steps. requestPin fetches a PIN response and shows it.
 * sendClientCredentials sends that response with the user's PIN, and success there triggers
 * finishOnboarding, which ends by navigating to the cards screen. lastSuccessfulStep moves from
 * INITIAL through CHALLENGE_AND_PIN and SEND_CLIENT_CREDENTIALS to SUCCESSFUL. Each success or
 * failure callback logs it to the problem report while a view is attached. Once onDestroy nulls
 * the view, callbacks neither update the screen, advance the step nor log.
 */
package com.caltelix.mia.presenters.onboarding;

import android.util.Log;

import com.caltelix.mia.activities.welcome.WelcomeView;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.exceptions.OnboardingMIAException;
import com.caltelix.mia.interactors.onboarding.IOnboarding;
import com.caltelix.mia.interactors.onboarding.OnboardingImpl;
import com.caltelix.mia.interactors.splash.SplashInteractor;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.LogEventType;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.OnboardingStep;
import com.caltelix.mia.model.PinResponse;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.utils.CrashUtil;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class OnboardingPresenterImpl implements OnboardingPresenter, IOnboarding.PinRequestFinishedListener,
        IOnboarding.ClientCredentialsSentListener, IOnboarding.OnboardingFinishedListener {

    private final static String TAG = OnboardingPresenterImpl.class.getSimpleName();

    private WelcomeView view;
    private IOnboarding interactor;
    /**
     * Failure callbacks leave this unchanged, so their log line records where onboarding stopped,
     * for example CHALLENGE_AND_PIN when credential sending fails.
     */
    private OnboardingStep lastSuccessfulStep;
    private String tenantID;

    public OnboardingPresenterImpl(WelcomeView view, URLScheme urLScheme, boolean validateCertificate) {
        this.view = view;
        interactor = new OnboardingImpl(urLScheme, validateCertificate);
        // Read once from the URL scheme and used only in the problem-report messages.
        this.tenantID = urLScheme.getTenantId();
        lastSuccessfulStep = OnboardingStep.INITIAL;
    }

    @Override
    public void checkIfUserOnboarded(String userId, SplashInteractor.CheckFinishedListener listener) {
        // The result goes straight to the caller's listener, not through this presenter.
        interactor.isOnboarded(userId, view.getContext(), listener);
    }

    @Override
    public void onDestroy() {
        view = null;
    }

    @Override
    public void requestPin() {
        interactor.requestPin()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PinResponse>() {
                    @Override
                    public void onNext(PinResponse pinResponse) {
                        Log.d(TAG, "onNext pinResponse");

                        OnboardingPresenterImpl.this.onPinReceived(pinResponse.getChallenge(),
                                pinResponse.getPin(), pinResponse.getHashedOnboardingId());
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError pinResponse", e);

                        // The Throwable is turned into an MIAException so it can take the same
                        // failure path as the listener-based steps.
                        OnboardingPresenterImpl.this.onPinRequestFailure(CrashUtil.parseThrowable(e));
                    }

                    @Override
                    public void onCompleted() {
                        Log.d(TAG, "onCompleted pinResponse");
                    }
                });
    }

    /**
     * Log feedback/information about succeeded onboarding step.
     */
    private void logOnboardingFeedback() {
        // Only the final step counts as success: a log written after CHALLENGE_AND_PIN reads
        // "Success: false | LastSuccessfulOnboardingStep: CHALLENGE_AND_PIN".
        boolean success = lastSuccessfulStep == OnboardingStep.SUCCESSFUL;

        ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.ONBOARDING.getValue() + " | "
                + "TenantID: " + tenantID + " | " + "Success: " + success + " | "
                + "LastSuccessfulOnboardingStep: " + lastSuccessfulStep.toString()));
    }

    @Override
    public void onPinReceived(String challenge, String pin, String hashedOnboardingId) {
        if (view != null) {
            // The step advances only while a view exists, so a late callback after onDestroy
            // leaves both the step and the log untouched.
            lastSuccessfulStep = OnboardingStep.CHALLENGE_AND_PIN;

            logOnboardingFeedback();
            view.showPinFragment(challenge, pin, hashedOnboardingId);
        }
    }

    @Override
    public void onPinRequestFailure(MIAException exception) {
        if (view != null) {

            logOnboardingFeedback();
            view.showError(exception);
        }
    }

    @Override
    public void sendClientCredentials(PinResponse pinResponse, String enteredPin) {
        // A null PIN response does nothing: no progress dialog and no request.
        if (pinResponse != null) {

            view.showProgressDialog(view.getAppContext().getString(R.string.status_send_client_credentials));
            try {
                // The outcome arrives through onClientCredentialsSent or onClientCredentialsError
                // on this presenter.
                interactor.sendClientCredentials(pinResponse, enteredPin, this);
            } catch (OnboardingMIAException error) {
                CrashUtil.logException(error);
                // A synchronous failure is routed through the same handler as an asynchronous one,
                // so the progress dialog shown above is hidden again.
                onClientCredentialsError(error);
            }
        }
    }

    @Override
    public void onClientCredentialsSent(String clientId, String clientSecret) {
        if (view != null) {
            lastSuccessfulStep =OnboardingStep.SEND_CLIENT_CREDENTIALS;

            logOnboardingFeedback();
            try {
                // The final request is chained from the credentials step, and its result comes
                // back through onOnboardingSuccess or onOnboardingFailure.
                interactor.finishOnboarding(clientId, clientSecret, this);
            } catch (MIAException e) {
                CrashUtil.logException(e);
                // The progress dialog from sendClientCredentials is still visible here;
                // onOnboardingFailure hides it.
                onOnboardingFailure(e);
            }
        }
    }

    @Override
    public void onClientCredentialsError(MIAException exception) {
        if (view != null) {
            view.hideProgressDialog();

            logOnboardingFeedback();
            view.showError(exception);
        }
    }

    @Override
    public void onOnboardingSuccess() {
        if (view != null) {
            lastSuccessfulStep = OnboardingStep.SUCCESSFUL;

            logOnboardingFeedback();
            view.hideProgressDialog();
            view.navigateToCardsActivity();
        }
    }

    @Override
    public void onOnboardingFailure(MIAException e) {
        if (view != null) {
            view.hideProgressDialog();

            logOnboardingFeedback();
            view.showError(e);
        }
    }

}
