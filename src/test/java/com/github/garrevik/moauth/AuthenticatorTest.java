package com.github.garrevik.moauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltelix.mia.exceptions.MIAException;
import com.caltelix.mia.hosts.TenantServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The client-credentials token of a tenant, against the tenant-server stand-in: as onboarding
 * fetches it, as the API clients reuse it, and its expiry. Authenticator keeps one instance per
 * tenant for the whole process, so each case uses its own tenant.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    private TenantServer server;

    @Before
    public void startServer() throws Exception {
        server = new TenantServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Authenticator authenticator(String tenant, String clientId, String secret) {
        return Authenticator.getInstance(new MoAuthConfig(new ArrayList<>(), server.url(), clientId, secret, tenant), true);
    }

    @Test
    public void onboardingTokenIsFetchedForTheTenantAndReusedByLaterCalls() throws Exception {
        server.addClient("tenant-onboard", "device-1", "s3cret");
        Authenticator authenticator = authenticator("tenant-onboard", "device-1", "s3cret");

        AtomicReference<TokenResult> token = new AtomicReference<>();
        AtomicReference<MIAException> error = new AtomicReference<>();
        authenticator.authenticateOldSchool((result, exception) -> {
            token.set(result);
            error.set(exception);
        }, true);
        long deadline = System.currentTimeMillis() + 10_000;
        while (token.get() == null && error.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNull(error.get());
        assertEquals("tenant-onboard", token.get().getTenant());
        assertEquals("Bearer " + token.get().getAccessToken(), authenticator.retrieveAccessToken());
        assertEquals(1, server.tokensIssued());
    }

    @Test
    public void anExpiredTokenIsFetchedAgainAndAWrongSecretGetsNone() throws Exception {
        server.addClient("tenant-expiry", "device-2", "s3cret");
        server.setTokenLifetimeSeconds(0);
        Authenticator expiring = authenticator("tenant-expiry", "device-2", "s3cret");
        String first = expiring.retrieveAccessToken();
        String second = expiring.retrieveAccessToken();
        assertTrue(first.startsWith("Bearer "));
        assertNotEquals(first, second);
        assertEquals(2, server.tokensIssued());

        server.setTokenLifetimeSeconds(3600);
        Authenticator valid = authenticator("tenant-valid", "device-2", "s3cret");
        server.addClient("tenant-valid", "device-2", "s3cret");
        assertEquals(valid.retrieveAccessToken(), valid.retrieveAccessToken());
        assertEquals(3, server.tokensIssued());

        assertEquals("", authenticator("tenant-wrong", "device-2", "guessed").retrieveAccessToken());
        assertEquals(3, server.tokensIssued());
    }
}
