package com.wm.ext.jsse;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager whose checks go to a delegate that can be swapped when the truststore is
 * reloaded. With no delegate (no truststore set) the JVM's default trust is used.
 */
public class JSSETrustManager implements X509TrustManager
{
	private volatile X509TrustManager delegate;

	public JSSETrustManager(X509TrustManager delegate) throws GeneralSecurityException
	{
		reload(delegate);
	}

	public void reload(X509TrustManager tm) throws GeneralSecurityException
	{
		if (tm == null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			tm = (X509TrustManager)tmf.getTrustManagers()[0];
		}
		delegate = tm;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return delegate.getAcceptedIssuers();
	}
}
