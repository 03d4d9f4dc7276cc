package com.caltelix.mia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.caltelix.mia.model.URLScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The invitation link that onboarding reads (job A2), parsed by android.net.Uri under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

    @Test
    public void invitationLinkGivesAValidSchemeAndKeepsPlusInOnboardingId() {
        Uri link = Uri.parse("https://mia.invalid/invite?resourceServerUrl=http://127.0.0.1:8080/"
                + "&authorizationServerUrl=http://127.0.0.1:8081/&tenantId=t1&onboardingId=ab+c/d="
                + "&email=u@example.org&externalUserId=ext-1");
        URLScheme scheme = UriUtils.extractUrl(link);
        assertTrue(scheme.isValid());
        assertEquals("ab+c/d=", scheme.getOnboardingId());
        assertEquals("t1", scheme.getTenantId());
        assertEquals("ext-1", scheme.getExternalUserID());

        URLScheme again = UriUtils.extractUrl(UriUtils.toUri(scheme));
        assertEquals(scheme.getResourceServer(), again.getResourceServer());
        assertEquals(scheme.getOnboardingId(), again.getOnboardingId());
    }

    @Test
    public void linkWithoutEmailIsNotValid() {
        URLScheme scheme = UriUtils.extractUrl(Uri.parse("https://mia.invalid/invite?resourceServerUrl=a"
                + "&authorizationServerUrl=b&tenantId=t1&onboardingId=o"));
        assertNull(scheme.getUserID());
        assertFalse(scheme.isValid());
    }
}
