package com.wm.net;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.resources.FtpExceptionBundle;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FTPSessionTest
{
    static FtpTestServer ftp;

    @BeforeAll
    static void start() throws Exception
    {
        ftp = new FtpTestServer(false);
    }

    @AfterAll
    static void stop()
    {
        ftp.stop();
    }

    static String key(ftpCException e)
    {
        return e.getExceptionInfo().getKey();
    }

    @Test
    void transferAndListingPassiveAndActive() throws Exception
    {
        for (boolean active : new boolean[] { false, true }) {
            FTPSession s = new FTPSession("127.0.0.1", ftp.port, "user", "pw", 0, active, 10);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.get("a.txt", out);
            assertEquals("alpha", out.toString());
            assertArrayEquals(new String[] { "a.txt", "b.txt" }, s.ls(null), "active " + active);
            assertEquals(226, s.rc);
            s.disconnect();
            assertTrue(s.sock.isClosed());
        }
    }

    @Test
    void repliesAndFailures() throws Exception
    {
        FTPSession s = new FTPSession("127.0.0.1", ftp.port, "user", "pw", 0, false, 10);
        // FEAT answers on several lines; all of them are read, so the next reply is NOOP's
        assertEquals(211, s.ftpCmd("FEAT"));
        assertTrue(s.reply.contains("\n") && s.reply.endsWith("211 End"), s.reply);
        assertEquals(200, s.ftpCmd("NOOP"));
        // a refused transfer closes its data socket and leaves the session usable
        ftpCException e = assertThrows(ftpCException.class, () -> s.get("missing.txt", new ByteArrayOutputStream()));
        assertEquals(FtpExceptionBundle.FTP_CMD_ERROR, key(e));
        assertTrue(s.sk.isClosed());
        assertEquals(2, s.ls(null).length);
        s.disconnect();

        e = assertThrows(ftpCException.class, () -> new FTPSession("127.0.0.1", ftp.port, "user", "bad", 0, false, 10));
        assertEquals(FtpExceptionBundle.FTP_LOGIN_FAILED, key(e));
        assertTrue(e.getMessage().contains("530"), e.getMessage());
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        final int p = closed;
        e = assertThrows(ftpCException.class, () -> new FTPSession("127.0.0.1", p, "user", "pw", 0, false, 10));
        assertEquals(FtpExceptionBundle.FTP_CONNECT_ERROR, key(e));
    }
}
