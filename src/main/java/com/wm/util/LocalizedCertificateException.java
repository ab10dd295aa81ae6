package com.wm.util;

import java.security.cert.CertificateException;
import java.util.Objects;

/**
 * A certificate failure whose message comes from a resource bundle, or the default message
 * when the bundle has no text for the key.
 */
public class LocalizedCertificateException extends CertificateException
{
    public LocalizedCertificateException(Class bundle, String key, String defMsg)
    {
        super(Objects.toString(new LocalizedMessage(bundle, key).toString(), defMsg));
    }
}
