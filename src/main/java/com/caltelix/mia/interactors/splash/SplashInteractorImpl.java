/*
 * Reports which tenants the client is onboarded for, preferring the tenants of cards stored in the
 * database and falling back to the list that finishOnboarding keeps in secure preferences. The
 * card query runs on a new thread and its results come back on the main thread. The observer
 * disposes itself after the first emission, so later database changes are not reported.
 */
package com.caltelix.mia.interactors.splash;

import android.content.Context;
import android.database.Cursor;

import com.squareup.sqlbrite2.SqlBrite;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.URLScheme;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/********************************************
 * @description: Splash interactor implementation
 */
public class SplashInteractorImpl implements SplashInteractor {
    /********************************************
     * @description: Check for which tenants the client is onboarded, from the stored cards or else from the secure preferences
     */
    @Override
    public void isOnboarded(String user, Context context, CheckFinishedListener checkFinishedListener) {
        DataBaseManager.getInstance().getQueryObservableForAllCards()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new DisposableObserver<SqlBrite.Query>() {

                    // Tenants are collected as a comma-led list, so cards for tenants a and b give
                    // ",a,b", the same shape as the stored preference value.
                    private StringBuilder tenants = new StringBuilder();

                    @Override
                    public void onNext(SqlBrite.Query query) {
                        Cursor data = query.run();
                        List<Card> cards = DataBaseManager.getInstance().parseCardsFromCursor(data);
                        if (data != null) {
                            data.close();
                        }
                        if (cards != null) {
                            for (Card card : cards) {
                                URLScheme scheme = card.getUrlScheme();
                                if (scheme != null)
                                    tenants.append(",").append(scheme.getTenantId());
                            }
                        }
                        // When no card has a scheme, the key used is user + ":isOnboarded" with a
                        // null default, so the listener may receive null.
                        if (tenants.toString().isEmpty()) {
                            tenants = null;
                            String tenantsOfOnBoardedApps = SecurePreferences.getStringValue(user + ":isOnboarded", null);
                            checkFinishedListener.onUserOnboarded(tenantsOfOnBoardedApps);
                        } else {
                            checkFinishedListener.onUserOnboarded(tenants.toString());
                        }
                        // Disposing after the first result makes this a one-shot check.
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reach the listener only as the throwable's string.
                        checkFinishedListener.onError(e.toString());
                    }

                    @Override
                    public void onComplete() {
                    }

                });
    }
}
