/*
 * Runs the IAIK secure socket as a TLS client and as a listener against peers built on the JDK's
 * own TLS classes, all over loopback. One-time setup runs keytool to make RSA and EC keys and
 * merges them into one PKCS12 store. It then writes keystore and truststore files and puts their
 * paths and passwords into system properties, where the code under test reads them as the KS, TS
 * and TS2 aliases. Each test starts a peer task on a shared thread pool and drives the IAIK side
 * from the test thread. It then reads the task's Future, whose result or exception shows what the
 * peer saw.
 */
package com.wm.ext.iaik;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.cert.X509CertIf;
import com.wm.net.ISProxy;
import com.wm.util.Values;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLSocket;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IaikSecureSocketTest
{
    /**
     * Password for every store file, every key entry and each password setting below.
     */
    static final String PW = "changeit";
    /**
     * The first three settings give store file paths and the rest give passwords for stores or for
     * key aliases inside KS; keys() relies on this split at index 3.
     */
    static final String[] SETTINGS = { "watt.security.keystore.KS.file", "watt.security.truststore.TS.file", "watt.security.truststore.TS2.file",
        "wm.security.keystore.KS", "wm.security.keystore.KS.srv", "wm.security.keystore.KS.cli", "wm.security.keystore.KS.ec",
        "wm.security.truststore.TS", "wm.security.truststore.TS2" };
    /**
     * A cached pool gives each peer task its own thread, so several blocking accept calls can wait
     * at once.
     */
    static final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Holds every generated key with its chain under its alias; truststores and JDK contexts are
     * all cut from it.
     */
    static KeyStore ks;
    static File dir;

    /** Keys made by keytool: RSA srv (localhost) and cli, EC keys whose certificates carry extended key usages. */
    @BeforeAll
    static void keys() throws Exception
    {
        dir = Files.createTempDirectory("iaik").toFile();
        String[][] keys = { { "srv", "RSA", "CN=localhost", "san=dns:localhost,ip:127.0.0.1" }, { "cli", "RSA", "CN=Client", "EKU=clientAuth,serverAuth" },
            { "ec", "EC", "CN=Both", "EKU:critical=serverAuth,clientAuth" }, { "ecClient", "EC", "CN=ClientOnly", "EKU:critical=clientAuth" },
            { "ecLoose", "EC", "CN=Loose", "EKU=clientAuth" } };
        ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // All keytool processes start before any is awaited, so they run side by side; their
        // output is discarded and the exit code is the only failure signal.
        Process[] p = new Process[keys.length];
        for (int i = 0; i < keys.length; i++)
            p[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", new File(dir, keys[i][0]).getPath(),
                "-storetype", "PKCS12", "-storepass", PW, "-alias", keys[i][0], "-keyalg", keys[i][1], "-dname", keys[i][2], "-validity", "30", "-ext", keys[i][3])
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < keys.length; i++) {
            // A nonzero keytool exit fails setup here instead of as a missing-file error further
            // on.
            assertEquals(0, p[i].waitFor());
            KeyStore one = KeyStore.getInstance(new File(dir, keys[i][0]), PW.toCharArray());
            // Copies the single key from each keytool file into ks under the same alias and
            // password.
            ks.setKeyEntry(keys[i][0], one.getKey(keys[i][0], PW.toCharArray()), PW.toCharArray(), one.getCertificateChain(keys[i][0]));
        }
        // KS is all of ks; TS trusts srv and cli; TS2 trusts only ec, so neither RSA certificate
        // is trusted through it.
        System.setProperty(SETTINGS[0], store("ks.p12", null));
        System.setProperty(SETTINGS[1], store("ts.p12", "srv", "cli"));
        System.setProperty(SETTINGS[2], store("ts2.p12", "ec"));
        for (int i = 3; i < SETTINGS.length; i++)
            System.setProperty(SETTINGS[i], PW);
    }

    /** A truststore with the certificates of the keys; ks itself when there are none. */
    static String store(String name, String... aliases) throws Exception
    {
        // With null aliases the whole ks, key entries included, is written unchanged.
        KeyStore ts = ks;
        if (aliases != null) {
            ts = KeyStore.getInstance("PKCS12");
            ts.load(null, null);
            for (String a : aliases)
                ts.setCertificateEntry(a, ks.getCertificate(a));
        }
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            ts.store(out, PW.toCharArray());
        }
        return f.getPath();
    }

    @AfterAll
    static void clear()
    {
        // Only flat files are made in dir, so one level of deletes empties it before the directory
        // itself is deleted.
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
        for (String s : SETTINGS)
            System.clearProperty(s);
        // Interrupts peer tasks still blocked, such as servers whose Future a test never reads.
        pool.shutdownNow();
    }

    /**
     * Pairs alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Values values(Object... kv)
    {
        Values v = new Values();
        for (int i = 0; i < kv.length; i += 2)
            v.put((String)kv[i], kv[i + 1]);
        return v;
    }

    static X509Certificate cert(String alias) throws Exception
    {
        return (X509Certificate)ks.getCertificate(alias);
    }

    /** A JDK context showing the key alias (none when null) and trusting everything in ks. */
    static SSLContext jdk(String alias) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // A null alias leaves the key store empty, so the context offers no certificate of its
        // own.
        if (alias != null)
            keys.setKeyEntry(alias, ks.getKey(alias, PW.toCharArray()), PW.toCharArray(), ks.getCertificateChain(alias));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PW.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trust comes from ks, which holds every generated certificate.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** A JDK TLS server showing srv (and asking for a client certificate) that echoes one byte. */
    static Future<Certificate[]> jdkServer(ServerSocket ss, boolean plainFirst)
    {
        return pool.submit(() -> {
            // The listener closes once one connection is accepted, so each server task serves
            // exactly one client.
            try (ServerSocket s = ss; Socket plain = s.accept()) {
                // With plainFirst one byte is echoed in clear before TLS starts, for a client that
                // delays its handshake.
                if (plainFirst)
                    plain.getOutputStream().write(plain.getInputStream().read());
                // This createSocket overload layers a server-mode TLS socket over the accepted
                // connection; null means no bytes were read from it beforehand.
                javax.net.ssl.SSLSocket c = (javax.net.ssl.SSLSocket)jdk("srv").getSocketFactory().createSocket(plain, null, true);
                // Asks for a client certificate without demanding one, so the returned chain shows
                // whether the client sent any.
                c.setWantClientAuth(true);
                c.getOutputStream().write(c.getInputStream().read());
                c.getOutputStream().flush();
                Certificate[] chain = null;
                try {
                    // A client that sent no certificate leaves chain null, which tests check with
                    // assertNull.
                    chain = c.getSession().getPeerCertificates();
                } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
                }
                c.close();
                return chain;
            }
        });
    }

    /** A SOCKS5 proxy that takes the connect request and answers it as the JDK TLS server; gives the server name the client asked for. */
    static Future<String> socksServer(ServerSocket ss)
    {
        return pool.submit(() -> {
            try (ServerSocket s = ss; Socket plain = s.accept()) {
                DataInputStream in = new DataInputStream(plain.getInputStream());
                // The SOCKS5 greeting is a version byte and a method count; readUnsignedShort
                // reads both, the mask keeps the count, and the listed methods are skipped.
                in.readFully(new byte[in.readUnsignedShort() & 0xff]);
                // Answers version 5 with the no-authentication method.
                plain.getOutputStream().write(new byte[] { 5, 0 });
                byte[] request = new byte[4];
                // Request header: version, command, reserved byte, address type.
                in.readFully(request);
                // Skips the target address by type: 1 is four bytes, 4 is sixteen, otherwise a
                // length byte precedes a name; the extra two bytes are the port.
                in.readFully(new byte[(request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.read()) + 2]);
                // A success reply with a zero IPv4 bound address and port; from here on the
                // connection carries the client's TLS directly.
                plain.getOutputStream().write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
                javax.net.ssl.SSLSocket c = (javax.net.ssl.SSLSocket)jdk("srv").getSocketFactory().createSocket(plain, null, true);
                c.getOutputStream().write(c.getInputStream().read());
                c.getOutputStream().flush();
                // The first SNI host name the client sent, or null if it sent none.
                List<SNIServerName> names = ((ExtendedSSLSession)c.getSession()).getRequestedServerNames();
                return names.isEmpty() ? null : ((SNIHostName)names.get(0)).getAsciiName();
            }
        });
    }

    /**
     * Sends one byte and returns the peer's reply, or -1 if the stream ends first.
     */
    static int echo(Socket s, int b) throws IOException
    {
        s.getOutputStream().write(b);
        s.getOutputStream().flush();
        return s.getInputStream().read();
    }

    @Test
    void clientHandshakesAndVerifiesHostName() throws Exception
    {
        // Port 0 picks a free port, and the loopback bind keeps the peer local.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Future<Certificate[]> server = jdkServer(ss, false);
        IaikSecureSocket f = new IaikSecureSocket();
        f.setup();
        try (Socket s = f.createSocket("127.0.0.1", ss.getLocalPort())) {
            IaikSecureSocket.startHandshake(s);
            assertTrue(IaikSecureSocket.verifyHostName("localhost", (SSLSocket)s, "true"));
            assertFalse(IaikSecureSocket.verifyHostName("example.com", (SSLSocket)s, "true"));
            assertEquals(7, echo(s, 7));
        }
        // The JDK server asked for a client certificate; null shows this client sent none.
        assertNull(server.get());

        // through a SOCKS proxy the socket names the server it reaches, not the proxy
        ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Future<String> named = socksServer(proxy);
        // The proxy receives the connect request, and the name it reports must be the target host,
        // not the proxy's address.
        try (Socket s = f.createSocket("server.invalid", 8443, values("proxy", new ISProxy(Proxy.Type.SOCKS, "127.0.0.1", proxy.getLocalPort())))) {
            assertEquals(4, echo(s, 4));
        }
        assertEquals("server.invalid", named.get());
    }

    @Test
    void clientRules() throws Exception
    {
        // a truststore that holds the server's certificate, and client credentials from the values
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Future<Certificate[]> server = jdkServer(ss, false);
        // TS holds the srv certificate, and KS with alias cli supplies the client key that the
        // server later reports.
        try (Socket s = new IaikSecureSocket().createSocket("127.0.0.1", ss.getLocalPort(), values("trustStore", "TS", "keyStore", "KS", "alias", "cli"))) {
            assertEquals(3, echo(s, 3));
            assertTrue(IaikSecureSocket.verifyHostName("127.0.0.1", (SSLSocket)s, "log"));
            assertFalse(IaikSecureSocket.verifyHostName("localhost", (SSLSocket)s, "false"));
        }
        // The first certificate the JDK server saw is the cli certificate.
        assertEquals(cert("cli"), server.get()[0]);

        // a truststore without it refuses the server
        ServerSocket ss2 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Its Future is dropped; only the client's failure is checked.
        jdkServer(ss2, false);
        // TS2 trusts only the ec certificate, so the srv certificate fails verification during the
        // handshake.
        Socket s2 = new IaikSecureSocket().createSocket("127.0.0.1", ss2.getLocalPort(), values("trustStore", "TS2"));
        assertThrows(IOException.class, () -> IaikSecureSocket.startHandshake(s2));
        s2.close();

        // without automatic handshake the socket stays plain until startHandshake, then runs TLS over it
        ServerSocket ss3 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server = jdkServer(ss3, true);
        IaikSecureSocket f = new IaikSecureSocket();
        // With automatic handshake off, creating the socket leaves the connection plain.
        f.setAutoHandshake(false);
        // With no socket yet, startHandshake reports false.
        assertFalse(f.startHandshake());
        try (Socket s = f.newSocket("127.0.0.1", ss3.getLocalPort())) {
            // This clear byte meets the server's plainFirst echo; only after it does TLS start
            // over the same connection.
            f.getSocketOutputStream().write(5);
            assertEquals(5, f.getSocketInputStream().read());
            assertTrue(f.startHandshake());
            assertEquals(9, echo(s, 9));
        }
        // Null again: no client certificate was sent.
        assertNull(server.get());
    }

    /** Accepts one connection on the listener, handshakes it and gives its client credentials. */
    static Future<Object[]> accept(IaikSecureSocket f, ServerSocket ss, boolean checkClientCert)
    {
        return pool.submit(() -> {
            // Handshake failures on this pool thread reach the test as the cause of the
            // ExecutionException from get.
            try (ServerSocket s = ss; Socket c = s.accept()) {
                f.handleHandshake(c, checkClientCert);
                Object[] creds = IaikSecureSocket.getClientCredentials(c);
                // The echo completes the client's one-byte exchange after the credentials are
                // read.
                c.getOutputStream().write(c.getInputStream().read());
                return creds;
            }
        });
    }

    /** Connects a JDK client showing the key alias (none when null) and echoes a byte. */
    static void connect(ServerSocket ss, String alias) throws Exception
    {
        try (Socket s = jdk(alias).getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
            echo(s, 1);
        } catch (IOException e) {
            // the listener closed the connection
        }
    }

    static ServerSocket listen(IaikSecureSocket f, String trustStore, String alias, String clientAuth) throws IOException
    {
        // Listens on loopback with port 0 and backlog 5; a null alias or clientAuth is passed on
        // as a null value.
        return f.createServerSocket(0, 5, InetAddress.getLoopbackAddress(), values("keyStore", "KS", "alias", alias, "trustStore", trustStore, "clientAuth", clientAuth));
    }

    @Test
    void listenerChecksClientCertificate() throws Exception
    {
        IaikSecureSocket f = new IaikSecureSocket();
        ServerSocket ss = listen(f, "TS", "srv", "require");
        Future<Object[]> accepted = accept(f, ss, true);
        connect(ss, "cli");
        Object[] creds = accepted.get();
        // The keytool cli certificate is self-signed, so the credentials are a single X509CertIf.
        assertEquals(1, creds.length);
        assertTrue(creds[0] instanceof X509CertIf);

        ss = listen(f, "TS", "srv", "require");
        accepted = accept(f, ss, true);
        connect(ss, null);
        // Under require, a client with no certificate fails the accepting side, and the message is
        // on the ExecutionException's cause.
        assertEquals("The peer sent no certificate chain", assertThrows(Exception.class, accepted::get).getCause().getMessage());
    }

    @Test
    void listenerRulesAndErrors() throws Exception
    {
        // a client whose certificate the truststore does not hold
        IaikSecureSocket f = new IaikSecureSocket();
        // TS2 lacks the cli certificate, so even under request a presented chain it cannot verify
        // is refused.
        ServerSocket ss = listen(f, "TS2", "srv", "request");
        Future<Object[]> accepted = accept(f, ss, true);
        connect(ss, "cli");
        assertEquals("The peer's certificate chain is not trusted", assertThrows(Exception.class, accepted::get).getCause().getMessage());

        // certificates only requested: a client may go without one
        f = new IaikSecureSocket();
        ss = listen(f, "TS", "srv", "request");
        accepted = accept(f, ss, true);
        connect(ss, null);
        // Null credentials when the client sent no certificate.
        assertNull(accepted.get());
        f.cleanup();

        // the key must be an RSA key, and named
        assertEquals("The listener needs an RSA key, not EC",
            assertThrows(IOException.class, () -> listen(new IaikSecureSocket(), "TS", "ec", null)).getMessage());
        // Both failures arise while creating the listener, before any connection exists.
        assertEquals("No key alias is set for the listener",
            assertThrows(IOException.class, () -> listen(new IaikSecureSocket(), "TS", null, null)).getMessage());
    }

    @Test
    void protocolVersions()
    {
        String min = "watt.net.ssl.client.handshake.minVersion";
        // With the setting unset, the client minimum comes back as 2 and both server settings as
        // 769.
        assertEquals(2, IaikSecureSocket.getProtocolVersion(min));
        assertEquals(769, IaikSecureSocket.getProtocolVersion(IaikSecureSocket.SERVER_MAX_VERSION_PROP));
        assertEquals(769, IaikSecureSocket.getProtocolVersion(IaikSecureSocket.SERVER_MIN_VERSION_PROP));
        try {
            System.setProperty(min, "sslv3");
            // sslv3 gives 768 and tlsv1 gives 769, while tlsv1.3 gives 2, the same as the unset
            // case.
            assertEquals(768, IaikSecureSocket.getProtocolVersion(min));
            System.setProperty(min, "tlsv1");
            assertEquals(769, IaikSecureSocket.getProtocolVersion(min));
            System.setProperty(min, "tlsv1.3");
            assertEquals(2, IaikSecureSocket.getProtocolVersion(min));
        } finally {
            // Cleared in finally so a failed assertion cannot leak the setting into other tests.
            System.clearProperty(min);
        }
    }

    @Test
    void extendedKeyPurpose() throws Exception
    {
        // ec lists both purposes in a critical extension and passes.
        assertTrue(IaikSecureSocket.verifyExtendedKeyPurpose(new Certificate[] { cert("ec") }, "true"));
        // ecClient lists only clientAuth as critical and fails, while ecLoose lists the same
        // purpose non-critical and passes.
        assertFalse(IaikSecureSocket.verifyExtendedKeyPurpose(new Certificate[] { cert("ecClient") }, "true"));
        assertTrue(IaikSecureSocket.verifyExtendedKeyPurpose(new Certificate[] { cert("ecLoose") }, "true"));
        // srv carries no extended key usage and passes; an empty chain fails.
        assertTrue(IaikSecureSocket.verifyExtendedKeyPurpose(new Certificate[] { cert("srv") }, "true"));
        assertFalse(IaikSecureSocket.verifyExtendedKeyPurpose(new Certificate[0], "true"));
    }

    @Test
    void cipherSuiteRules()
    {
        // a custom listener list: named suites only, strong ones when so set
        try {
            System.setProperty("watt.net.ssl.server.cipherSuiteList", "TLS_AES_128_GCM_SHA256,SSL_RSA_WITH_DES_CBC_SHA,NO_SUCH_SUITE");
            System.setProperty("watt.net.ssl.server.strongcipheronly", "true");
            SSLServerContext ctx = new SSLServerContext(null);
            IaikSecureSocket.setupCipherSuiteList(ctx);
            // Of the three names only the AES-GCM suite remains: the unknown name is dropped and
            // the DES suite is excluded under strongcipheronly.
            assertArrayEquals(new CipherSuite[] { CipherSuite.TLS_AES_128_GCM_SHA256 }, ctx.getEnabledCipherSuites());
        } finally {
            System.clearProperty("watt.net.ssl.server.cipherSuiteList");
            System.clearProperty("watt.net.ssl.server.strongcipheronly");
        }
    }
}
