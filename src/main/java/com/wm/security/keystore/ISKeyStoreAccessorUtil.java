package com.wm.security.keystore;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.util.Config;
import com.wm.util.ServerException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Opens keystores and truststores by alias. An alias maps to its file and type through the
 * settings watt.security.keystore.ALIAS.file, .type and .provider (watt.security.truststore.ALIAS.*
 * for truststores; the type defaults to the JVM's, the provider to the first that has it). The
 * password is the one the password manager keeps for wm.security.keystore.ALIAS
 * (wm.security.truststore.ALIAS).
 */
public class ISKeyStoreAccessorUtil
{
    private static final PasswordManager passwordManager = new PasswordManager();

    public static PasswordManager getKeystorePasswordManager()
    {
        return passwordManager;
    }

    public static KeyStore getKeyStore(String alias) throws ServerException
    {
        return load("keystore", alias);
    }

    public static KeyStore getTrustStore(String alias) throws ServerException
    {
        return load("truststore", alias);
    }

    /**
     * The certificates of the truststore.
     */
    public static X509Certificate[] getTrustedCertifcates(String alias) throws ServerException
    {
        try {
            KeyStore ts = getTrustStore(alias);
            ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (String entry : Collections.list(ts.aliases())) {
                Certificate cert = ts.getCertificate(entry);
                if (cert instanceof X509Certificate)
                    certs.add((X509Certificate)cert);
            }
            return certs.toArray(new X509Certificate[0]);
        } catch (java.security.KeyStoreException e) {
            throw new ServerException(e);
        }
    }

    /**
     * The certificate as an IAIK certificate.
     */
    public static X509Certificate getIaikCertificate(X509Certificate cert) throws ServerException
    {
        if (cert instanceof iaik.x509.X509Certificate)
            return cert;
        try {
            return new iaik.x509.X509Certificate(cert.getEncoded());
        } catch (java.security.cert.CertificateException e) {
            throw new ServerException(e);
        }
    }

    /**
     * The key under keyAlias in the keystore, opened with the password kept for
     * wm.security.keystore.ALIAS.KEYALIAS (empty when none is kept).
     */
    public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStore, String keyAlias) throws ServerException
    {
        WmSecureString password = passwordManager.retrievePassword("wm.security.keystore." + keyStore + "." + keyAlias);
        try {
            KeyStore.Entry entry = getKeyStore(keyStore).getEntry(keyAlias,
                new KeyStore.PasswordProtection(password == null ? new char[0] : password.toString().toCharArray()));
            if (!(entry instanceof KeyStore.PrivateKeyEntry))
                throw new ServerException("No private key " + keyAlias + " in keystore " + keyStore);
            return (KeyStore.PrivateKeyEntry)entry;
        } catch (java.security.GeneralSecurityException e) {
            throw new ServerException(e);
        }
    }

    /**
     * The chain as IAIK certificates.
     */
    public static iaik.x509.X509Certificate[] getIaikCertificates(X509Certificate[] certs) throws ServerException
    {
        iaik.x509.X509Certificate[] chain = new iaik.x509.X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = (iaik.x509.X509Certificate)getIaikCertificate(certs[i]);
        return chain;
    }

    /**
     * The keystore's type: the setting watt.security.keystore.ALIAS.type (truststore when not
     * isKeyStore), else the JVM's default.
     */
    public static String getKeyStoreType(String alias, boolean isKeyStore)
    {
        return Config.getProperty(KeyStore.getDefaultType(), "watt.security." + (isKeyStore ? "keystore." : "truststore.") + alias + ".type");
    }

    /**
     * The JCA provider set for the keystore (watt.security.keystore.ALIAS.provider), or null.
     */
    public static String getProviderName(String alias, boolean isKeyStore)
    {
        return Config.getProperty("watt.security." + (isKeyStore ? "keystore." : "truststore.") + alias + ".provider");
    }

    /**
     * Whether the keystore lives in a hardware module: it names a provider of its own.
     */
    public static boolean isHsm(String alias)
    {
        return getProviderName(alias, true) != null;
    }

    private static KeyStore load(String kind, String alias) throws ServerException
    {
        String file = Config.getProperty("watt.security." + kind + "." + alias + ".file");
        if (file == null)
            throw new ServerException("No " + kind + " file is set for alias " + alias);
        WmSecureString password = passwordManager.retrievePassword("wm.security." + kind + "." + alias);
        try (InputStream in = new FileInputStream(file)) {
            String provider = getProviderName(alias, kind.equals("keystore"));
            KeyStore ks = provider == null ? KeyStore.getInstance(getKeyStoreType(alias, kind.equals("keystore")))
                : KeyStore.getInstance(getKeyStoreType(alias, kind.equals("keystore")), provider);
            ks.load(in, password == null ? null : password.toString().toCharArray());
            return ks;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }
}
