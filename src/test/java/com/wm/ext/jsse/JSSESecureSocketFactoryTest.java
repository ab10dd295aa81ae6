/*
 * Runs the JSSE socket factory as a TLS client and as a listener over loopback. Setup uses
 * TestKeys to make a CA that signs a localhost server key and a client key, stored with their
 * chains in one keystore. TS trusts the CA and TS2 trusts only an unrelated self-signed
 * certificate. File paths and passwords go into system properties under the KS, TS and TS2
 * aliases. In each listener test a pool thread accepts one connection and the test thread
 * connects; the Future then yields the client chain the factory reports, or the failure.
 */
package com.wm.ext.jsse;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.security.ClientSecurityCredentials;
import com.wm.security.TestKeys;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Values;

import iaik.security.ssl.KeyAndCert;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JSSESecureSocketFactoryTest
{
    /**
     * Store file paths first, then from index 3 passwords for the stores and for the srv and cli
     * keys, a split that keys() relies on.
     */
    static final String[] SETTINGS = { "watt.security.keystore.KS.file", "watt.security.truststore.TS.file", "watt.security.truststore.TS2.file",
        "wm.security.keystore.KS", "wm.security.keystore.KS.srv", "wm.security.keystore.KS.cli", "wm.security.truststore.TS", "wm.security.truststore.TS2" };
    /**
     * Each accept task gets its own thread, so a blocking accept never holds up another.
     */
    static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Kept to compare against the chains that listeners report.
     */
    static X509Certificate ca, cli;
    /**
     * Its private key builds the credentials given as key and certificate instead of by alias.
     */
    static KeyPair cliKey;

    @BeforeAll
    static void keys() throws Exception
    {
        KeyPair caKey = TestKeys.keyPair(), srvKey = TestKeys.keyPair(), otherKey = TestKeys.keyPair();
        cliKey = TestKeys.keyPair();
        ca = TestKeys.cert("CA", caKey.getPublic(), "CA", caKey.getPrivate(), true, -1, 30);
        cli = TestKeys.cert("Client", cliKey.getPublic(), "CA", caKey.getPrivate(), false, -1, 30);
        KeyStore ks = TestKeys.newStore(), ts = TestKeys.newStore(), ts2 = TestKeys.newStore();
        char[] pw = TestKeys.PASSWORD.toCharArray();
        // The srv chain ends in ca, so a client that trusts only ca can verify it; the leaf
        // subject is localhost.
        ks.setKeyEntry("srv", srvKey.getPrivate(), pw, new Certificate[] {
            TestKeys.cert("localhost", srvKey.getPublic(), "CA", caKey.getPrivate(), false, -1, 30), ca });
        ks.setKeyEntry("cli", cliKey.getPrivate(), pw, new Certificate[] { cli, ca });
        ts.setCertificateEntry("ca", ca);
        // A self-signed certificate unrelated to ca, so nothing the listener presents verifies
        // against TS2.
        ts2.setCertificateEntry("other", TestKeys.cert("Other", otherKey.getPublic(), "Other", otherKey.getPrivate(), true, -1, 30));
        System.setProperty(SETTINGS[0], TestKeys.save(ks));
        System.setProperty(SETTINGS[1], TestKeys.save(ts));
        System.setProperty(SETTINGS[2], TestKeys.save(ts2));
        for (int i = 3; i < SETTINGS.length; i++)
            System.setProperty(SETTINGS[i], TestKeys.PASSWORD);
    }

    @AfterAll
    static void clear()
    {
        for (String s : SETTINGS)
            System.clearProperty(s);
        pool.shutdownNow();
    }

    /**
     * Pairs alternating key and value arguments into Values.
     */
    static Values values(Object... kv)
    {
        Values v = new Values();
        for (int i = 0; i < kv.length; i += 2)
            v.put((String)kv[i], kv[i + 1]);
        return v;
    }

    static Values listener(String clientAuth)
    {
        // A listener on KS key srv trusting TS; a null clientAuth is passed on as a null value.
        return values("keyStore", "KS", "alias", "srv", "trustStore", "TS", "clientAuth", clientAuth);
    }

    /** Accepts one connection and gives the client's chain as the factory reports it. */
    static Future<X509Certificate[]> accept(JSSESecureSocketFactory f, ServerSocket ss)
    {
        return pool.submit(() -> {
            try (ServerSocket s = ss; Socket c = s.accept()) {
                // Gives null when the client sent no certificate; a failure reaches the test as
                // the cause of the ExecutionException.
                return f.getCertificateChain(c);
            }
        });
    }

    static SSLSocket connect(Values client, int port) throws IOException
    {
        // Each call builds a fresh factory from the client values.
        return (SSLSocket)new JSSESecureSocketFactory(client).createSocket("127.0.0.1", port);
    }

    @Test
    void clientHandshakesWithTruststoreAlias() throws Exception
    {
        JSSESecureSocketFactory server = new JSSESecureSocketFactory();
        ServerSocket ss = server.createServerSocket(0, 5, listener(null));
        Future<X509Certificate[]> accepted = accept(server, ss);
        try (SSLSocket s = connect(values("trustStore", "TS"), ss.getLocalPort())) {
            // TLSv1.2 is the protocol negotiated with the factory's own listener here.
            assertEquals("TLSv1.2", s.getSession().getProtocol());
            assertEquals("CN=localhost", ((X509Certificate)s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
        }
        // No client certificate was offered.
        assertNull(accepted.get());

        // a factory made without values takes the truststore from the settings
        ServerSocket ss2 = server.createServerSocket(0, 5, listener(null));
        // Its Future is dropped; the listener only has to answer this one handshake.
        accept(server, ss2);
        // A factory with no values reads the truststore alias from this setting.
        System.setProperty("watt.security.trustStoreAlias", "TS");
        try (SSLSocket s = (SSLSocket)new JSSESecureSocketFactory().createSocket("127.0.0.1", ss2.getLocalPort())) {
            assertEquals("TLSv1.2", s.getSession().getProtocol());
        } finally {
            System.clearProperty("watt.security.trustStoreAlias");
        }
    }

    @Test
    void serverSeesClientCredentials() throws Exception
    {
        JSSESecureSocketFactory server = new JSSESecureSocketFactory();
        ServerSocket ss = server.createServerSocket(0, 5, listener("require"));
        Future<X509Certificate[]> accepted = accept(server, ss);
        // Credentials by keystore and key alias, for a listener that requires a certificate.
        connect(values("trustStore", "TS", "clientSecurityCredentials", new ClientSecurityCredentials("KS", "cli")), ss.getLocalPort()).close();
        X509Certificate[] chain = accepted.get();
        // The reported chain is the cli leaf followed by ca, as stored in KS.
        assertEquals(2, chain.length);
        assertEquals(cli, chain[0]);
        assertEquals(ca, chain[1]);

        // credentials given as key and certificate rather than by alias
        ClientSecurityCredentials creds = new ClientSecurityCredentials();
        // Key and certificate are given directly, the certificate re-parsed as an IAIK certificate
        // from its JDK encoding.
        creds.setKeyAndCert(new KeyAndCert(new iaik.x509.X509Certificate[] { new iaik.x509.X509Certificate(cli.getEncoded()) }, cliKey.getPrivate()));
        ss = server.createServerSocket(0, 5, listener("require"));
        accepted = accept(server, ss);
        connect(values("trustStore", "TS", "clientSecurityCredentials", creds), ss.getLocalPort()).close();
        // The leaf still equals cli.
        assertEquals(cli, accepted.get()[0]);
    }

    @Test
    void untrustedServerIsRefused() throws Exception
    {
        JSSESecureSocketFactory server = new JSSESecureSocketFactory();
        ServerSocket ss = server.createServerSocket(0, 5, listener(null));
        accept(server, ss);
        // TS2 does not trust ca, so the client refuses the server.
        assertThrows(IOException.class, () -> connect(values("trustStore", "TS2"), ss.getLocalPort()));

        // a protocol the JDK does not know fails the connection, and its socket is closed
        try (ServerSocket plain = new ServerSocket(0)) {
            // The listener's backlog completes the TCP connection even though nothing accepts it.
            JSSESecureSocketFactory f = new JSSESecureSocketFactory(values("trustStore", "TS", "jsseEnabledProtocols", "SSLv2"));
            assertThrows(IOException.class, () -> f.createSocket("127.0.0.1", plain.getLocalPort()));
            // After each failure the factory's gSocket field is checked closed, for both
            // createSocket overloads.
            assertTrue(f.gSocket.isClosed());
            assertThrows(IOException.class, () -> f.createSocket("127.0.0.1", plain.getLocalPort(), values(), SSLContext.getDefault()));
            assertTrue(f.gSocket.isClosed());

            // a server that never answers ends a manual handshake after the handshake timeout
            System.setProperty("watt.net.ssl.server.clientHandshakeTimeout", "300");
            JSSESecureSocketFactory silent = new JSSESecureSocketFactory(values("trustStore", "TS"));
            silent.setAutoHandshake(false);
            try (Socket s = silent.createSocket("127.0.0.1", plain.getLocalPort())) {
                // assertTimeoutPreemptively runs the call on another thread and gives up after 10
                // seconds, so a hang fails the test instead of blocking the suite.
                assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(SocketTimeoutException.class, silent::startHandshake));
            } finally {
                System.clearProperty("watt.net.ssl.server.clientHandshakeTimeout");
            }
        }
    }

    @Test
    void listenerAcceptsTlsClient() throws Exception
    {
        JSSESecureSocketFactory server = new JSSESecureSocketFactory();
        SSLServerSocket ss = (SSLServerSocket)server.createServerSocket(0, 5, listener("request"));
        // Under request the listener wants, but does not need, a client certificate.
        assertTrue(ss.getWantClientAuth());
        Future<X509Certificate[]> accepted = accept(server, ss);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ISKeyStoreAccessorUtil.getTrustStore("TS"));
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers: this client has no certificate to send.
        ctx.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket s = (SSLSocket)ctx.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
            s.startHandshake();
            assertTrue(s.getSession().isValid());
        }
        // a client without a certificate is let in when certificates are only requested
        assertNull(accepted.get());
    }

    @Test
    void requireRefusesClientWithoutCertificate() throws Exception
    {
        JSSESecureSocketFactory server = new JSSESecureSocketFactory();
        ServerSocket ss = server.createServerSocket(0, 5, listener("require"));
        Future<X509Certificate[]> accepted = accept(server, ss);
        // Both sides fail: the client's handshake and the accepting side's chain check.
        assertThrows(IOException.class, () -> connect(values("trustStore", "TS"), ss.getLocalPort()));
        ExecutionException e = assertThrows(ExecutionException.class, accepted::get);
        assertEquals("The peer sent no certificate chain", e.getCause().getMessage());
    }

    @Test
    void listenerSettingsAndErrors() throws Exception
    {
        JSSESecureSocketFactory f = new JSSESecureSocketFactory();
        // keystore, key alias and truststore must be named (by the values or the settings)
        assertEquals("No keystore alias is set for the listener",
            assertThrows(IOException.class, () -> f.createServerSocket(0, 5, values("alias", "srv", "trustStore", "TS"))).getCause().getMessage());
        // Each reason is on the IOException's cause, not on the exception itself.
        assertEquals("No key alias is set for the listener",
            assertThrows(IOException.class, () -> f.createServerSocket(0, 5, values("keyStore", "KS", "trustStore", "TS"))).getCause().getMessage());
        assertEquals("No truststore alias is set for the listener",
            assertThrows(IOException.class, () -> f.createServerSocket(0, 5, values("keyStore", "KS", "alias", "srv"))).getCause().getMessage());
        // A keystore alias with no settings behind it also fails.
        assertThrows(IOException.class, () -> f.createServerSocket(0, 5, values("keyStore", "NONE", "alias", "srv", "trustStore", "TS")));

        // protocols from the values; cipher suites from the setting, as names or a file of names
        Values v = listener(null);
        // Only TLSv1.3 comes from the values and replaces the default protocol list.
        v.put("jsseEnabledProtocols", "TLSv1.3");
        String suite = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256";
        // Unknown names in the setting are dropped, leaving only the named suite.
        System.setProperty(JSSESecureSocketFactory.SERVER_CIPHERS_PROP, suite + ",NO_SUCH_SUITE");
        try (SSLServerSocket ss = (SSLServerSocket)f.createServerSocket(0, 5, v)) {
            assertArrayEquals(new String[] { "TLSv1.3" }, ss.getEnabledProtocols());
            assertArrayEquals(new String[] { suite }, ss.getEnabledCipherSuites());
        }
        File list = File.createTempFile("ciphers", ".txt");
        list.deleteOnExit();
        // One suite name per line, kept in file order in the enabled list.
        Files.writeString(list.toPath(), "TLS_AES_128_GCM_SHA256\n" + suite + "\n");
        System.setProperty(JSSESecureSocketFactory.SERVER_CIPHERS_PROP, list.getPath());
        try (SSLServerSocket ss = (SSLServerSocket)f.createServerSocket(0, 5, v)) {
            assertArrayEquals(new String[] { "TLS_AES_128_GCM_SHA256", suite }, ss.getEnabledCipherSuites());
        }
        // A path to a missing file fails listener creation with a message naming both the path and
        // the setting.
        System.setProperty(JSSESecureSocketFactory.SERVER_CIPHERS_PROP, list.getPath() + ".missing");
        IOException e = assertThrows(IOException.class, () -> f.createServerSocket(0, 5, v));
        // Cleared before the assertion so a failed check cannot leave the setting behind.
        System.clearProperty(JSSESecureSocketFactory.SERVER_CIPHERS_PROP);
        assertTrue(e.getMessage().endsWith(list.getPath() + ".missing named by " + JSSESecureSocketFactory.SERVER_CIPHERS_PROP + " not found"));

        // a listener on the default keystore and key alias keeps only its own truststore as a property
        System.setProperty("watt.security.ssl.keyStoreAlias", "KS");
        System.setProperty("watt.security.ssl.keyAlias", "srv");
        JSSESecureSocketFactory d = new JSSESecureSocketFactory();
        try (ServerSocket ss = d.createServerSocket(0, 5, values("trustStore", "TS"))) {
            Values p = d.getProperties(new Values());
            // Only values given explicitly appear in the properties: keyStore and alias are null
            // and trustStore is TS.
            assertArrayEquals(new Object[] { null, null, "TS" }, new Object[] { p.get("keyStore"), p.get("alias"), p.get("trustStore") });
        } finally {
            System.clearProperty("watt.security.ssl.keyStoreAlias");
            System.clearProperty("watt.security.ssl.keyAlias");
        }
    }
}
