// Stand-in for IAIK iSaSiLk's iaik.security.ssl.SSLClientContext (not on any public registry):
// the settings of client sockets; see SSLContext for how they map onto JSSE.
package iaik.security.ssl;

import java.security.SecureRandom;

public class SSLClientContext extends SSLContext
{
    public SSLClientContext(SecureRandom random)
    {
        super(random);
    }
}
