package com.wm.net;

import com.wm.security.TestKeys;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on 127.0.0.1 (free port) for the tests: user "user"/"pw" in a home with
 * a.txt ("alpha") and b.txt; explicit TLS with a key (CN=localhost, CA-signed) made at start.
 * The client's stores are set up as aliases: keystore FKS (key cli), truststore FTS (the CA).
 */
class FtpTestServer
{
    static final String[] SETTINGS = { "watt.security.keystore.FKS.file", "watt.security.truststore.FTS.file", "wm.security.keystore.FKS",
        "wm.security.keystore.FKS.cli", "wm.security.truststore.FTS" };

    FtpServer server;
    int port;
    File home;

    /** Starts the server; with tls false it has no TLS, so it refuses AUTH. */
    FtpTestServer(boolean tls) throws Exception
    {
        home = Files.createTempDirectory("ftphome").toFile();
        Files.writeString(new File(home, "a.txt").toPath(), "alpha");
        Files.writeString(new File(home, "b.txt").toPath(), "beta");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(0);
        if (tls) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(new File(keys()));
            ssl.setKeystorePassword(TestKeys.PASSWORD);
            ssl.setKeystoreType("PKCS12");
            ssl.setKeyAlias("srv");
            lf.setSslConfiguration(ssl.createSslConfiguration());
        }
        Listener l = lf.createListener();
        sf.addListener("default", l);
        BaseUser u = new BaseUser();
        u.setName("user");
        u.setPassword("pw");
        u.setHomeDirectory(home.getPath());
        u.setAuthorities(List.of(new WritePermission()));
        sf.getUserManager().save(u);
        server = sf.createServer();
        server.start();
        port = l.getPort();
    }

    /** Makes the keys, sets the client's alias settings, gives the keystore file. */
    static String keys() throws Exception
    {
        KeyPair caKey = TestKeys.keyPair(), srvKey = TestKeys.keyPair(), cliKey = TestKeys.keyPair();
        X509Certificate ca = TestKeys.cert("CA", caKey.getPublic(), "CA", caKey.getPrivate(), true, -1, 30);
        KeyStore ks = TestKeys.newStore(), ts = TestKeys.newStore();
        char[] pw = TestKeys.PASSWORD.toCharArray();
        ks.setKeyEntry("srv", srvKey.getPrivate(), pw, new Certificate[] {
            TestKeys.cert("localhost", srvKey.getPublic(), "CA", caKey.getPrivate(), false, -1, 30), ca });
        ks.setKeyEntry("cli", cliKey.getPrivate(), pw, new Certificate[] {
            TestKeys.cert("Client", cliKey.getPublic(), "CA", caKey.getPrivate(), false, -1, 30), ca });
        ts.setCertificateEntry("ca", ca);
        String ksFile = TestKeys.save(ks);
        System.setProperty(SETTINGS[0], ksFile);
        System.setProperty(SETTINGS[1], TestKeys.save(ts));
        for (int i = 2; i < SETTINGS.length; i++)
            System.setProperty(SETTINGS[i], TestKeys.PASSWORD);
        return ksFile;
    }

    void stop()
    {
        server.stop();
        for (String s : SETTINGS)
            System.clearProperty(s);
    }
}
