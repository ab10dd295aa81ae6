// Stand-in for the Entrust toolkit's com.entrust.toolkit.x509.directory.EntrustHostnameVerifier
// (not on any public registry): checks a host name against the server certificate, over
// java.security.cert. The DNS (or, for an address, IP) subject alternative names are matched
// when the certificate has any, else the subject's common name; a leading "*." label matches
// exactly one label.
package com.entrust.toolkit.x509.directory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class EntrustHostnameVerifier implements HostnameVerifier
{
    public boolean verify(String host, SSLSession session)
    {
        try {
            return verifyServer(host, Util.convertCertificateChain(session.getPeerCertificates()));
        } catch (Exception e) {
            return false;
        }
    }

    /** True when the leaf certificate of the chain names host. */
    public boolean verifyServer(String host, X509Certificate[] chain)
    {
        boolean address = host.indexOf(':') >= 0 || host.matches("[0-9.]+");
        boolean named = false;
        try {
            Collection<List<?>> sans = chain[0].getSubjectAlternativeNames();
            if (sans != null) {
                for (List<?> san : sans) {
                    if ((Integer)san.get(0) == (address ? 7 : 2)) {
                        named = true;
                        if (matches(host, (String)san.get(1), !address))
                            return true;
                    }
                }
            }
            if (named)
                return false;
            for (Rdn rdn : new LdapName(chain[0].getSubjectX500Principal().getName()).getRdns())
                if (rdn.getType().equalsIgnoreCase("CN") && matches(host, rdn.getValue().toString(), !address))
                    return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static boolean matches(String host, String name, boolean wildcard)
    {
        if (wildcard && name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
        }
        return host.equalsIgnoreCase(name);
    }
}
