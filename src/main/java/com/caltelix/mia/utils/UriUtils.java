/*
 * Maps between an invitation link and a URLScheme through six query parameters whose names are the
 * public constants. extractUrl reads each parameter through getAttributeFromUri and leaves absent
 * ones null. toUri writes the same names back after a fixed prefix and leaves out null fields, so
 * the names used on both sides always match.
 */
package com.caltelix.mia.utils;

import android.net.Uri;

import com.caltelix.mia.model.URLScheme;

public class UriUtils {

    /**
     * Ends in '?', so the first name=value pair follows it directly.
     */
    private static final String FAKE_HOST = "https://invite.example?";

    public static final String INVITATION_LINK_PARAM_RSCSERVERURL = "resourceServerUrl";
    public static final String INVITATION_LINK_PARAM_AUTHSERVERURL = "authorizationServerUrl";
    public static final String INVITATION_LINK_PARAM_TENANTID = "tenantId";
    public static final String INVITATION_LINK_PARAM_ONBOARDINGID = "onboardingId";
    public static final String INVITATION_LINK_PARAM_USERID = "email";
    public static final String INVITATION_LINK_PARAM_EXTERNALID = "externalUserId";

    public static URLScheme extractUrl(Uri uri) {
        String rscServer = getAttributeFromUri(uri, INVITATION_LINK_PARAM_RSCSERVERURL);
        String authServer = getAttributeFromUri(uri, INVITATION_LINK_PARAM_AUTHSERVERURL);
        String tenantID = getAttributeFromUri(uri, INVITATION_LINK_PARAM_TENANTID);
        String onboardingID = getAttributeFromUri(uri, INVITATION_LINK_PARAM_ONBOARDINGID);
        String userID = getAttributeFromUri(uri, INVITATION_LINK_PARAM_USERID);
        if (onboardingID != null) {
            // Every space in the onboarding ID is turned into '+'; the other values are kept as
            // read.
            onboardingID = onboardingID.replaceAll(" ", "+");
        }
        String extUserId = getAttributeFromUri(uri, INVITATION_LINK_PARAM_EXTERNALID);
        return new URLScheme(rscServer, authServer, tenantID, onboardingID, userID, extUserId);
    }

    private static String getAttributeFromUri(Uri uri, String attribute) {
        String attributeValue = null;
        try {
            attributeValue = uri.getQueryParameter(attribute);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return attributeValue;
    }

    public static Uri toUri(URLScheme analyzedUrl) {
        if (analyzedUrl == null) {
            return null;
        }else{
            // Values are URL encoded. A null getter result is left out, so extractUrl reads it
            // back as null.
            return Uri.parse(FAKE_HOST +
                    queryParam(INVITATION_LINK_PARAM_RSCSERVERURL, analyzedUrl.getResourceServer()) +
                    queryParam(INVITATION_LINK_PARAM_AUTHSERVERURL, analyzedUrl.getAuthorizationServer()) +
                    queryParam(INVITATION_LINK_PARAM_TENANTID, analyzedUrl.getTenantId()) +
                    queryParam(INVITATION_LINK_PARAM_USERID, analyzedUrl.getUserID()) +
                    queryParam(INVITATION_LINK_PARAM_ONBOARDINGID, analyzedUrl.getOnboardingId()) +
                    queryParam(INVITATION_LINK_PARAM_EXTERNALID, analyzedUrl.getExternalUserID())
            );
        }
    }

    private static String queryParam(String name, String value) {
        // Each pair ends in '&', leaving a trailing '&' on the built link; e.g. tenantId "a b"
        // gives tenantId=a%20b&, while an empty string still gives tenantId=&.
        return value == null ? "" : name + "=" + Uri.encode(value) + "&";
    }
}
