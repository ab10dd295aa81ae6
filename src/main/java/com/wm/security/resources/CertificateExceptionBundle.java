/*
 * Maps the keys 201 to 203, as decimal text, to certificate chain failure messages. CERT_EXPIRED's
 * {0} takes the single argument that LocalizedCertificateExpiredException passes.
 */
package com.wm.security.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for certificate chain failures.
 */
public class CertificateExceptionBundle extends B2BListResourceBundle
{
	public static final String CERT_CHAIN_BROKEN = String.valueOf(201);
	public static final String CERT_EXPIRED = String.valueOf(202);
	public static final String CERT_ERROR_IN_CHAIN = String.valueOf(203);

	static final Object[][] contents = {
		{ CERT_CHAIN_BROKEN, "Certificate chain is broken: a certificate is not signed by the next" },
		{ CERT_EXPIRED, "Certificate {0} has expired" },
		{ CERT_ERROR_IN_CHAIN, "Error in certificate chain" },
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
