/*
 * Declares the main data operations: observing location, storing cards and resources per tenant in
 * the database, and server calls that fetch cards and resources, validate QR codes and act on
 * resources. Results come back through nested callback interfaces. Most of the error-reporting
 * ones extend MainErrorListener, so a single onFailure handles generic failures, while
 * QRValidationListener, DataBaseManipulationsListener and LocationUpdatesListener stand alone.
 * Database reads answer through callbacks, and network operations return rx Observables.
 * openResource, closeResource, openResourceByQR and ResourceOpenedByQRListener are marked
 * deprecated, next to the general interact method, which takes a Channel.
 */
package com.caltelix.mia.interactors.main;

import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.QRCodeBody;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.rxlocation.RxLocation;
import com.caltelix.mia.rxlocation.exception.RxLocationException;

import java.util.List;

import rx.Observable;

public interface MainInteractor {

    interface MainErrorListener {
        /**
         * message is varargs, so an implementation may receive zero or more extra strings along
         * with the exception.
         */
        void onFailure(MIAException exception, String... message);
    }

    interface ResourceClosedListener extends MainErrorListener {
        void onResourceClosed();

        void onResourceNotClosed(MIAException exception);
    }

    interface ResourcesOpenedListener extends MainErrorListener {
        void onResourceOpened();

        void onResourceNotOpened(MIAException exception);
    }

    @Deprecated
    interface ResourceOpenedByQRListener extends MainErrorListener {
        void onQRResourceOpened();

        /**
         * Unlike the failure callbacks, this one carries a token along with the exception, for a
         * step that needs confirmation.
         */
        void onConfirmationNeeded(MIAException exception, String token);
    }

    interface QRValidationListener {
        void onQRValidationSucceeded(QRCodeBody.QRCode qrCode);

        void onQRValidationFailed(MIAException exception);
    }

    interface CardFetchedListener extends MainErrorListener {

        void onCardInvalid(Card card);
    }

    interface DataBaseManipulationsListener {
        /**
         * Both the success and the error callbacks echo the query arguments and the RxLocation, so
         * the receiver can resume the next step without keeping its own copy of them.
         */
        void onAllKeysFetchedFromDb(String resourceServer, String tenantId, String clientId, List<Resource> keys, RxLocation rxLocation);

        void onFetchingKeysFromDbError(String resourceServer, String tenantId, String clientId, RxLocation rxLocation);

        /**
         * The card callbacks likewise hand back the URLScheme and tenant that were passed in, with
         * the card list on success only.
         */
        void onAllCardsFetchedFromDb(URLScheme urlScheme, String tenantId, List<Card> cards);

        void onFetchingCardsFromDbError(URLScheme urlScheme, String tenantId);

    }

    interface KeyFetchedListener extends MainErrorListener {

        void onKeyFetched(List<Resource> keys);
    }

    interface LocationUpdatesListener {

        void onLocationUpdate();

        void onLocationError(RxLocationException.ErrorType errorType);

        List<Resource> getAllKeysForSorting();
    }

    void stopObservingLocation();

    void setRxLocation(RxLocation rxLocation);

    void onLocationProviderDisabled(LocationUpdatesListener locationUpdatesListener);

    void startObservingLocation(LocationUpdatesListener locationUpdatesListener);

    void getAllKeysForCardFromTheDb(String resourceServer, String tenantId, String clientId, DataBaseManipulationsListener dataBaseManipulationsListener);

    void saveKeysToTheDb(String tenant, List<Resource> resources);

    void removeTenantFromPreference(String clientId, String tenantToRemove);

    void removeTenantFromDatabase(String tenant);

    void saveOrUpdateCardToTheDb(Card card);

    void getAllCardsFromTheDb(URLScheme urlScheme, String clientId, DataBaseManipulationsListener dataBaseManipulationsListener);

    /**
     * This returns an Observable and also takes a listener. The listener's onCardInvalid reports a
     * fetched card that is not valid, apart from the stream's own result.
     */
    Observable<Card> fetchCard(String clientId, CardFetchedListener cardFetchedListener);

    Observable<Response> validateQR(String tenant, QRCodeBody.QRCode qrCode);

    Observable<List<Resource>> fetchResources(String tenant, LocationUpdatesListener locationUpdatesListener);

    Observable<Resource> fetchResource(String tenant, String resourceId);

    @Deprecated
    Observable<Response> closeResource(String tenant, String resourceId);

    @Deprecated
    Observable<Response> openResource(String tenant, String resourceId);

    /**
     * Unlike the deprecated open and close calls, this one takes a Channel that selects how the
     * resource is reached.
     */
    Observable<Response> interact(String tenant, String resourceId, Channel channel);

    @Deprecated
    Observable<Response> openResourceByQR(String tenant, String qrContent);
}
