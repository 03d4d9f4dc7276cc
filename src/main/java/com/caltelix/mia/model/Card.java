/*
 * Bundles an authenticator, its credentials, branding metadata, a resource list and a URL scheme
 * into one serializable card. The two-argument constructor starts with empty metadata and an empty
 * resource list. The no-argument constructor leaves every field null, and the three-argument one
 * leaves the authenticator and URL scheme null. Both tenant lookup and equality read urlScheme, so
 * it must be set before getTenant or equals is called.
 */
package com.caltelix.mia.model;

import com.github.garrevik.moauth.Authenticator;
import com.github.garrevik.moauth.credentials.MoAuthCredentials;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Card implements Serializable {

    public Card(Authenticator authenticator, MoAuthCredentials credentials) {
        this.authenticator = authenticator;
        this.credentials = credentials;
        this.cardMeta = new CardMeta();
        this.resources = new ArrayList<Resource>();
    }

    public Card() {

    }

    public Card(MoAuthCredentials credentials, CardMeta cardMeta, List<Resource> resources) {
        this.credentials = credentials;
        this.cardMeta = cardMeta;
        this.resources = resources;
    }

    private Authenticator authenticator;

    private MoAuthCredentials credentials;
    // Card Settings
    private CardMeta cardMeta;

    // Resources
    private List<Resource> resources;

    private URLScheme urlScheme;

    public URLScheme getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(URLScheme urlScheme) {
        this.urlScheme = urlScheme;
    }

    /**
     * Throws NullPointerException while urlScheme is still null, which none of the constructors
     * set.
     */
    public String getTenant() {
        return this.urlScheme.getTenantId();
    }

    // Cards are equal when tenant and client secret match
    @Override
    public boolean equals(Object objectToCompare) {
        // Both cards need a URL scheme and credentials here. The tenant is compared first and the
        // client secret only when the tenants match, so two cards with the same secret but
        // different tenants are not equal.
        if (objectToCompare instanceof Card) {
            Card card = (Card) objectToCompare;
            if (card.getTenant().equals(this.getTenant()) && card.getCredentials().getClientSecret().equals(this.getCredentials().getClientSecret())) {
                return true;
            }
        }

        return false;
    }

    public MoAuthCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(MoAuthCredentials credentials) {
        this.credentials = credentials;
    }

    public CardMeta getCardMeta() {
        return cardMeta;
    }

    public void setCardMeta(CardMeta cardMeta) {
        this.cardMeta = cardMeta;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(Authenticator authenticator) {
        this.authenticator = authenticator;
    }
}
