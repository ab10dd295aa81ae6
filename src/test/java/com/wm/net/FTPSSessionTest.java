/*
 * Exercises FTPSSession against one local FTP server with explicit TLS, which is started before
 * the tests and stopped after them. The short constructor yields IAIK sockets, while the long one,
 * given keystore and truststore aliases, yields JSSE sockets. The tests log in, list and fetch
 * files, and send raw commands. They check active and passive data connections with and without
 * protection, and check that each failure carries its bundle key. The session flags
 * controlSecured, dataSecured and sentProtCmdOnce, and the sockets sock and sk, are read directly
 * to see what the session negotiated.
 */
package com.wm.net;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.resources.FtpExceptionBundle;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FTPSSessionTest
{
    /**
     * The two files the test server puts in the user's home, in the order ls is expected to return
     * them.
     */
    static final String[] FILES = { "a.txt", "b.txt" };
    static FtpTestServer ftp;

    @BeforeAll
    static void start() throws Exception
    {
        ftp = new FtpTestServer(true);
    }

    @AfterAll
    static void stop()
    {
        ftp.stop();
    }

    /**
     * Builds a session through the long constructor; active and secureData vary per test, and the
     * truststore alias lets a test pass one that cannot be opened.
     */
    static FTPSSession jsse(boolean active, boolean secureData, String trustStore) throws Exception
    {
        return new FTPSSession("127.0.0.1", ftp.port, "user", "pw", null, 0, active, 10, null, null, secureData,
            FTPSSession.AUTH_TLS, "FKS", "cli", trustStore, true, null);
    }

    static String key(ftpCException e)
    {
        return e.getExceptionInfo().getKey();
    }

    @Test
    void iaikPath() throws Exception
    {
        FTPSSession s = new FTPSSession("127.0.0.1", ftp.port, "user", "pw", 0, false, 10, true);
        // logged in over the TLS control channel
        assertTrue(s.controlSecured);
        // The control socket from the short constructor is an IAIK socket that holds the server's
        // certificate chain.
        assertNotNull(((iaik.security.ssl.SSLSocket)s.sock).getPeerCertificateChain());
        assertArrayEquals(FILES, s.ls(null));
        assertTrue(s.dataSecured && ((iaik.security.ssl.SSLSocket)s.sk).getPeerCertificateChain() != null);
        s.disconnect();
        // Disconnect closes the control socket and clears both secured flags.
        assertTrue(s.sock.isClosed() && !s.controlSecured && !s.dataSecured);
    }

    @Test
    void loginAndAuthRefused() throws Exception
    {
        ftpCException e = assertThrows(ftpCException.class, () -> new FTPSSession("127.0.0.1", ftp.port, "user", "bad", 0, false, 10, true));
        assertEquals(FtpExceptionBundle.FTP_LOGIN_FAILED, key(e));
        FtpTestServer plain = new FtpTestServer(false);
        try {
            // The server without TLS refuses AUTH, so the session fails before login, and the
            // message ends with the reply code.
            e = assertThrows(ftpCException.class, () -> new FTPSSession("127.0.0.1", plain.port, "user", "pw", 0, false, 10, true));
            assertEquals(FtpExceptionBundle.FTP_AUTH_CMD_ERR, key(e));
            assertTrue(e.getMessage().endsWith("431"), e.getMessage());
        } finally {
            // Stops the server directly, because plain.stop() would also clear the system
            // properties that the shared TLS server's client still needs.
            plain.server.stop();
        }
    }

    @Test
    void jssePath() throws Exception
    {
        FTPSSession s = jsse(false, true, "FTS");
        // logged in over the TLS control channel
        assertTrue(s.controlSecured);
        // The JSSE control channel negotiates TLSv1.2 with the test server.
        assertEquals("TLSv1.2", ((SSLSocket)s.sock).getSession().getProtocol());
        assertArrayEquals(FILES, s.ls(null));
        assertTrue(s.dataSecured && s.sk instanceof SSLSocket);
        s.disconnect();
        assertTrue(s.sock.isClosed() && !s.controlSecured && !s.dataSecured);
    }

    @Test
    void repliesAndFailures() throws Exception
    {
        FTPSSession s = jsse(false, true, "FTS");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.get("a.txt", out);
        // get writes the retrieved file's bytes into the given stream.
        assertEquals("alpha", out.toString());
        // FEAT answers on several lines; all of them are read, so the next reply is NOOP's
        assertEquals(211, s.ftpCmd("FEAT"));
        assertTrue(s.reply.contains("\n") && s.reply.endsWith("211 End"), s.reply);
        assertEquals(200, s.ftpCmd("NOOP"));
        // a refused transfer closes its data socket and leaves the session usable
        ftpCException e = assertThrows(ftpCException.class, () -> s.get("missing.txt", new ByteArrayOutputStream()));
        assertEquals(FtpExceptionBundle.FTP_CMD_ERROR, key(e));
        // After the refused RETR, the data socket is closed, and the listing on the next line
        // still works.
        assertTrue(s.sk.isClosed());
        assertArrayEquals(FILES, s.ls(null));
        s.disconnect();
        int closed;
        // Binding port 0 and closing the socket yields a local port with nothing listening on it,
        // so connecting there fails with the connect error.
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        final int p = closed;
        e = assertThrows(ftpCException.class, () -> new FTPSSession("127.0.0.1", p, "user", "pw", 0, false, 10, true));
        assertEquals(FtpExceptionBundle.FTP_CONNECT_ERROR, key(e));
    }

    @Test
    void dataConnectionRules() throws Exception
    {
        // active mode, JSSE then IAIK: the client listens with TLS and takes the client role on the accepted socket
        FTPSSession s = jsse(true, true, "FTS");
        assertArrayEquals(FILES, s.ls(null));
        assertTrue(s.dataSecured && s.sk instanceof SSLSocket);
        s.disconnect();
        // The same active-mode check through the short constructor, whose data socket is an IAIK
        // socket.
        s = new FTPSSession("127.0.0.1", ftp.port, "user", "pw", 0, true, 10, true);
        assertArrayEquals(FILES, s.ls(null));
        assertTrue(s.dataSecured && ((iaik.security.ssl.SSLSocket)s.sk).getPeerCertificateChain() != null);
        s.disconnect();
        // no secure data: PROT C once, then plain data connections
        s = jsse(false, false, "FTS");
        assertArrayEquals(FILES, s.ls(null));
        // With secureData false, PROT is sent once and the data socket is a plain socket.
        assertTrue(s.sentProtCmdOnce && !s.dataSecured && !(s.sk instanceof SSLSocket));
        s.disconnect();
        // the truststore alias reaches the factory: one it can't open fails the TLS setup
        ftpCException e = assertThrows(ftpCException.class, () -> jsse(false, true, "NOPE"));
        // A truststore alias that no settings describe makes the TLS setup fail with its own key.
        assertEquals(FtpExceptionBundle.FTP_SSL_SETUP_ERR, key(e));
    }
}
