package com.calnelio.tee.agentlibrary.pinning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.x500.X500Principal;

/**
 * The pinned client that the bootstrap agent and the SP-PA connectors send their requests
 * through, against an HTTPS server on loopback whose key is made here. The platform is told to
 * trust the server's certificate, so only the client's own pins stand between it and the server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientPinningTest {

    private static final String TRUST_STORE = "javax.net.ssl.trustStore";

    private HttpsServer server;
    private int requests;
    private String trustStore;
    private File platformTrust;

    @Before
    public void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=localhost");
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        builder.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        builder.setIssuerDN(name);
        builder.setSubjectDN(name);
        builder.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 3_600_000));
        builder.setPublicKey(keys.getPublic());
        builder.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate certificate = builder.generate(keys.getPrivate());

        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        serverKeys.load(null, null);
        serverKeys.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        platformTrust = File.createTempFile("trusted", ".p12");
        try (OutputStream out = new FileOutputStream(platformTrust)) {
            trusted.store(out, "trusted".toCharArray());
        }
        trustStore = System.getProperty(TRUST_STORE);
        System.setProperty(TRUST_STORE, platformTrust.getPath());
        System.setProperty(TRUST_STORE + "Password", "trusted");

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests++;
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        if (trustStore == null) {
            System.clearProperty(TRUST_STORE);
        } else {
            System.setProperty(TRUST_STORE, trustStore);
        }
        System.clearProperty(TRUST_STORE + "Password");
        platformTrust.delete();
    }

    private String url(String scheme) {
        return scheme + "://localhost:" + server.getAddress().getPort() + "/bootstrap";
    }

    @Test
    public void certificateOutsideThePinsIsRefused() {
        SSLHandshakeException refused = assertThrows(SSLHandshakeException.class,
                () -> new HttpClient().request(url("https"), null, "{}".getBytes(), HttpClient.METHOD_POST, null));
        Throwable cause = refused;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertEquals("No matching public key in chain.", cause.getMessage());
        assertEquals(0, requests);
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
