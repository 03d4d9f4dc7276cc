/*
 * Sends one stored log entry to its tenant's resource server as a WorkManager job. It rebuilds the
 * card's scheme, credentials and authenticator from the key store and the server URLs saved during
 * onboarding, then posts the command data and maps the HTTP outcome to a work result.
 */
package com.caltelix.mia.logging;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.github.garrevik.moauth.Authenticator;
import com.github.garrevik.moauth.MoAuthConfig;
import com.github.garrevik.moauth.credentials.InKeyStoreCredentialsStore;
import com.github.garrevik.moauth.credentials.MoAuthCredentials;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.networking.HttpStatus;
import com.caltelix.mia.networking.client.ResourceClient;
import com.caltelix.mia.utils.CrashUtil;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.IOException;
import java.util.ArrayList;

public class LoggingWorker extends Worker {

    public static final String TAG = LoggingWorker.class.getSimpleName();

    public LoggingWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        Data inputData = getInputData();

        // The card is looked up by the tenant id taken from the input.
        Card card = DataBaseManager.getInstance().getCardByTenantId(inputData.getString(Constants.REQUEST_PARAM_TENANT_ID));
        String resourceId = inputData.getString(Constants.REQUEST_PARAM_RESOURCE_ID);
        // A missing timestamp or success flag defaults to 0 or false.
        CommandData commandData = new CommandData(
                inputData.getString(Constants.JSON_PARAM_PROVIDER),
                inputData.getString(Constants.JSON_PARAM_VALUE),
                inputData.getLong(Constants.JSON_PARAM_TIMESTAMP, 0),
                inputData.getBoolean(Constants.JSON_PARAM_SUCCESSFUL, false));
        // Any setup failure, including no card for the tenant or no stored credentials, ends the
        // work as failure, which WorkManager does not retry.
        try {
            String clientId = inputData.getString(Constants.PARAM_CLIENT_ID);
            MoAuthCredentials credentials = new InKeyStoreCredentialsStore().loadCredentials(clientId, card.getTenant());
            String resourceServer = SecurePreferences.getStringValue("resource_server:" + card.getTenant(), null);
            String authServer = SecurePreferences.getStringValue("authorization_server:" + card.getTenant(), null);
            // Only the server URLs and the tenant are restored; the other three scheme fields are
            // empty strings.
            card.setUrlScheme(new URLScheme(resourceServer, authServer, card.getTenant(), "", "", ""));
            card.setCredentials(credentials);
            card.setAuthenticator(Authenticator.getInstance(new MoAuthConfig(new ArrayList<>(),
                    authServer,
                    card.getCredentials().getClientID(),
                    card.getCredentials().getClientSecret(),
                    card.getTenant()), true));
        } catch (Exception e) {
            CrashUtil.logException(e);
            return Result.failure();
        }
        // Retry is the default, so any status other than 204, or an IOException, lets WorkManager
        // run the job again later.
        Result result = Result.retry();
        try {
            if (ResourceClient.getInstance(card, true).sendLog(resourceId, commandData).execute().code() == HttpStatus.NO_CONTENT.value()) {
                // Success returns the input data as output so LoggingManager can read the
                // timestamp and delete the entry.
                result = Result.success(inputData);
            }
        } catch (IOException e) {
            CrashUtil.logException(e);
        }
        return result;
    }
}
