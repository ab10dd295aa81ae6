package com.wm.util;

import java.security.cert.CertificateExpiredException;
import java.util.Objects;

/**
 * An expired certificate, with its message from a resource bundle, or the default message
 * when the bundle has no text for the key.
 */
public class LocalizedCertificateExpiredException extends CertificateExpiredException
{
    public LocalizedCertificateExpiredException(Class bundle, String key, String defMsg, String arg)
    {
        super(Objects.toString(new LocalizedMessage(bundle, key, arg).toString(), defMsg));
    }
}
