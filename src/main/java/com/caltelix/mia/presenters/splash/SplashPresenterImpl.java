/*
 * Asks a SplashInteractorImpl whether a user is onboarded, registering itself as its listener, and
 * reports the answer to the splash view. onPresenterDestroyed drops the view, so results arriving
 * later are discarded.
 */
package com.caltelix.mia.presenters.splash;

import com.caltelix.mia.activities.splash.SplashActivityView;
import com.caltelix.mia.interactors.splash.SplashInteractor;
import com.caltelix.mia.interactors.splash.SplashInteractorImpl;

public class SplashPresenterImpl implements SplashPresenter, SplashInteractor.CheckFinishedListener {

    private SplashActivityView view;
    private SplashInteractor interactor;

    public SplashPresenterImpl(SplashActivityView view) {
        this.view = view;
        interactor = new SplashInteractorImpl();
    }

    @Override
    public void onPresenterDestroyed() {
        view = null;
    }

    @Override
    public void isOnboarded(String userId) {
        // With no view there is no context to pass, so the check is skipped entirely and no
        // callback follows.
        if(view != null) {
            interactor.isOnboarded(userId, view.getContext(), this);
        }
    }

    @Override
    public void onUserOnboarded(String userId) {
        if(view != null){
            view.authenticateAndNavigate(userId);
        }
    }

    @Override
    public void onError(String error) {
        if(view != null){
            view.showError(error);
        }
    }
}
