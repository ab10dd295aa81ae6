// Stand-in for IAIK iSaSiLk's iaik.security.ssl.CipherSuiteList (not on any public registry):
// an ordered list of cipher suites without repeats.
package iaik.security.ssl;

import java.util.ArrayList;

public class CipherSuiteList
{
    final ArrayList<CipherSuite> suites = new ArrayList<CipherSuite>();

    public CipherSuiteList()
    {
    }

    public CipherSuiteList(CipherSuiteList list)
    {
        suites.addAll(list.suites);
    }

    public void add(CipherSuite suite)
    {
        if (!suites.contains(suite))
            suites.add(suite);
    }
}
