package com.calnelio.tee.agentlibrary.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.calnelio.tee.agentlibrary.LogConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * The pinned client that the bootstrap agent and the SP-PA connectors send their requests
 * through, against a server on loopback. The first commit's pin table is an empty encoded
 * literal, kept as it is, so no server's key can match a pin.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientPinningTest {

    private HttpServer server;
    private int requests;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String scheme) {
        return scheme + "://localhost:" + server.getAddress().getPort() + "/bootstrap";
    }

    @Test
    public void httpsServerOutsideThePinsGetsNoRequest() {
        assertThrows(Throwable.class,
                () -> new HttpClient().request(url("https"), null, "{}".getBytes(), HttpClient.METHOD_POST, null));
        assertEquals(0, requests);
    }

    @Test
    public void anErrorStatusWithoutABodyComesBackWithItsStatus() throws Exception {
        // the agent's logging mode, in which it takes plain HTTP
        LogConfig.setLogLevel((byte) 3);
        try {
            HttpResponse response = new HttpClient().request(url("http").replace("/bootstrap", "/gone"), null,
                    "{}".getBytes(), HttpClient.METHOD_POST, null);

            assertEquals(404, response.getStatusCode());
            assertEquals(0, response.getBody().length);
        } finally {
            LogConfig.setLogLevel((byte) 0);
        }
    }

    @Test
    public void plainHttpAndOtherMethodsAreRefusedBeforeConnecting() {
        HttpClient client = new HttpClient();
        assertThrows(HttpException2.class, () -> client.request(url("http"), null, null, HttpClient.METHOD_GET, null));
        assertThrows(HttpException2.class, () -> client.request(url("https"), null, null, "PUT", null));
        assertThrows(HttpException2.class, () -> client.request("", null, null, HttpClient.METHOD_GET, null));
        assertThrows(HttpException2.class, () -> client.request(url("https"),
                Collections.singletonMap("id", (String) null), null, HttpClient.METHOD_GET, null));
        assertEquals(0, requests);
    }
}
