/*
 * Holds a mutable request URL and a fixed timeout. BsaConnection.send reads the URL, then replaces
 * it with the server-supplied next URL after each exchange.
 */
package com.welrotec.teecompatibility.bsa;

final class ConnectionTarget {

    private String url;
    private final int timeout;

    ConnectionTarget(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    String getUrl() {
        return url;
    }

    int getTimeout() {
        return timeout;
    }

    void setUrl(String url) {
        this.url = url;
    }

}
