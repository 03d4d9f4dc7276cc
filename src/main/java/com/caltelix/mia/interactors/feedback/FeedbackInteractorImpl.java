/*
 * Sends a problem report for one tenant. A missing tenant is answered locally with a FORBIDDEN
 * Response. Otherwise the tenant's card is loaded from the database and filled in with its
 * keystore credentials, its stored server URLs and an authenticator built from them. A fresh
 * report is then handed to the resource client obtained for that card. The card has to be fully
 * populated before ResourceClient.getInstance is called, because that client is obtained for the
 * card.
 */
package com.caltelix.mia.interactors.feedback;

import com.github.garrevik.moauth.Authenticator;
import com.github.garrevik.moauth.MoAuthConfig;
import com.github.garrevik.moauth.credentials.InKeyStoreCredentialsStore;
import com.github.garrevik.moauth.credentials.MoAuthCredentials;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.logging.poblemreport.ProblemReportManager;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.ProblemReport;
import com.caltelix.mia.model.Response;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.networking.HttpStatus;
import com.caltelix.mia.networking.client.ResourceClient;
import com.caltelix.mia.utils.CrashUtil;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.ArrayList;

import rx.Observable;

public class FeedbackInteractorImpl implements FeedbackInteractor {

    @Override
    public Observable<Response> sendFeedback(String deviceId, String tenantId, String desc) {

        // A null tenant never reaches the database or the network. The caller gets a single
        // FORBIDDEN Response carrying an error message, not an error signal.
        if (tenantId == null) {
            Response response = new Response();
            response.setErrorMessage("No tenant onboarded");
            response.setResponseCode(HttpStatus.FORBIDDEN.value());
            return Observable.just(response);
        }

        Card card = DataBaseManager.getInstance().getCardByTenantId(tenantId);

        // Any failure while restoring credentials or server URLs is logged and emitted as an
        // error, and nothing is sent.
        try {
            MoAuthCredentials credentials =
                    new InKeyStoreCredentialsStore().loadCredentials(deviceId, card.getTenant());
            // URLs are read from secure preferences under keys prefixed with the tenant name. For
            // example, tenant "t1" reads "resource_server:t1". A missing entry yields the null
            // default.
            String resourceServer = SecurePreferences.getStringValue("resource_server:"
                    + card.getTenant(), null);
            String authorizationServer =
                    SecurePreferences.getStringValue("authorization_server:"
                            + card.getTenant(), null);
            // Only the two server URLs and the tenant go into the scheme; its last three fields
            // are empty strings.
            card.setUrlScheme(
                    new URLScheme(resourceServer, authorizationServer,
                            card.getTenant(), "", "", ""));
            card.setCredentials(credentials);
            // This must come after setCredentials, because the client ID and secret are read back
            // from the card. The config also gets an empty list and the authorization server URL.
            card.setAuthenticator(Authenticator.getInstance(new MoAuthConfig(new ArrayList<>(), authorizationServer,
                    card.getCredentials().getClientID(),
                    card.getCredentials().getClientSecret(),
                    card.getTenant()), true));
        } catch (Exception ex) {
            CrashUtil.logException(ex);
            return Observable.error(ex);
        }
        // The report is prepared only after the card setup above succeeded, so a setup failure
        // never produces a report.
        ProblemReport problemReport = ProblemReportManager.getInstance().prepareReport(desc);
        return ResourceClient.getInstance(card, true).sendReport(problemReport);
    }
}
