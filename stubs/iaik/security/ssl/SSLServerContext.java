// Stand-in for IAIK iSaSiLk's iaik.security.ssl.SSLServerContext (not on any public registry):
// the settings of listener sockets, with the server's credentials; see SSLContext for how they
// map onto JSSE.
package iaik.security.ssl;

import java.security.SecureRandom;

public class SSLServerContext extends SSLContext
{
    public SSLServerContext(SecureRandom random)
    {
        super(random);
    }

    public void addServerCredentials(KeyAndCert credentials)
    {
        this.credentials.add(credentials);
    }

    /** Asks clients for a certificate; a client may still go on without one. */
    public void setRequestClientCertificate(boolean request)
    {
        requestClientCertificate = request;
    }

    /** Drops the enabled suites that need a key type (RSA or EC) none of the credentials has. */
    public void updateCipherSuites()
    {
        if (suites == null)
            return;
        boolean rsa = false, ec = false;
        for (KeyAndCert kc : credentials) {
            rsa |= kc.getPrivateKey().getAlgorithm().equals("RSA");
            ec |= kc.getPrivateKey().getAlgorithm().equals("EC");
        }
        final boolean hasRsa = rsa, hasEc = ec;
        suites.suites.removeIf(s -> s.name.contains("_ECDSA_") ? !hasEc : s.name.contains("_RSA_") && !hasRsa);
    }
}
