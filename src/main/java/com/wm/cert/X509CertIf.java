package com.wm.cert;

import java.security.cert.X509Certificate;

/**
 * A certificate as the server hands it to services.
 */
public interface X509CertIf
{
    public void setCertificate(X509Certificate cert);
}
