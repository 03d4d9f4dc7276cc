/*
 * Coordinates the main screen: it turns view requests (load cards, load keys, open, close, toggle
 * or interact with a resource, open or validate a QR code) into calls on a MainInteractorImpl and
 * sends the results back to the MainActivityView. Most requests show a progress dialog, subscribe
 * to an interactor Observable observed on the Android main thread, and add the Subscription to a
 * shared list that onDestroy cancels. The presenter is also the interactor's listener, so database
 * loads, location updates and errors come back through the callback methods near the end, and
 * those callbacks drive the view. Database loads first show cached cards or keys and then always
 * trigger a network refresh. Every callback checks the view field, which onDestroy sets to null,
 * so late results after destruction leave the screen alone.
 */
package com.caltelix.mia.presenters.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caltelix.mia.activities.main.MainActivityView;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.exceptions.QRCodeMIAException;
import com.caltelix.mia.interactors.main.MainInteractor;
import com.caltelix.mia.interactors.main.MainInteractorImpl;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.networking.HttpStatus;
import com.caltelix.mia.rxlocation.RxLocation;
import com.caltelix.mia.rxlocation.exception.RxLocationException;
import com.caltelix.mia.utils.CrashUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements Presenter interface and gets data from interactor, then sends back to view
 */
public class MainPresenterImpl implements
        MainPresenter,
        MainInteractor.CardFetchedListener,
        MainInteractor.KeyFetchedListener,
        MainInteractor.ResourcesOpenedListener,
        MainInteractor.ResourceClosedListener,
        MainInteractor.ResourceOpenedByQRListener,
        MainInteractor.DataBaseManipulationsListener,
        MainInteractor.LocationUpdatesListener,
        MainInteractor.QRValidationListener {

    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "MainPresenterImpl";

    // Member variables to save activity (view) and interactor reference
    private MainActivityView view;
    /**
     * Created in the constructor and never replaced; the presenter passes itself into many
     * interactor calls as the listener.
     */
    private MainInteractor interactor;

    /**
     * Synchronized because refreshCard and refreshResourcesList add subscriptions from freshly
     * started threads while unsubscribeAll may iterate on another thread. Entries are never
     * removed, so the list grows with each request until the screen is destroyed.
     */
    private List<Subscription> subscriptions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Holds whether the latest open went through QR; openResource copies its argument here and
     * openResourceByQR sets it to true.
     */
    private boolean useQr;

    /**
     * Only stores the view and builds the interactor from the tenant, the tenant-in-init flag and
     * the RxLocation source; no loading starts until one of the fetch methods is called.
     */
    public MainPresenterImpl(MainActivityView mainActivityView, String mainTenant, boolean isTenantInInit, RxLocation rxLocation) {
        view = mainActivityView;
        interactor = new MainInteractorImpl(mainTenant, isTenantInInit, rxLocation);
    }


    /**
     * Method is called when the activity gets destroyed
     */
    @Override
    public void onDestroy() {
        // Clearing the view first turns every pending Observer callback and listener callback into
        // a no-op, because each one checks view before touching the UI.
        view = null;
        interactor.stopObservingLocation();
        // Cancels all tracked requests so their Observables stop delivering results to this
        // presenter.
        unsubscribeAll();
    }

    private void unsubscribeAll() {
        try {
            interactor.stopObservingLocation();
            // A synchronizedList must be locked by hand while it is iterated; without this block,
            // a concurrent add from a worker thread could break the loop with a
            // ConcurrentModificationException.
            synchronized (subscriptions) {
            for (Subscription s : subscriptions) {
                // Finished or already cancelled subscriptions are skipped.
                if (s.isUnsubscribed()) {
                    continue;
                }
                s.unsubscribe();
            }
            }

        } catch (Exception e) {
            // Any failure during teardown is only printed and not rethrown, so onDestroy still
            // returns normally.
            e.printStackTrace();
        }
    }

    /**
     * Calls interactor to fetch all cards for current user
     *
     * @param scheme Scheme of URL. Ex. http://
     * @param id     Client id
     */
    @Override
    public void refreshCard(final URLScheme scheme, final String id) {
        // fetchCard runs on a new plain thread; its results still reach the UI on the main thread
        // because fetchCard applies observeOn(mainThread).
        new Thread() {
            @Override
            public void run() {
                fetchCard(scheme, id);

            }
        }.start();


    }

    /**
     * Gathers the cards that the interactor emits one by one into a local list and hands the whole
     * list to the adapter only on completion, so partial results never show. On error, the cards
     * gathered so far are dropped, and onFailure hides the dialog and shows an alert.
     */
    private void fetchCard(URLScheme scheme, String id) {
        if (view != null) {
            // A new list for each call keeps two overlapping refreshes from mixing their cards.
            final List<Card> cards = new ArrayList<>();

            // Update UI
            view.showProgressDialog(view.getContext().getString(R.string.status_updating));

            // Send the request to interactor to fetch cards
            subscriptions.add(interactor.fetchCard(id, this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Card>() {
                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "fetchCard onCompleted");
                            if (view != null) {
                                view.hideProgressDialog();
                                // For example, if the interactor emits three cards and then
                                // completes, the adapter receives one list of three in emission
                                // order, and the progress dialog closes at the same time.
                                view.updateCardsAdapter(cards);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Fetch Card error ", e);
                            // parseThrowable turns the raw Throwable into the MIAException that
                            // the alert dialog shows.
                            onFailure(CrashUtil.parseThrowable(e));
                        }

                        @Override
                        public void onNext(Card card) {
                            if (card != null) {
                                Log.i(TAG, card.getTenant() + " was fetched and will be displayed");
                            }

                            // A null card is still added to the list; only the log line above is
                            // skipped for it.
                            cards.add(card);
                        }
                    }));


        }
    }

    /**
     * Calls interactor to fetch all keys for current card
     *
     * @param tenantId   Tenant id from which to send the request to get keys
     * @param rxLocation RxLocation object to allow calling location updates over RxJava
     */
    private void fetchResources(String tenantId, RxLocation rxLocation) {
        // Each emitted list of resources goes through onKeyFetched, the same callback the
        // interactor uses, so network results and listener results update the view the same way.
        if (view != null) {
            // Update UI
            view.showProgressDialog(view.getContext().getString(R.string.status_updating));

            // Call interactor method to fetch resources
            subscriptions.add(interactor.fetchResources(tenantId, this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<Resource>>() {
                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "fetchResources onCompleted");
                            if (view != null) {
                                view.hideProgressDialog();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Fetch Keys error ", e);
                            onFailure(CrashUtil.parseThrowable(e));
                        }

                        @Override
                        public void onNext(List<Resource> resources) {
                            // onKeyFetched replaces the view's keys and hides the dialog, so the
                            // dialog closes at the first emission and onCompleted hides it again.
                            onKeyFetched(resources);
                        }
                    }));
        }
    }

    @Override
    public void refreshResourcesList(final String tenantId, final RxLocation rxLocation) {
        // Same pattern as refreshCard: a new thread calls fetchResources, and the main-thread
        // observeOn inside it delivers the results.
        new Thread() {
            @Override
            public void run() {
                fetchResources(tenantId, rxLocation);
            }
        }.start();
    }

    @Override
    public void refreshResource(final String tenantId, String resourceId) {
        // Refetches one resource and passes it to view.refreshResource. Unlike the other
        // operations, an error here is only logged and closes the dialog, with no alert shown.
        subscriptions.add(fetchResource(tenantId, resourceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Resource>() {
                    @Override
                    public void onCompleted() {
                        if (view != null) {
                            view.hideProgressDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The failure is logged and printed only; the user sees the dialog close
                        // with no message.
                        Log.d(TAG, "fetch resource with error");
                        e.printStackTrace();

                        if (view != null) {
                            view.hideProgressDialog();
                        }
                    }

                    @Override
                    public void onNext(Resource resource) {
                        if (view != null) {
                            view.refreshResource(resource);
                        }
                    }
                }));
    }

    /**
     * Method fetches a single resource
     *
     * @param tenantId   Tenant id from which to send the request
     * @param resourceId Id of fetched resource
     * @return Observable to track call
     */
    private Observable<Resource> fetchResource(String tenantId, String resourceId) {
        // Shows the progress dialog as a side effect and returns the interactor Observable,
        // already observed on the main thread. Callers subscribe and remain responsible for hiding
        // the dialog.
        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_updating));
            return interactor.fetchResource(tenantId, resourceId)
                    .observeOn(AndroidSchedulers.mainThread());
        }
        // With no view, an empty Observable completes at once with no items, so a subscriber gets
        // onCompleted only, and nothing reaches the UI.
        return Observable.empty();
    }

    /**
     * Will open resource
     *
     * @param tenantId   Tenant id from which we will do the request
     * @param resourceId Id of resource we want open
     * @param useQr      Whether the resource is opened by QR code
     */
    @Override
    public void openResource(String tenantId, String resourceId, boolean useQr) {
        // Kept in a field because the result callbacks run later, on the main thread.
        this.useQr = useQr;

        // QR opens show a progress dialog without text, while list opens show it with the
        // card-loading text. Both success and failure hide it.
        if (view != null) {
            // The two branches use different dialog calls. onResourceOpened and
            // onResourceNotOpened close it with toggleProgressDialog(false) in both cases.
            if (useQr) {
                view.showProgressDialog(null);
            } else {
                view.toggleProgressDialog(true);
            }
            subscriptions.add(interactor.openResource(tenantId, resourceId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response>() {
                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "openResource: onComplete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "openResource: onError", e);
                            onResourceNotOpened(CrashUtil.parseThrowable(e));
                        }

                        @Override
                        public void onNext(Response response) {
                            Log.i(TAG, "openResource: onNext");
                            // A Response reports an error through two string fields. A null
                            // Response counts as success.
                            if (response != null) {

                                String errorMsg = response.getErrorMessage();
                                String errorCode = response.getDetailedErrorCode();
                                String error = String.format("ErrCode: %s Msg: %s", errorCode, errorMsg);

                                Log.i(TAG, error);

                                // Both the detailed code and the message must be non-empty to
                                // count as an error. For example, code "" with message "busy"
                                // falls through to onResourceOpened. When both are set, the code
                                // must be a numeric string for Integer.parseInt.
                                if (!errorCode.isEmpty() && !errorMsg.isEmpty()) {
                                    // Need to create an exception here
                                    MIAException exception = MIAException.getCorrespondingException(-1, Integer.parseInt(response.getDetailedErrorCode()), response.getErrorMessage());

                                    onResourceNotOpened(exception);
                                    return;
                                }
                            }

                            // We managed to open the resource
                            onResourceOpened();


                        }
                    })
            );
        }

    }

    /**
     * Will get the current Channel object and make the interaction call in the interactor layer
     *
     * @param tenantId    Tenant ID from which the resource comes
     * @param resourceId  Id of the resource we want to interact with
     * @param channelToUse Channel object currently holding the data needed
     */
    @Override
    public void interactWithResource(final String tenantId, final String resourceId, final Channel channelToUse) {
        // Shows the progress dialog with the card-fetch status text while the interaction runs.
        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_fetch_cards));
            subscriptions.add(interactor.interact(tenantId, resourceId, channelToUse)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response>() {
                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "Finished interacting with resource " + resourceId);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "Could not interact with resource " + resourceId, e);
                            onFailure(CrashUtil.parseThrowable(e));
                        }

                        @Override
                        public void onNext(Response response) {
                            if (response != null) {
                                String errorMsg = response.getErrorMessage();
                                String errorCode = response.getDetailedErrorCode();
                                String error = String.format("ErrCode: %s Msg: %s", errorCode, errorMsg);

                                Log.i(TAG, error);

                                if (!errorCode.isEmpty() && !errorMsg.isEmpty()) {
                                    // Need to create an exception here
                                    MIAException exception = MIAException.getCorrespondingException(-1, Integer.parseInt(response.getDetailedErrorCode()), response.getErrorMessage());

                                    // Unlike openResource, this path shows the alert and hides the
                                    // dialog directly instead of going through a listener
                                    // callback.
                                    view.showAlertDialog(exception);
                                    view.hideProgressDialog();
                                    return;
                                }
                            }

                            // Success means a null Response, or one whose error code or message is
                            // empty; the view shows the feedback icon.
                            view.showFeedbackIcon(true);
                            view.hideProgressDialog();

                            // Physical IO channels need no refresh of the resource
                            if (channelToUse.getPhysicalIO() != null) {

                                // Do nothing
                            } else {
                                refreshResource(tenantId, resourceId);
                            }
                        }
                    }));
        }
    }

    /**
     * Creates the subscription for the Observable of closeResource using an interactor instance
     *
     * @param tenantId   Tenant id from which we will do the request
     * @param resourceId Id of resource we want to close
     */
    @Override
    public void closeResource(String tenantId, String resourceId) {
        // The dialog uses the closing-resource text; onResourceClosed or onResourceNotClosed
        // closes it.
        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_closing_resource));
            subscriptions.add(interactor.closeResource(tenantId, resourceId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response>() {
                        @Override
                        public void onCompleted() {
                            Log.d(TAG, "closeResource: onComplete");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "closeResource: onError", e);
                            onResourceNotClosed(CrashUtil.parseThrowable(e));
                        }

                        @Override
                        public void onNext(Response response) {
                            Log.d(TAG, "closeResource: onNext");
                            if (response != null) {

                                String errorMsg = response.getErrorMessage();
                                String errorCode = response.getDetailedErrorCode();
                                String error = String.format("ErrCode: %s Msg: %s", response.getDetailedErrorCode(), errorMsg);

                                Log.e(TAG, error);

                                // Same error rule as openResource: an error needs both a non-empty
                                // message and a non-empty numeric code, otherwise the close counts
                                // as successful.
                                if (!errorMsg.isEmpty() && !errorCode.isEmpty()) {
                                    // Need to create an exception here
                                    MIAException exception = MIAException.getCorrespondingException(-1, Integer.parseInt(errorCode), errorMsg);

                                    // onResourceNotClosed hides the dialog and then shows the
                                    // alert through onFailure.
                                    onResourceNotClosed(exception);
                                    return;
                                }
                            }

                            onResourceClosed();
                        }
                    })
            );
        }
    }

    /**
     * Will send the request to open the resource with the given ID
     *
     * @param body     QR JSON string body
     * @param tenantId Tenant id from which to open the QR code resource
     */
    @Override
    public void openResourceByQR(final String body, String tenantId) {

        // Set before the view check, so the flag changes even when no request is sent.
        useQr = true;

        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_fetch_cards));
            subscriptions.add(interactor.openResourceByQR(tenantId, body)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response>() {
                        @Override
                        public void onCompleted() {
                            Log.i(TAG, "QRCode onCompleted");
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "QRCode onError", e);

                            // Level 0 of the parsed exception holds the status code that decides
                            // between the confirmation dialog and a plain failure.
                            final MIAException exception = CrashUtil.parseThrowable(e);

                            int statusCode = exception.getErrorCodeLevel0();

                            // When the server asks for a precondition, the original QR JSON body
                            // is parsed again to pull out the resource id, and the view asks the
                            // user to confirm. Every other status goes to onFailure.
                            if (HttpStatus.PRECONDITION_REQUIRED.value() == statusCode) {
                                final Gson gson = new GsonBuilder().create();

                                // body is the same string passed to openResourceByQR, kept as a
                                // final variable so this callback can read it.
                                QRCodeBody.QRCode qrCode = gson.fromJson(body, QRCodeBody.QRCode.class);
                                onConfirmationNeeded(exception, qrCode.getResourceId());
                            } else {
                                onFailure(exception);
                            }
                        }

                        @Override
                        public void onNext(Response response) {
                            Log.i(TAG, "QRCode onNext");
                            // In this path, success is signalled by a null Response, and any
                            // non-null Response is treated as a failure built from its detailed
                            // code and message.
                            if (response == null) {
                                onQRResourceOpened();
                            } else {
                                Log.i(TAG, "QRCode onNext Response: " + response.getDetailedErrorCode() + ", " + response.getErrorMessage());
                                MIAException exception = MIAException.getCorrespondingException(-1, Integer.parseInt(response.getDetailedErrorCode()), response.getErrorMessage());
                                onResourceNotOpened(exception);
                            }
                        }
                    }));
        }
    }


    /**
     * Interacts directly with interactor layer in order to
     * get the cards from the local database
     *
     * @param scheme     Scheme of URL. Ex. http://
     * @param clientId   Clients ID
     */
    @Override
    public void fetchCardsFromDb(final URLScheme scheme, final String clientId) {
        // Only the request is started here. The interactor answers through onAllCardsFetchedFromDb
        // or onFetchingCardsFromDbError, and both continue with a network refresh.
        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_updating));
            interactor.getAllCardsFromTheDb(scheme, clientId, this);
            // Location updates start alongside the card load and come back through
            // onLocationUpdate and onLocationError.
            interactor.startObservingLocation(this);
        }
    }

    /**
     * Will see if there are any present resources in the local DB, if there are, we will query them, if not will
     * call the fetch from the backend
     *
     * @param clientId   Clients ID
     */
    @Override
    public void fetchKeysForCurrentCardFromDb(String resourceServer, final String tenantId, String clientId, final RxLocation rxLocation) {

        // Update UI
        if (view != null) {
            // The dialog appears only if the view exists, but the database query below runs either
            // way.
            view.showProgressDialog(view.getContext().getString(R.string.status_updating));
        }
        // The result comes back through onAllKeysFetchedFromDb or onFetchingKeysFromDbError, and
        // both then call refreshResourcesList.
        interactor.getAllKeysForCardFromTheDb(resourceServer, tenantId, clientId, this);

    }

    /**
     * Chooses open or close by device type. A null or NO_STATE type opens directly. STATE_SENSOR
     * first fetches the current state, then opens if it is CLOSED and closes otherwise.
     * STATE_NO_SENSOR lets the user pick in a two-button dialog.
     */
    @Override
    public void toggleResource(final String tenantId, final Resource resource) {
        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_fetch_cards));

            Resource.DeviceType deviceType = resource.getDeviceType();
            Log.d(TAG, "DeviceType for resource " + resource.getName() + " is " + deviceType);
            // A resource without a device type is handled like NO_STATE.
            if (deviceType == null) {
                Log.d(TAG, "will call openResource()");
                openResource(tenantId, resource.getId(), false);
                return;
            }
            switch (deviceType) {
                case STATE_SENSOR:
                    // fetchResource already observes on the main thread, so these callbacks can
                    // call openResource or closeResource directly.
                    subscriptions.add(
                            fetchResource(tenantId, resource.getId())
                                    .subscribe(new Observer<Resource>() {
                                        @Override
                                        public void onCompleted() {
                                            Log.d(TAG, "fetchResource from Presenter completed");
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Log.e(TAG, "Error while fetching single resource to check its state", e);
                                            onFailure(CrashUtil.parseThrowable(e));
                                        }

                                        @Override
                                        public void onNext(Resource fetchedResource) {
                                            if (fetchedResource == null) {
                                                // A null fetched resource is reported as not opened,
                                                // with -1 codes and an empty description.
                                                onResourceNotOpened(new MIAException(-1, -1, ""));
                                                return;
                                            }
                                            // Only a non-null CLOSED state leads to open; any
                                            // other state, including null, leads to close.
                                            if (fetchedResource.getState() != null && fetchedResource.getState().equals(Resource.DeviceState.CLOSED)) {
                                                Log.d(TAG, "will call openResource()");
                                                openResource(tenantId, fetchedResource.getId(), false);
                                            } else {
                                                Log.d(TAG, "will call closeResource()");
                                                closeResource(tenantId, fetchedResource.getId());
                                            }
                                        }
                                    }));
                    break;

                case NO_STATE:
                    Log.d(TAG, "will call openResource()");
                    openResource(tenantId, resource.getId(), false);
                    break;

                case STATE_NO_SENSOR:
                    // No request is running yet, so the dialog shown above is closed before the
                    // choice is offered.
                    view.hideProgressDialog();
                    // Both button labels are formatted with the resource type, and each button
                    // calls the matching open or close method.
                    view.showTwoOptionsDialog(R.string.title_open_or_close, -1,
                            view.getContext().getString(R.string.action_open, resource.getType().toString()),
                            view.getContext().getString(R.string.action_close, resource.getType().toString()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "will call openResource()");
                                    openResource(tenantId, resource.getId(), false);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "will call closeResource()");
                                    closeResource(tenantId, resource.getId());
                                }
                            }
                    );
                    break;
            }
        }
    }

    @Override
    public void validateQrCode(String tenantId, String qrJsonBody) {
        if (view != null) {
            view.showProgressDialog(view.getContext().getString(R.string.status_validating_qr));
        }

        final Gson gson = new GsonBuilder().create();
        // The QR JSON is parsed once here, and the same object is handed to
        // onQRValidationSucceeded on success.
        final QRCodeBody.QRCode qrCodeBody = gson.fromJson(qrJsonBody, QRCodeBody.QRCode.class);

        // Validation subscribes on the IO scheduler and delivers on the main thread. The dialog
        // closes in both onCompleted and onError.
        subscriptions.add(
                interactor.validateQR(tenantId, qrCodeBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Response>() {
                            @Override
                            public void onCompleted() {
                                view.hideProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e) {

                                view.hideProgressDialog();

                                e.printStackTrace();

                                MIAException exception = CrashUtil.parseThrowable(e);
                                // The parsed exception is rebuilt through
                                // getCorrespondingException from its two code levels and its
                                // description before the failure callback runs.
                                if (exception != null) {
                                    onQRValidationFailed(MIAException.getCorrespondingException(exception.getErrorCodeLevel0(),
                                            exception.getErrorCodeLevel1(), exception.getDescription()));
                                }

                            }

                            @Override
                            public void onNext(Response response) {
                                if (response != null) {
                                    // Only a response code equal to HttpStatus.SUCCESSFUL counts
                                    // as valid. Any other code becomes a QRCodeMIAException
                                    // carrying the response code, the numeric detailed code and
                                    // the message. A null response produces no callback, and only
                                    // onCompleted closes the dialog.
                                    if (response.getResponseCode() == HttpStatus.SUCCESSFUL.value()) {
                                        onQRValidationSucceeded(qrCodeBody);
                                    } else {
                                        onQRValidationFailed(new QRCodeMIAException(response.getResponseCode(), Integer.valueOf(response.getDetailedErrorCode()), response.getErrorMessage()));
                                    }
                                }
                            }
                        })
        );
    }

    @Override
    public void setRxLocation(RxLocation rxLocation) {
        // Forwards the new location source to the interactor.
        if (interactor != null) {
            interactor.setRxLocation(rxLocation);
        }
    }

    /**
     * Will be fired when the interactors methods encounter problems
     *
     * @param exception Exception received from calls
     */
    @Override
    public void onFailure(MIAException exception, String... extras) {
        // Shared error path for interactor listeners and many Observers: it closes the dialog and
        // then shows the exception in an alert.
        if (view != null) {
            view.hideProgressDialog();

            view.showAlertDialog(exception);
        }
    }

    /**
     * Will be called when a card is invalid
     *
     * @param card Card to remove from UI
     */
    @Override
    public void onCardInvalid(Card card) {
        // The log line reads the card before the view check, so card must not be null.
        Log.w(TAG, "Card " + card.getTenant() + " is invalid");
        if (view != null) {
            view.removeCardFromUI(card);
        }
    }

    @Override
    public void onKeyFetched(List<Resource> resources) {
        // A null list leaves both the keys and the progress dialog as they were.
        if (view != null && resources != null) {
            view.updateKeys(resources);
            view.hideProgressDialog();
        }
    }

    @Override
    public void onResourceOpened() {
        if (view != null) {
            view.showFeedbackIcon(true);
            // Pairs with the dialog shown in openResource; the QR path arrives here as well
            // through onQRResourceOpened.
            view.toggleProgressDialog(false);
        }
    }

    @Override
    public void onResourceNotOpened(MIAException exception) {
        if (view != null) {
            // The alert appears first, and then the dialog opened by openResource is toggled off.
            view.showAlertDialog(exception);
            view.toggleProgressDialog(false);
        }
    }

    @Override
    public void onConfirmationNeeded(MIAException exception, String resourceId) {
        if (view != null) {
            // The progress dialog closes before the confirmation dialog for the given resource
            // appears.
            view.hideProgressDialog();

            view.showConfirmationDialog(exception, resourceId);
        }
    }

    @Override
    public void onQRResourceOpened() {
        // A QR open that succeeds gets the same feedback as an open from the list.
        onResourceOpened();
    }

    @Override
    public void onAllCardsFetchedFromDb(final URLScheme scheme, final String clientId, final List<Card> cards) {
        // An empty or null cached list leaves the adapter untouched; in every case the network
        // refresh below follows, so cached cards show first and are then replaced.
        if (cards != null && cards.size() > 0) {
            if (view != null) {
                view.updateCardsAdapter(cards);
            }
        }
        refreshCard(scheme, clientId);

    }

    @Override
    public void onFetchingCardsFromDbError(final URLScheme scheme, final String clientId) {
        // A database error is not shown to the user; the network load is tried instead.
        refreshCard(scheme, clientId);

    }

    @Override
    public void onAllKeysFetchedFromDb(String resourceServer, final String tenantId, String clientId, final List<Resource> resources, final RxLocation rxLocation) {
        // Cached keys show at once when present. refreshResourcesList then always fetches fresh
        // ones from the network.
        if (resources != null && resources.size() > 0) {
            if (view != null) {
                view.updateKeys(resources);
            }
        }
        refreshResourcesList(tenantId, rxLocation);
    }

    @Override
    public void onFetchingKeysFromDbError(String resourceServer, final String tenantId, String clientId, final RxLocation rxLocation) {
        refreshResourcesList(tenantId, rxLocation);
    }

    @Override
    public void onLocationUpdate() {
        // On each location update the view reorders its keys, but only once it has some.
        if (view != null && view.getAllKeys() != null) {
            view.updateKeysSequence();
        }
    }

    @Override
    public void onLocationError(RxLocationException.ErrorType errorType) {
        // Only outdated Play services get a response, a dialog whose single Update button opens
        // the services' store page; every other error type is ignored.
        if (view != null && RxLocationException.ErrorType.PLAY_SERVICES_OUT_DATED.equals(errorType)) {
            view.showTwoOptionsDialog(R.string.title_play_services,
                    R.string.msg_update_play_services, "Update", null,
                    (dialog, which) -> {
                        Context context = view.getContext();
                        final String appName = "com.google.android.gms";//Package name
                        // The store app scheme is tried first. If starting it throws, for example
                        // because no app handles that scheme, the web page for the same package is
                        // opened instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://play.google.com/store/apps/details?id=" + appName + "&hl=en"));
                            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is
                            // not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception anfe) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName + "&hl=en"));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                    , null);
        }
    }

    @Override
    public List<Resource> getAllKeysForSorting() {
        // Returns the view's current keys, or null once the view is gone.
        if (view != null) {
            return view.getAllKeys();
        }
        return null;
    }

    @Override
    public void onResourceClosed() {
        // Success for closeResource: the dialog closes and the feedback icon shows.
        if (view != null) {
            // Hide the progress dialog from the UI
            view.hideProgressDialog();

            // Show the green animated tick in the UI
            view.showFeedbackIcon(true);
        }
    }

    @Override
    public void onResourceNotClosed(MIAException exception) {
        // The dialog is hidden here, and onFailure hides it again before showing the alert.
        if (view != null) {
            // Hide the progress dialog from the UI
            view.hideProgressDialog();

            // Show the failing error message in an alert dialog
            onFailure(exception);
        }
    }

    @Override
    public void onQRValidationSucceeded(QRCodeBody.QRCode qrCode) {
        if (view != null) {
            // The parsed QR object goes to the view first, and the progress dialog closes after.
            view.shareQrResult(qrCode);
            view.hideProgressDialog();
        }
    }

    @Override
    public void onQRValidationFailed(MIAException exception) {
        // QR validation failures use the same hide-and-alert path as other errors.
        onFailure(exception);
    }
}
