/*
 * Runs the main screen's operations for a signed-in client. It builds one Card per onboarded
 * tenant from secure preferences and the keystore credential store, then sends each remote call
 * (identity card, resources, open, close, QR, interact) through the card whose tenant matches the
 * given id. Cards live in two static fields shared by all instances: a list that fetchCard walks
 * and a cold observable that getCardObservable filters. The constructor rebuilds both, and
 * fetchCard shrinks them when it offboards a tenant. Fetched data is written through
 * DataBaseManager, and the database readers deliver one result to a listener on the main thread.
 * When an RxLocation is set, distance to each key decides its accessibility (1000 m) and the list
 * order, and the last fix is cached as "lat,lon" as a fallback.
 */
package com.caltelix.mia.interactors.main;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.github.garrevik.moauth.Authenticator;
import com.github.garrevik.moauth.MoAuthConfig;
import com.github.garrevik.moauth.credentials.InKeyStoreCredentialsStore;
import com.github.garrevik.moauth.credentials.MoAuthCredentials;
import com.github.garrevik.moauth.credentials.MoAuthCredentialsStore;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.sqlbrite2.SqlBrite;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.logging.poblemreport.LogEvent;
import com.caltelix.mia.logging.poblemreport.LogEventType;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.networking.HttpStatus;
import com.caltelix.mia.networking.client.ResourceClient;
import com.caltelix.mia.rxlocation.RxLocation;
import com.caltelix.mia.rxlocation.exception.RxLocationException;
import com.caltelix.mia.utils.CrashUtil;
import com.caltelix.mia.utils.ResourceTimefenceDecorator;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MainInteractorImpl implements MainInteractor {

    private static final String TAG = "MainInteractorImpl";
    /**
     * May be null. Every location path checks it first and then skips the distance work, so
     * resources keep the accessibility flags they already had.
     */
    private RxLocation mRxLocation;

    /**
     * This and authServer are overwritten for each tenant while cards are built, so afterwards
     * they hold the last processed tenant's values; they only carry the value into that card's
     * URLScheme and authenticator config.
     */
    private String resourceServer;

    private String authServer;

    /**
     * Passed to the Authenticator of each built card and to ResourceClient.getInstance in most
     * remote calls.
     */
    private boolean validateCertificate;

    /**
     * Non-null and not unsubscribed while location updates are observed;
     * subscribeOnLocationsUpdate checks it so a second start does not add a second subscription.
     */
    private Subscription locationUpdateSubscription;

    /**
     * Static, so all instances share it; here it only clears a tenant's credentials on removal,
     * while card building opens its own store instances.
     */
    private static MoAuthCredentialsStore store = new InKeyStoreCredentialsStore();

    /**
     * Static and shared by all instances; each constructor call replaces it, and fetchCard removes
     * the cards of offboarded tenants from it.
     */
    private static List<Card> CARDS_LIST;

    /**
     * Static cold observable; each subscription rebuilds the cards from preferences and
     * credentials, and getCardObservable filters it by tenant.
     */
    private static Observable<Card> CARDS;

    /**
     * Builds both card holders from the tenants onboarded under clientUsername, and the exception
     * is only printed. A missing preference makes getAllCards throw before getCardsList runs, so
     * both static fields keep their previous values; a tenant without credentials fails only
     * getCardsList, so CARDS is replaced but CARDS_LIST is not.
     */
    public MainInteractorImpl(String clientUsername, boolean validateCertificate, RxLocation rxLocation) {

        this.validateCertificate = validateCertificate;
        this.mRxLocation = rxLocation;

        try {
            CARDS = getAllCards(clientUsername);
            CARDS_LIST = getCardsList(clientUsername);
        } catch (MIAException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Observable<Card> fetchCard(String clientId, CardFetchedListener listener) {
        Log.i(TAG, "FetchCard method");

        // Emits each card of CARDS_LIST once its identity-card call succeeds. doOnError does not
        // swallow the error, so a failing card still ends the merged stream for the subscriber.
        return Observable.from(CARDS_LIST)
                .doOnCompleted(() -> Log.d(TAG, "CARDS Completed"))
                .flatMap(card -> {
                    // A ResourceClient is obtained per card, and the callbacks below run on the
                    // main thread because of observeOn.
                    return ResourceClient.getInstance(card, validateCertificate).getIDCard()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(throwable -> {
                                Log.w(TAG, "interactor -> fetchCard 2", throwable);
                                MIAException miaException = CrashUtil.parseThrowable(throwable);
                                // Only an HTTP 401 whose second-level code is 5000, 5002 or 5004
                                // offboards the tenant; any other error is just logged and passed
                                // on.
                                if (miaException != null &&
                                        miaException.getErrorCodeLevel0() == HttpStatus.UNAUTHORIZED.value() &&
                                        (miaException.getErrorCodeLevel1() == 5000 ||
                                                miaException.getErrorCodeLevel1() == 5002 ||
                                                miaException.getErrorCodeLevel1() == 5004)) {
                                    // Offboarding order: database rows, then the preference entry
                                    // and its credentials, then the in-memory list; CARDS is
                                    // rebuilt from the shortened preference, and the listener is
                                    // told last.
                                    removeTenantFromDatabase(card.getTenant());
                                    removeTenantFromPreference(clientId, card.getTenant());
                                    CARDS_LIST.remove(card);
                                    miaException.setDescription(card.getTenant() + " will be removed! Reason: " + miaException.getErrorCodeLevel0() + "-" + miaException.getErrorCodeLevel1());
                                    CrashUtil.logException(miaException);
                                    ProblemReportManager.getInstance().logEvent(new LogEvent(LogEventType.GENERIC.getValue() + " | Offboarding tenant: " + card.getTenant()));
                                    try {
                                        // The rebuild reads the onboarded preference keyed by this
                                        // method's clientId, not the constructor's username.
                                        CARDS = getAllCards(clientId);
                                    } catch (MIAException e) {
                                        e.printStackTrace();
                                    }
                                    listener.onCardInvalid(card);
                                }
                            })
                            .doOnCompleted(() -> Log.d(TAG, "Completed REST call"))
                            .flatMap(result -> {
                                // On success the card takes the returned meta, is persisted with
                                // addOrUpdateCard, and the card itself is emitted rather than the
                                // raw response.
                                card.setCardMeta(result);
                                saveOrUpdateCardToTheDb(card);
                                return Observable.just(card);
                            }).doOnCompleted(() -> Log.d(TAG, "Completed body"));

                });
    }

    @Override
    public Observable<Resource> fetchResource(String clientId, String resourceId) {

        // Uses the card whose tenant equals clientId; with no match the stream completes empty and
        // no request is made.
        return getCardObservable(clientId)
                .doOnError(throwable -> CrashUtil.logException(new Exception(throwable)))
                .flatMap(card -> {
                    return ResourceClient.getInstance(card, validateCertificate).getResource(resourceId)
                            .flatMap(resource -> {
                                // Accessibility is set from the fresh location, else from the
                                // cached one. The finally block runs even after a
                                // RxLocationException, and it dereferences getKeyLatLong, so the
                                // resource must carry coordinates.
                                if (mRxLocation != null) {
                                    Location mLocation = null;
                                    float key_distance = 0.0f;
                                    try {
                                        mLocation = mRxLocation.getBestLastKnownLocation();
                                    } catch (RxLocationException e) {
                                        e.printStackTrace();
                                    } finally {
                                        Location keyLocation = new Location("");
                                        // The empty-provider Location only holds the key's
                                        // coordinates so that distanceTo can be used.
                                        keyLocation.setLongitude(resource.getKeyLatLong().getLongitude());
                                        keyLocation.setLatitude(resource.getKeyLatLong().getLatitude());
                                        // without a fresh location, fall back to the cached one
                                        if (mLocation == null) {
                                            Location cacheLocation = getCachedLocation();
                                            if (cacheLocation != null) {
                                                key_distance = cacheLocation.distanceTo(keyLocation);
                                                setUpAccessibilityOfKey(resource, key_distance);
                                            }
                                        } else {
                                            setUpAccessibilityOfKey(resource, mLocation.distanceTo(keyLocation));
                                        }
                                    }
                                }

                                return Observable.just(resource);
                            });
                });
    }

    @Override
    public void removeTenantFromPreference(String clientId, String tenantToRemove) {
        // The onboarded tenants are stored as one comma-separated string under
        // "<clientId>:isOnboarded". replaceFirst takes a regular expression, so the tenant text is
        // matched as a pattern. Only a whole entry preceded by a comma is removed: "x,b2,b" minus
        // "b" gives "x,b2".
        String preference_string = SecurePreferences.getStringValue(clientId + ":isOnboarded", null);
        // When no preference exists nothing changes, not even the stored credentials.
        if (preference_string != null) {
            String newPreferenceString = preference_string.replaceFirst("," + tenantToRemove + "(?=,|$)", "");

            Log.i(TAG, "New Tenants: " + newPreferenceString);

            SecurePreferences.setValue(clientId + ":isOnboarded", newPreferenceString);

            // Credentials are cleared whenever the preference existed, even if the pattern matched
            // no entry.
            store.clearCredentials(clientId, tenantToRemove);
        }
    }

    @Override
    public void removeTenantFromDatabase(String tenant) {
        // The tenant's key rows go before its card row.
        DataBaseManager.getInstance().deleteAllKeysForCard(tenant);
        DataBaseManager.getInstance().deleteCard(tenant);
    }


    @Override
    public Observable<List<Resource>> fetchResources(String clientId, LocationUpdatesListener listener) {


        Log.i(TAG, "FetchKeys method");

        // For the card whose tenant equals clientId, fetches its resources, keeps those with
        // coordinates and a location, sorts them by the best available location, stores them under
        // the tenant and emits that list.
        return getCardObservable(clientId).
                doOnError(throwable -> CrashUtil.logException(new Exception(throwable)))
                .flatMap(card -> {
                    return ResourceClient
                            .getInstance(card, validateCertificate).listResources()
                            .doOnError(throwable -> CrashUtil.logException(new Exception(throwable)))
                            .flatMap(resources -> {

                                List<Resource> newList = adaptList(resources);

                                //Initial  sort
                                //sort on initial run with the last known location if exists
                                initialSortingWithLastBestKnownLocation(newList);

                                //insert keys to db
                                saveKeysToTheDb(card.getTenant(), newList);
                                // Subscribers get the filtered, sorted list, the same one just
                                // stored.
                                return Observable.just(newList);
                            });
                });
    }

    /**
     * Keeps resources whose getKeyLatLong and getLocation are both non-null, in input order; e.g.
     * three resources of which one lacks a location give a list of two. Later distance code reads
     * getKeyLatLong from each kept entry.
     */
    private List<Resource> adaptList(List<Resource> resources) {
        List<Resource> properResources = new ArrayList<>();

        for (Resource resource : resources) {
            if (resource.getKeyLatLong() != null && resource.getLocation() != null) {
                properResources.add(resource);
            }
        }

        return properResources;
    }


    @Override
    public Observable<Response> openResource(String clientId, String resourceId) {
        // Nothing runs until subscription; if no card's tenant matches clientId the observable
        // completes without emitting.
        return getCardObservable(clientId).flatMap(card -> ResourceClient.getInstance(card, validateCertificate).openResource(resourceId));
    }

    @Override
    public Observable<Response> openResourceByQR(String clientId, String content) {
        // The QR content is read twice: as a QRCode for the resource id, and wrapped as {"qrCode":
        // content} and parsed into QRCodeBody, so the raw scanned text travels as the request
        // body. Any exception while parsing yields one Response with detailed code "-1" and
        // message "UQR" instead of an error. The card and network chain runs only on subscription,
        // so its failures are not caught here.
        try {
            Gson gson = new GsonBuilder().create();
            QRCodeBody.QRCode request = gson.fromJson(content, QRCodeBody.QRCode.class);
            Map<String, String> objectBody = new HashMap<>();
            objectBody.put("qrCode", content);
            // JSONObject escapes the content as a JSON string value, so quotes inside the scanned
            // text do not break the wrapper.
            String json = new JSONObject(objectBody).toString();
            QRCodeBody qrCodeBody = gson.fromJson(json, QRCodeBody.class);
            return getCardObservable(clientId).flatMap(card -> ResourceClient.getInstance(card, validateCertificate).openResourceByQRCode(request.getResourceId(), qrCodeBody));
        } catch (Exception e) {
            e.printStackTrace();
            Response parsingResponse = new Response();
            parsingResponse.setDetailedErrorCode("-1");
            parsingResponse.setErrorMessage("UQR");
            return Observable.just(parsingResponse);
        }
    }

    @Override
    public Observable<Response> validateQR(String clientId, QRCodeBody.QRCode qrCodeModel) {
        // Like openResource, an unmatched clientId gives an empty completed stream.
        return getCardObservable(clientId).flatMap(card -> ResourceClient.getInstance(card, validateCertificate).validateQRCode(qrCodeModel));
    }

    @Override
    public Observable<Response> closeResource(String clientId, String _ID) {
        return getCardObservable(clientId)
                .doOnError(throwable -> Log.e(TAG, "Could not find Card", throwable))
                .flatMap(card -> ResourceClient.getInstance(card, validateCertificate).closeResource(_ID));
    }

    @Override
    public Observable<Response> interact(String clientId, String resourceId, Channel channel) {
        return getCardObservable(clientId).flatMap(card -> ResourceClient.getInstance(card, true).interact(resourceId, channel));
    }

    @Override
    public void saveOrUpdateCardToTheDb(Card card) {
        DataBaseManager.getInstance().addOrUpdateCard(card);
    }

    @Override
    public void getAllCardsFromTheDb(URLScheme urlScheme, String clientId, DataBaseManipulationsListener listener) {
        // subscribeOn(io) only moves the subscription to the query observable; onNext runs after
        // observeOn, so query.run and parsing happen on the main thread.
        DataBaseManager.getInstance().getQueryObservableForAllCards()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<SqlBrite.Query>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull SqlBrite.Query query) {
                        Cursor cursor = query.run();
                        List<Card> cards = DataBaseManager.getInstance().parseCardsFromCursor(cursor);
                        // The cursor is closed before the listener is called, so the parsed list
                        // must not depend on it.
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (listener != null) {
                            listener.onAllCardsFetchedFromDb(urlScheme, clientId, cards);
                        }
                        // Disposing after the first result makes this a one-shot read; later
                        // database changes are not delivered, so callers call again for fresh
                        // data.
                        dispose();
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        String error = e != null ? e.getMessage() : "Unknown error";
                        Log.e(TAG, error);
                        CrashUtil.logException(new Exception(e));
                        listener.onFetchingCardsFromDbError(urlScheme, clientId);
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "Got everything form DB");
                    }
                });
    }

    @Override
    public void saveKeysToTheDb(String tenant, List<Resource> keys) {
        DataBaseManager.getInstance().insertKeysToDb(tenant, keys);
    }

    @Override
    public void getAllKeysForCardFromTheDb(String resourceServer, String tenantId, String clientId, DataBaseManipulationsListener listener) {
        // One-shot read of the keys stored for tenantId; the finally block disposes after the
        // first result.
        DataBaseManager.getInstance().getQueryObservableForKeysOfCurrentCards(tenantId)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver<SqlBrite.Query>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull SqlBrite.Query query) {
                        // try-with-resources closes the cursor whether parsing succeeds or throws.
                        // Sorting and validity labels happen only when a listener exists, and any
                        // exception there or in the listener is logged and swallowed, so the
                        // listener then gets neither callback.
                        try (Cursor cursor = query.run()) {
                            List<Resource> keysForCard = DataBaseManager.getInstance().parseKeysFromCursor(cursor);
                            if (listener != null) {
                                initialSortingWithLastBestKnownLocation(keysForCard);
                                for (Resource resource : keysForCard) {
                                    ResourceTimefenceDecorator.setValidityLabel(resource);
                                }

                                listener.onAllKeysFetchedFromDb(resourceServer, tenantId, clientId, keysForCard, mRxLocation);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        } finally {
                            if (!this.isDisposed()) {
                                this.dispose();
                            }
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        String error = e != null ? e.getMessage() : "Unknown error";
                        Log.e(TAG, error);
                        CrashUtil.logException(new Exception(e));
                        listener.onFetchingKeysFromDbError(resourceServer, tenantId, clientId, mRxLocation);
                        this.dispose();
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "Got everything form DB");
                    }
                });
    }


    @Override
    public void startObservingLocation(LocationUpdatesListener listener) {
        subscribeOnLocationsUpdate(listener);
    }


    @Override
    public void stopObservingLocation() {
        // Calling it when nothing is being observed does nothing.
        if (locationUpdateSubscription != null && !locationUpdateSubscription.isUnsubscribed()) {
            locationUpdateSubscription.unsubscribe();
        }
    }

    @Override
    public void onLocationProviderDisabled(LocationUpdatesListener listener) {
        // Stopping first clears the guard in subscribeOnLocationsUpdate, which would otherwise
        // skip the restart, so this always forces a new subscription when an RxLocation is set.
        stopObservingLocation();
        startObservingLocation(listener);
    }

    @Override
    public void setRxLocation(RxLocation rxLocation) {
        // An existing location subscription keeps running on the old instance until
        // stopObservingLocation is called.
        this.mRxLocation = rxLocation;
    }

    private void subscribeOnLocationsUpdate(LocationUpdatesListener listener) {
        // Subscribes only when an RxLocation is set and no live subscription exists, so repeated
        // starts don't stack subscriptions. Updates are handled on the main thread.
        if (mRxLocation != null) {
            if (locationUpdateSubscription == null || locationUpdateSubscription.isUnsubscribed()) {
                locationUpdateSubscription = mRxLocation.startObservingLocations()
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Location>() {

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                if (e != null) {
                                    String errorMessage = e.getMessage();
                                    // TextUtils.isEmpty covers both a null and an empty message
                                    // for the log.
                                    Log.e("Location Service", TextUtils.isEmpty(errorMessage) ? "Unknown Error" : errorMessage);
                                    CrashUtil.logException(new Exception(e));
                                    // The type is chosen by message text: exactly the
                                    // PLAY_SERVICES_OUT_DATED name maps to that type, any other
                                    // non-null message becomes LOCATION_PERMISSION_DENIED, and a
                                    // null message is never passed to the listener.
                                    if (errorMessage != null) {
                                        RxLocationException.ErrorType errorType =
                                                errorMessage.equals(RxLocationException.ErrorType.PLAY_SERVICES_OUT_DATED.toString()) ? RxLocationException.ErrorType.PLAY_SERVICES_OUT_DATED : RxLocationException.ErrorType.LOCATION_PERMISSION_DENIED;
                                        listener.onLocationError(errorType);
                                    }

                                }
                            }

                            @Override
                            public void onNext(Location location) {
                                if (location != null) {
                                    Log.i("Location Service", "Location updated. lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
                                    // Caching before sorting keeps the stored fallback equal to
                                    // the fix the list was sorted by; null updates are neither
                                    // cached nor sorted.
                                    saveCachedLocation(location);
                                    sortAndUpdateKeysToUI(location, listener);
                                }
                            }


                        });
            }
        }
    }


    /**
     * Sorts keysForCard in place by the best last known fix, which is also cached, or by the
     * cached fix when that call throws or gives null. With neither, or with no RxLocation, the
     * list keeps its order and flags.
     */
    private void initialSortingWithLastBestKnownLocation(List<Resource> keysForCard) {
        if (mRxLocation != null) {
            Location location = null;
            try {
                location = mRxLocation.getBestLastKnownLocation();
                if (location != null) {
                    saveCachedLocation(location);
                }
            } catch (RxLocationException e) {
                // LOCATION_IS_NULL only gets its own log line; every RxLocationException falls
                // back to the cached location in finally.
                if (RxLocationException.toRxLocationExceptionType(e) == RxLocationException.ErrorType.LOCATION_IS_NULL) {
                    Log.d("Location Service", "Location is null, loading location in cach");
                }
                e.printStackTrace();
                //location already null
            } finally {
                if (location != null) {
                    sortKeysListByDistance(keysForCard, location);
                } else {
                    sortKeysListByDistance(keysForCard, getCachedLocation());
                }
            }
        }
    }

    private void saveCachedLocation(Location location) {
        Log.i("Location Service", "Saving location! lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
        // Doubles concatenate through Double.toString, which always uses a dot, so the comma only
        // separates latitude from longitude.
        SecurePreferences.setValue("last_known_location", location.getLatitude() + "," + location.getLongitude());
    }

    /**
     * Returns null when nothing is cached, when there is no comma, when only one part results, or
     * when a part fails to parse (logged). E.g. "12.5,-3.25" gives latitude 12.5 and longitude
     * -3.25, while "12.5," splits into one part and gives null.
     */
    private Location getCachedLocation() {
        Location location = null;
        try {
            String cachedLatAndLong = SecurePreferences.getStringValue("last_known_location", null);
            if (cachedLatAndLong != null && cachedLatAndLong.contains(",")) {
                String[] splittedLatAndLong = cachedLatAndLong.split(",");
                if (splittedLatAndLong.length > 1) {
                    location = new Location("");
                    location.setLatitude(Double.valueOf(splittedLatAndLong[0]));
                    location.setLongitude(Double.valueOf(splittedLatAndLong[1]));
                }
            }
        } catch (Exception e) {
            Log.e("Location Service", "Could not get cached location", e);
            CrashUtil.logException(e);
        }
        return location;
    }

    private void sortAndUpdateKeysToUI(Location location, LocationUpdatesListener listener) {
        //sort keys by distance from the current location
        sortKeysListByDistance(listener.getAllKeysForSorting(), location);
        listener.onLocationUpdate();
    }

    private void sortKeysListByDistance(List<Resource> keysForCard, Location location) {
        // Does nothing for a null or empty list or a null location.
        if (keysForCard != null && keysForCard.size() > 0 && location != null) {
            // Collections.sort never calls the comparator for a single element, so this branch
            // sets that key's accessibility directly.
            if (keysForCard.size() == 1) {
                Resource singleKey = keysForCard.get(0);

                Location keyLocation = new Location("");
                keyLocation.setLatitude(singleKey.getKeyLatLong().getLatitude());
                keyLocation.setLongitude(singleKey.getKeyLatLong().getLongitude());

                float key_distance = location.distanceTo(keyLocation);
                setUpAccessibilityOfKey(singleKey, key_distance);

            }

            // The comparator recomputes accessibility for each key with usable coordinates before
            // reading it, then orders reachable keys first, favorites next, nearest last. E.g. A
            // at 300 m, not favorite, and B at 2000 m, favorite: A is reachable and B is not, so A
            // sorts first despite B being a favorite.
            Collections.sort(keysForCard, new Comparator<Resource>() {
                @Override
                public int compare(final Resource object1, final Resource object2) {

                    //if distance 0.0, we must add it to the end of the list with MAX_VALUE value;
                    Float o1Distance = Float.MAX_VALUE;
                    Float o2Distance = Float.MAX_VALUE;

                    // A key without coordinates, or with latitude or longitude exactly 0.0, keeps
                    // Float.MAX_VALUE and its old accessibility flag, so it goes after the keys it
                    // ties with on the first two criteria.
                    if (object1.getKeyLatLong() != null && object1.getKeyLatLong().getLatitude() != 0.0 && object1.getKeyLatLong().getLongitude() != 0.0) {
                        Location loc1 = new Location("");
                        loc1.setLatitude(object1.getKeyLatLong().getLatitude());
                        loc1.setLongitude(object1.getKeyLatLong().getLongitude());
                        o1Distance = location.distanceTo(loc1);
                        setUpAccessibilityOfKey(object1, o1Distance);
                    }

                    if (object2.getKeyLatLong() != null && object2.getKeyLatLong().getLatitude() != 0.0 && object2.getKeyLatLong().getLongitude() != 0.0) {
                        Location loc2 = new Location("");
                        loc2.setLatitude(object2.getKeyLatLong().getLatitude());
                        loc2.setLongitude(object2.getKeyLatLong().getLongitude());
                        o2Distance = location.distanceTo(loc2);
                        setUpAccessibilityOfKey(object2, o2Distance);
                    }


                    if (object1.isKeyInAccessableRadius() && !object2.isKeyInAccessableRadius()) {
                        return -1;
                    } else if (!object1.isKeyInAccessableRadius() && object2.isKeyInAccessableRadius()) {
                        return 1;
                    }

                    //sort by favorites
                    if (object1.isFavorite() && !object2.isFavorite()) {
                        return -1;
                    } else if (!object1.isFavorite() && object2.isFavorite()) {
                        return 1;
                    }

                    //sort by distances
                    return o1Distance.compareTo(o2Distance);
                }
            });
        }
    }

    //this method setting up the boolean accessibility of the key.
    //if distance is bigger than 1000 - the key is NOT accessable
    private void setUpAccessibilityOfKey(Resource key, float key_distance) {

        // distanceTo returns meters, so exactly 1000 m still counts as accessible: 1000.0 gives
        // true, 1000.5 gives false.
        if (key_distance > 1000) {
            key.setKeyInAccessableRadius(false);
        } else {
            key.setKeyInAccessableRadius(true);
        }
    }

    /**
     * Overwrites both coordinates of loc in place with fixed values.
     */
    private void injectStaticCustomLocation(Location loc) {
        loc.setLongitude(22.2963076);
        loc.setLatitude(56.859989);
    }


    /**
     * Returns a cold observable: credentials are read only on subscription, and every subscription
     * rebuilds each card and Authenticator. A missing preference throws at once, while a tenant
     * without credentials emits an MIAException with "KS" through onError, ending the merged
     * stream. Empty entries, such as the one before the leading comma in ",a,b", are skipped.
     */
    private Observable<Card> getAllCards(String clientId) throws MIAException {

        String preference_string = SecurePreferences.getStringValue(clientId + ":isOnboarded", null);
        if (preference_string == null) {
            throw new MIAException(-1,-1,"");
        }

        String[] tenants = preference_string.split(",");

        // Counts non-empty tenants for the debug log.
        int counter = 0;

        for (String tenant : tenants) {
            if (tenant != null && !tenant.isEmpty()) {
                counter++;
            }
        }

        int finalCounter = counter;

        Log.d(TAG, "finalCounter " + finalCounter);

        List<Card> cardList = new ArrayList<>();
        MoAuthCredentialsStore moAuthCredentialsStore = new InKeyStoreCredentialsStore();
        Observable<Card> cardObservable = Observable.from(tenants)
                .filter(tenant -> tenant != null && !tenant.isEmpty())
                .flatMap(tenant -> Observable.<Card>create(subscriber -> {

                    Log.i(TAG, "AllCardsObservable " + tenant);

                    Card card = new Card();
                    MoAuthCredentials moAuthCreds = moAuthCredentialsStore.loadCredentials(clientId, tenant);
                    if (moAuthCreds == null) {
                        subscriber.onError(new MIAException(-1,-1,"KS"));
                    } else {
                        resourceServer = SecurePreferences.getStringValue("resource_server:" + tenant, null);
                        authServer = SecurePreferences.getStringValue("authorization_server:" + tenant, null);
                        card.setUrlScheme(new URLScheme(resourceServer, authServer, tenant, "", "", ""));
                        card.setCredentials(moAuthCreds);
                        Authenticator authenticator = Authenticator.getInstance(new MoAuthConfig(new ArrayList<>(), authServer, card.getCredentials().getClientID(),
                                card.getCredentials().getClientSecret(), tenant), validateCertificate);
                        card.setAuthenticator(authenticator);

                        Log.d(TAG, "observe tenant " + card.getTenant());
                        // cardList feeds only the size log; contains uses Card's equality, so that
                        // class decides what counts as a duplicate.
                        if (!cardList.contains(card)) {
                            cardList.add(card);
                        }
                        Log.d(TAG, "cardList size " + cardList.size());
                        Log.d(TAG, "Calling onNext for card " + card.getTenant());
                        subscriber.onNext(card);
                        // Each tenant's source completes after its card, so the merged stream
                        // completes once every tenant's card is out.
                        Log.d(TAG, "Calling onCompleted for tenant " + card.getTenant());
                        subscriber.onCompleted();

                    }
                })
                .doOnError(throwable -> CrashUtil.logException(new Exception(throwable)))
                .doOnCompleted(() -> Log.d(TAG, "OnComplete"))
                );

        return cardObservable;
    }

    /**
     * Eager counterpart of getAllCards that builds the same cards into a list right away. The
     * first tenant without credentials throws and discards the cards built so far, so the
     * constructor then leaves CARDS_LIST as it was.
     */
    private List<Card> getCardsList(String clientId) throws MIAException {

        List<Card> cardList = new ArrayList<>();

        String preference_string = SecurePreferences.getStringValue(clientId + ":isOnboarded", null);
        if (preference_string == null) {
            throw new MIAException(-1, -1, "");
        }

        String[] tenants = preference_string.split(",");

        int counter = 0;

        for (String tenant : tenants) {
            if (tenant != null && !tenant.isEmpty()) {
                counter++;
            }
        }

        Log.d(TAG, "finalCounter " + counter);

        MoAuthCredentialsStore moAuthCredentialsStore = new InKeyStoreCredentialsStore();

        for (String tenant : tenants) {
            if (tenant != null && !tenant.isEmpty()) {
                Card card = new Card();
                MoAuthCredentials moAuthCreds = moAuthCredentialsStore.loadCredentials(clientId, tenant);
                if (moAuthCreds == null) {
                    throw new MIAException(-1,-1,"KS");
                } else {
                    resourceServer = SecurePreferences.getStringValue("resource_server:" + tenant, null);
                    authServer = SecurePreferences.getStringValue("authorization_server:" + tenant, null);
                    card.setUrlScheme(new URLScheme(resourceServer, authServer, tenant, "", "", ""));
                    card.setCredentials(moAuthCreds);
                    Authenticator authenticator = Authenticator.getInstance(new MoAuthConfig(new ArrayList<>(), authServer, card.getCredentials().getClientID(),
                            card.getCredentials().getClientSecret(), tenant), validateCertificate);
                    card.setAuthenticator(authenticator);
                    cardList.add(card);

                }
            }
        }

        return cardList;
    }

    /**
     * Each call subscribes to CARDS anew and so rebuilds the cards. The argument is compared with
     * each card's tenant using equals, so case matters, and zero matches give an empty stream that
     * just completes.
     */
    private Observable<Card> getCardObservable(String clientId) {
        return CARDS.filter(card -> {
            Log.i(TAG, "Getting single observable for " + clientId);
            Log.i(TAG, "Found.. " + card.getTenant());
            return card.getTenant().equals(clientId);
        });
    }
}
