// Stand-in for IAIK iSaSiLk's iaik.security.ssl.SSLContext (not on any public registry), the
// settings shared by SSLClientContext and SSLServerContext, put to work over JSSE: each socket
// gets a javax.net.ssl.SSLContext made from these settings.
//
// Protocol versions are IAIK's wire codes (2 SSL 2.0, 768 SSL 3.0, 769 TLS 1.0, 770 TLS 1.1,
// 771 TLS 1.2, 772 TLS 1.3), a floor and a cap. They are mapped onto the versions the running
// JDK enables (on Java 17 TLS 1.2 and 1.3): those at or above the floor and at or below the cap;
// when the cap is below all of them (769 asks for TLS 1.0, which Java 17 disables) it is lifted,
// so 769 reads as "TLS 1.0 or newer". A floor above all of them leaves none, and the handshake
// fails.
package iaik.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContext
{
    static final Map<String, Integer> VERSIONS = Map.of("SSLv3", 768, "TLSv1", 769, "TLSv1.1", 770, "TLSv1.2", 771, "TLSv1.3", 772);

    SecureRandom random;
    PrintStream debug;
    int minVersion = 0, maxVersion = Integer.MAX_VALUE;
    CipherSuiteList suites;
    TrustDecider trustDecider;
    ChainVerifier chainVerifier;
    final ArrayList<KeyAndCert> credentials = new ArrayList<KeyAndCert>();
    boolean requestClientCertificate;

    SSLContext(SecureRandom random)
    {
        this.random = random;
    }

    public void setRandomGenerator(SecureRandom random)
    {
        this.random = random;
    }

    public void setDebugStream(PrintStream debug)
    {
        this.debug = debug;
    }

    public PrintStream getDebugStream()
    {
        return debug;
    }

    public void setAllowedProtocolVersions(int min, int max)
    {
        minVersion = min;
        maxVersion = max;
    }

    public void setEnabledCipherSuiteList(CipherSuiteList list)
    {
        suites = new CipherSuiteList(list);
    }

    public void setEnabledCipherSuites(CipherSuite[] list)
    {
        suites = new CipherSuiteList();
        for (CipherSuite suite : list)
            suites.add(suite);
    }

    /** The enabled suites; null when none were set (then the JDK's defaults are used). */
    public CipherSuite[] getEnabledCipherSuites()
    {
        return suites == null ? null : suites.suites.toArray(new CipherSuite[0]);
    }

    /** The client side asks it whether to trust the server, and which credentials to show. */
    public void setTrustDecider(TrustDecider decider)
    {
        trustDecider = decider;
    }

    /** The server side checks client certificate chains with it. */
    public void setChainVerifier(ChainVerifier verifier)
    {
        chainVerifier = verifier;
    }

    /** Makes a socket layered over the connection, with these settings. */
    javax.net.ssl.SSLSocket layer(java.net.Socket plain, String host, int port, boolean client) throws IOException
    {
        javax.net.ssl.SSLSocket tls;
        try {
            javax.net.ssl.SSLContext jsse = javax.net.ssl.SSLContext.getInstance("TLS");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            List<KeyAndCert> shown = client ? (trustDecider == null || trustDecider.getKeyAndCertificate() == null
                ? List.of() : List.of(trustDecider.getKeyAndCertificate())) : credentials;
            for (int i = 0; i < shown.size(); i++)
                keys.setKeyEntry("key" + i, shown.get(i).getPrivateKey(), new char[1], shown.get(i).getCertificateChain());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, new char[1]);
            jsse.init(kmf.getKeyManagers(), new X509TrustManager[] { new Trust() }, random);
            tls = (javax.net.ssl.SSLSocket)(client ? jsse.getSocketFactory().createSocket(plain, host, port, true)
                : jsse.getSocketFactory().createSocket(plain, null, true));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        tls.setUseClientMode(client);
        ArrayList<String> floor = new ArrayList<String>(), versions = new ArrayList<String>();
        for (String p : tls.getEnabledProtocols()) {
            Integer code = VERSIONS.get(p);
            if (code != null && code >= minVersion) {
                floor.add(p);
                if (code <= maxVersion)
                    versions.add(p);
            }
        }
        tls.setEnabledProtocols((versions.isEmpty() ? floor : versions).toArray(new String[0]));
        if (suites != null) {
            List<String> supported = Arrays.asList(tls.getSupportedCipherSuites());
            ArrayList<String> names = new ArrayList<String>();
            for (CipherSuite suite : suites.suites)
                if (supported.contains(suite.name))
                    names.add(suite.name);
            tls.setEnabledCipherSuites(names.toArray(new String[0]));
        }
        if (!client)
            tls.setWantClientAuth(requestClientCertificate);
        return tls;
    }

    /** Server chains go to the trust decider, client chains to the chain verifier; with none set a chain passes. */
    class Trust implements X509TrustManager
    {
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            if (trustDecider != null && !trustDecider.isTrustedPeer(chain))
                throw new CertificateException("Server certificate chain is not trusted: " + chain[0].getSubjectX500Principal());
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            if (chainVerifier != null && !chainVerifier.verifyChain(chain, false))
                throw new CertificateException("Client certificate chain does not verify: " + chain[0].getSubjectX500Principal());
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
