package com.wm.cert;

import java.security.cert.X509Certificate;

/**
 * Makes the server's certificate holders.
 */
public class CertManager
{
    /**
     * An array of n empty certificate holders.
     */
    public static X509CertIf[] newInstanceArray(int n)
    {
        X509CertIf[] certs = new X509CertIf[n];
        for (int i = 0; i < n; i++)
            certs[i] = new Cert();
        return certs;
    }

    static class Cert implements X509CertIf
    {
        private X509Certificate cert;

        public void setCertificate(X509Certificate cert)
        {
            this.cert = cert;
        }
    }
}
