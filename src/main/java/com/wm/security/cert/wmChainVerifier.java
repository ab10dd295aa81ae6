/*
 * Verifies X.509 certificate chains and decides whether they are trusted, on top of the IAIK
 * simple chain verifier, with switchable tolerance for expired certificates and failed extension
 * checks and a configurable answer when no signers are loaded. verifyChain first converts each
 * certificate to IAIK form, puts the chain leaf first, and then walks the links. It checks that
 * subject and issuer names match and verifies each signature. If the order is wrong, it rebuilds
 * the chain once. Trust checks use the inherited signers together with _trustedDNs, which
 * addTrustedCertificate fills and which maps each subject DN to its certificates. A static block
 * picks the signature provider, and the nested Default instance loads its trusted certificates
 * from a configured truststore, reloading them on refresh events or on outboundTruststoreChanged.
 */
package com.wm.security.cert;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISTruststoreListenerIf;
import com.wm.security.resources.CertificateExceptionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedCertificateException;
import com.wm.util.LocalizedCertificateExpiredException;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import iaik.x509.SimpleChainVerifier;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Default verifier for SSL connections. This wraps the IAIK version of the verifier and exposes
 * some additional functionality that we find useful for SSL connections such as the tolerance for expired 
 * certificates and certificate extensions mismatches.  
 */

public class wmChainVerifier extends SimpleChainVerifier implements Cloneable
{
	   /**
	    * updateFromProperties checks only whether these names are present through Config; the
	    * value itself comes from Boolean.getBoolean, which reads JVM system properties.
	    */
	   static final String ALLOW_EXPIRED_CHAINS_PROP             = "watt.security.ssl.ignoreExpiredChains";
	   /**
	    * Read before the new name; if this one yields true, the new name is never consulted.
	    */
	   static final String ENFORCE_EXTENSIONS_CHECKS_PROP_OLD    = "wm.security.cert.wmChainVerifier.enforExtensionsChecks";  //leave for bkw compat
       static final String ENFORCE_EXTENSIONS_CHECKS_PROP        = "watt.security.cert.wmChainVerifier.enforceExtensionsChecks";
       static final String TRUST_BY_DEFAULT_PROP                 = "watt.security.cert.wmChainVerifier.trustByDefault";
       static final String VERIFY_PROVIDER_PROP                  = "watt.security.cert.wmChainVerifier.verifyProvider";

		static final boolean ALLOW_EXPIRED_CHAINS_DEFAULT          = false;
        static final boolean ENFORCE_EXTENSION_CHECKS_DEFAULT      = false;
        static final boolean CHECK_ENTIRE_CHAIN_DEFAULT            = false;
        static final boolean TRUST_BY_DEFAULT_DEFAULT              = true;

        /**
         * Built while the class is being initialized, before the static block below has set either
         * provider name.
         */
        static DefaultWmChainVerifier Default = new DefaultWmChainVerifier();

        // Provider explicitly configured for all certificate signature checks.
        static String verifyProvider = null; 
        // Provider ("SunRsaSign" or "IBMJCE") used for SHA-256 with RSA signature checks
        // when no explicit provider is configured.
        static String verifyProvider_sha256 = null;

        /**
         * An explicit system property wins. Otherwise the first installed provider, in
         * Security.getProviders order, whose name contains "sunrsasign" or "ibmjce" in any case is
         * kept for SHA-256/RSA checks. If none matches, both stay null and verifyCert uses the
         * default provider lookup.
         */
        static
        {
            verifyProvider = System.getProperty(VERIFY_PROVIDER_PROP);
            if(Strings.isEmpty(verifyProvider))
            {
                Provider[] providers = Security.getProviders();
                for(Provider provider : providers)
                {
                    String providerName = provider.getName().toLowerCase();
                    if(providerName.contains("sunrsasign") || providerName.contains("ibmjce"))
                    {
                    	verifyProvider_sha256 = provider.getName();
                    	break;
                    }
                }
            }
        }
        
        /**
         * Returns the default verifier for handling outbound connections
         * initiated from the server...
         */
        public static wmChainVerifier getDefault()
        {
            return Default;
        }

        /**
         * Reloads the trusted authorities of the <code>Default</code> instance from the given truststore.
         */
        public static void outboundTruststoreChanged( String trustStoreAlias ) throws ServerException
        {
            // Does nothing when the alias is null or equals the current one; see
            // reloadDefaultAuthorities.
            Default.reloadDefaultAuthorities( trustStoreAlias );
        }

        /**
         * Maps a subject DN to a Vector of every trusted certificate with that subject, because
         * several certificates can share a DN and isSignerTrusted must try each one's key.
         */
        protected Hashtable _trustedDNs;

        protected boolean _allowExpiredChains;
        protected boolean _enforceExtensionChecks;
        protected boolean _trustByDefault;

        public wmChainVerifier()
        {
            // Each new instance, clones included, takes its flags from the properties as they
            // stand at construction time.
            updateFromProperties();
            _trustedDNs = new Hashtable();
        }

        public void updateFromProperties()
        {
            // Example: the name is present in Config but not set as a JVM system property, so
            // Boolean.getBoolean returns false. A name absent from Config also gives false.
            _allowExpiredChains = Config.getProperty(ALLOW_EXPIRED_CHAINS_PROP)==null?false:Boolean.getBoolean(ALLOW_EXPIRED_CHAINS_PROP);
            _enforceExtensionChecks = Config.getProperty(ENFORCE_EXTENSIONS_CHECKS_PROP_OLD)==null?false:Boolean.getBoolean(ENFORCE_EXTENSIONS_CHECKS_PROP_OLD);
            // Old false and new "true" together give true, so either name can switch enforcement
            // on.
            if (!_enforceExtensionChecks) //old not set, so try new
            { 
              _enforceExtensionChecks =  Config.getProperty(ENFORCE_EXTENSIONS_CHECKS_PROP)==null?false:Boolean.getBoolean(ENFORCE_EXTENSIONS_CHECKS_PROP);  
            }
            // Unlike the others, a missing name gives true, so with no signers loaded
            // isTrustedChain accepts any chain.
            _trustByDefault = Config.getProperty(TRUST_BY_DEFAULT_PROP)==null?true:Boolean.getBoolean(TRUST_BY_DEFAULT_PROP);
        }

        public boolean ignoreExpiredChains()
        {
            return _allowExpiredChains;
        }

        public boolean enforceExtensionChecking()
        {
            return _enforceExtensionChecks;
        }

        public boolean trustByDefault()
        {
            return _trustByDefault;
        }

        public void allowExpiredChains(boolean allow)
        {
            _allowExpiredChains = allow;
        }

        public void setExtensionChecking(boolean enforce)
        {
            _enforceExtensionChecks = enforce;
        }

        public void setTrustByDefault(boolean trust)
        {
            _trustByDefault = trust;
        }

        /**
         * A failure from the parent check is silently dropped unless enforcement is on; it is
         * logged only when it is rethrown.
         */
        protected void checkExtensions( X509Certificate[] chain, int n ) throws CertificateException
        {
            try
            {
              super.checkExtensions( chain, n );
            }
            catch(CertificateException ce)
            {      
              if (_enforceExtensionChecks)
              {
                JournalLogger.logDebugPlus(2, 7, 9, chain[n].getSubjectDN().toString() );
                throw ce; // rethrow and stop
              }
            }
        }

        public boolean verifyChain( X509Certificate[] chain, boolean reversed )
            throws CertificateException
        {
        	try 
        	{
        		// If conversion fails, the original chain is kept, because the assignment happens
        		// only on success.
        		chain = preProcessChain(chain);
        	}
        	catch(ServerException se)
        	{
        		//skip the error.
        	}
            int i, len = chain.length;

            // The walk expects the leaf at index 0, each certificate issued by the next one. A
            // reversed input such as [root, ca, leaf] becomes [leaf, ca, root].
            if( reversed )
            {
                X509Certificate[] tempChain = new X509Certificate[len];
                for( i = 0; i < len; i++ )
                    tempChain[i] = chain[len - i - 1];
                chain = tempChain;
            }
            
            X509Certificate[] tempChain = chain;

            boolean retriedOnce = false;
            try
            {
                for( i = 0; i < len; i++ )
                {
                    if( i > 0 )
                    {
                        // The previous certificate's issuer must be this one's subject; only then
                        // is the previous signature checked with this certificate's key.
                        if( !tempChain[i].getSubjectDN().equals( tempChain[i - 1].getIssuerDN() ) )
                        {
                        	if(!retriedOnce) {
                        	    // The chain may arrive out of order; try once to rebuild it.
                        	    tempChain = buildProperChain(tempChain);
                        	    // a certificate left off the leaf's issuer path breaks the chain
                        	    if( tempChain.length < len )
                        	        throw new LocalizedCertificateException( CertificateExceptionBundle.class, CertificateExceptionBundle.CERT_CHAIN_BROKEN, "" );
                        	    len = tempChain.length;
                        	    retriedOnce = true;
                        	    // The loop's increment turns this into i = 1. Index 0 still holds
                        	    // the same leaf, which was already checked on the first pass.
                        	    i = 0; // check the rebuilt chain from its first link
                        	    continue;
                        	}
                        	else
                        	{
                        	    // A second name mismatch after rebuilding fails at once.
                        	    throw new LocalizedCertificateException( CertificateExceptionBundle.class, CertificateExceptionBundle.CERT_CHAIN_BROKEN, "" );
                        	}
                        }
                        else
                            verifyCert( tempChain[i - 1], tempChain[i].getPublicKey() );
                    }

                    // A self-issued certificate is verified with its own key. A last certificate
                    // that is not self-issued gets no signature check in this method.
                    if( tempChain[i].getSubjectDN().equals( tempChain[i].getIssuerDN() ) )
                        verifyCert( tempChain[i], tempChain[i].getPublicKey() );

                    checkExtensions( tempChain, i );

                    try
                    {
                        // Only CertificateExpiredException is caught here. A not-yet-valid
                        // certificate propagates as a CertificateException.
                        tempChain[i].checkValidity();
                    }
                    catch( CertificateExpiredException ce )
                    {
                        if( !_allowExpiredChains )
                        {
                            JournalLogger.logDebugPlus(2, 8, 9, tempChain[i].getSubjectDN().toString() );

                        	// An exception with no message is replaced by a localized one naming
                        	// the certificate's subject DN.
                        	if (ce.getMessage() == null)
                        	{
                            	throw new LocalizedCertificateExpiredException( CertificateExceptionBundle.class, CertificateExceptionBundle.CERT_EXPIRED, "", tempChain[i].getSubjectDN().toString() );
                        	}
                        	else
                        	{
                        		//don't wrap it.
                        		throw ce;
                        	}
                        }
                    }
                }
            }
            catch( CertificateException ce )
            {
            	//Rethrow without wrapping so the root cause is kept.
                throw ce;
            }
            catch( Exception e )
            {
                // Exceptions from verifyCert other than CertificateException, such as signature,
                // key, provider or algorithm errors, or runtime errors, become a generic chain
                // error. The cause is printed only to standard error.
                e.printStackTrace();
                throw new LocalizedCertificateException( CertificateExceptionBundle.class, CertificateExceptionBundle.CERT_ERROR_IN_CHAIN, "" );
            }
            
            chain = tempChain;

            // Never returns false; every failure is reported by an exception.
            return true;
        }

        /**
         * Starting from the leaf, each of length-1 rounds adds the first unused certificate whose
         * subject is the current issuer; a round that finds none adds nothing. Example: with
         * [leaf, root, ca], round 1 picks ca and round 2 picks root, giving [leaf, ca, root].
         * Certificates off that path, or equal duplicates, are dropped, so the result is shorter.
         */
        private X509Certificate[] buildProperChain(X509Certificate[] tempChain) 
        {
		    Vector certs = new Vector();
		    X509Certificate cert = tempChain[0];
		    certs.add(cert);
		    for(int i = 1; i < tempChain.length; i++) // follow the issuers from the leaf
		    {
		        for(int j = 0; j < tempChain.length; j++)
		        {
		        	// Index 0 is the leaf and is already in the list, so it is never picked again.
		        	if(j > 0)
		        	{
		        		if(tempChain[j].getSubjectDN().equals(cert.getIssuerDN()) && !certs.contains(tempChain[j]))
		        		{
		        			cert = tempChain[j];
		        			certs.add(cert);
		        			break;
		        		}
		        	}
		        }
		    }
		    X509Certificate[] chain = new X509Certificate[certs.size()];
		    chain = (X509Certificate[])certs.toArray(chain);
		    return chain;
		}

		/**
         * Adds the certificate (converted to an IAIK certificate) to the trusted signers
         * and indexes it by its subject DN.
         */
		public void addTrustedCertificate( X509Certificate certificate )
        {
            /*
             * call getIaikCertificate to ensure that we are
             * still able to do the necessary certificate creation.
            */
            try
            {
                // If conversion fails, the error is logged and the original certificate is still
                // added.
                certificate = ISKeyStoreAccessorUtil.getIaikCertificate(certificate);
            }
            catch(ServerException se)
            {
                JournalLogger.logCritical(17, 6, se);
            }
            super.addTrustedCertificate(certificate);
            // Indexes the certificate by its subject DN for isSignerTrusted. An equal certificate
            // is stored only once per DN.
            Vector v = (Vector)_trustedDNs.get(certificate.getSubjectDN());
            if(v==null)
            {
                v = new Vector();
                _trustedDNs.put(certificate.getSubjectDN(), v);
            }
            if(!v.contains(certificate))
                v.addElement(certificate);
        }

        public boolean isTrustedChain( X509Certificate[] chain ) throws CertificateException
        {
            return isTrustedChain( chain, false );
        }

        public boolean isTrustedChain( X509Certificate[] chain, boolean reversed )
            throws CertificateException
        {
        	try 
        	{
        		chain = preProcessChain(chain);
        	}
        	catch(ServerException se)
        	{
        		//skip the error.
        	}
            // With no signers, the chain is not examined at all; the configured default decides.
            if( signers == null || signers.size() == 0  )
                return trustByDefault();

            int i, len = chain.length;

            if( reversed )
            {
                X509Certificate[] tempChain = new X509Certificate[len];
                for( i = 0; i < len; i++ )
                    tempChain[i] = chain[len - i - 1];
                chain = tempChain;
            }

            // Any single certificate already trusted through the inherited check makes the whole
            // chain trusted.
            for( i = 0; i < len; i++ )
                if( isTrustedCertificate( chain[i] ) )
                    return true;

            // After the loop, i equals len, so this asks whether the last, root-most certificate's
            // issuer is trusted. An empty chain reaches chain[-1] and throws
            // ArrayIndexOutOfBoundsException.
            return isSignerTrusted( chain[i-1] );
        }

        public boolean isSignerTrusted( X509Certificate cert )
        {
            if( cert == null )
                return false;
            
        	try 
        	{
        		// If conversion fails, the unconverted certificate is used.
        		cert = preProcessCertificate(cert);
        	}
        	catch(ServerException se)
        	{
        		//skip the error.
        	}
        	
            // Looked up by issuer DN, since the entries are keyed by the subject of the trusted
            // certificates.
            Vector v = (Vector)_trustedDNs.get(cert.getIssuerDN());
            if(v==null || v.isEmpty())
                return false;

            // _trustedDNs contains all certificates on the same DN.
            // we have to run the verify on all and if one works, that's a POSITIVE result.
            int i = 0;
            int len = v.size();
            X509Certificate authority = null;
            // The first certificate under this DN whose key verifies the signature gives true. Any
            // of the listed verification exceptions moves on to the next one. Only the signature
            // is checked here, not validity dates.
            while(i<len)
            {
                try
                {
                    authority = (X509Certificate)v.elementAt(i++);
                    verifyCert( cert, authority.getPublicKey() );
                    return true;
                }
                catch( CertificateException ce )
                { /* Not this one, keep searching */ }
                catch(java.security.SignatureException se )
                { /* Not valid, keep searching. */ }
                catch(java.security.NoSuchProviderException nspe )
                { /* Not valid, keep searching. */ }
                catch(java.security.InvalidKeyException ike )
                { /* Not valid, keep searching. */ }
                catch(java.security.NoSuchAlgorithmException nsae )
                { /* Not valid, keep searching. */ }
            }
            
            return false;
        }
        
        public Object clone()
        {
            // Flags read from properties by the constructor are overwritten with this instance's
            // values. Hashtable.clone is shallow, so the per-DN Vectors are shared, and
            // addTrustedCertificate on a clone for an existing DN also changes the original's
            // index. A clone is a plain wmChainVerifier, not a truststore listener.
            wmChainVerifier newObj = new wmChainVerifier();
            newObj.signers = (Hashtable)this.signers.clone();
            newObj._trustedDNs = (Hashtable)this._trustedDNs.clone();
            newObj._allowExpiredChains = _allowExpiredChains;
            newObj._enforceExtensionChecks = _enforceExtensionChecks;
            newObj._trustByDefault = _trustByDefault;
            return newObj;
        }
        
		/**
         * Returns IAIK certificates for the given certificate chain.
         *  
         * @param certs <code>X509Certificate[] certs</code> for which corresponding
         * certificates to be returned.
         * @return <code>X509Certificate[]</code> that maps to the given certificate chain.
         * @throws ServerException
         */
        public X509Certificate[] preProcessChain(X509Certificate[] certs ) throws ServerException
        {
            // A new array is returned, with the input order kept. If any conversion throws, the
            // whole call fails with no partial result.
            X509Certificate[] chain = new X509Certificate[certs.length];
            
            for( int i = 0; i < chain.length; i++ )
                chain[i] = ISKeyStoreAccessorUtil.getIaikCertificate(certs[i]);
            
            return chain;
        }

        /**
         * Returns an IAIK certificate for the given cert.
         *  
         * @param cert X509Certificate cert for which corresponding certificate to be returned.
         * @return X509Certificate that maps to the given certificate.
         * @throws ServerException
         */
        private X509Certificate preProcessCertificate( X509Certificate cert) throws ServerException
        {
            return ISKeyStoreAccessorUtil.getIaikCertificate(cert);
        }
        
        private void verifyCert(X509Certificate cert, PublicKey publicKey) 
		    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, 
			NoSuchProviderException, SignatureException
		{
		  // A configured provider is used for every signature algorithm.
		  if(!Strings.isEmpty(verifyProvider))
		  {
		      cert.verify(publicKey, verifyProvider);
		  }
		  else
		  {
	          
		      /*
		       * Use the detected provider for the signature check
		       * when the algorithm is SHA-256 with RSA.
		       */
		      String sigAlgorithm = cert.getSigAlgName().toLowerCase();
		      // Example: "SHA256withRSA" lowercases to "sha256withrsa", which contains both parts,
		      // so the detected provider is used. "SHA384withRSA" falls through to the default
		      // lookup.
		      if(!Strings.isEmpty(verifyProvider_sha256) && sigAlgorithm.contains("sha256") && sigAlgorithm.contains("rsa"))
		      {
		          cert.verify(publicKey, verifyProvider_sha256);
		      }
		      else
		      {
		          cert.verify(publicKey);
		      }
		   }
		}
    
    
        /**
         * The single shared verifier for outbound connections. It listens for changes to the
         * configured truststore and keeps its trusted certificates in step with it.
         */
        static final class DefaultWmChainVerifier extends wmChainVerifier implements ISTruststoreListenerIf
        {
            private static final String TRUST_STORE_ALIAS_PROP = "watt.security.trustStoreAlias";
            /**
             * Static, so it holds the one current truststore alias for Default.
             */
            private static String defaultTruststoreAlias = null;


            private DefaultWmChainVerifier()
            {
                String truststore = Config.getProperty(TRUST_STORE_ALIAS_PROP);
                try
                {
                    // The listener is registered before the first load, so a failed load still
                    // leaves refresh events able to retry.
                    if (truststore != null && truststore.length() != 0)
                    {
                        defaultTruststoreAlias = truststore;
                        //Registering the truststore event listener for auto loading the trusted certificates
                        ISKeyStoreManager.getInstance().registerTruststoreListener(this, defaultTruststoreAlias);
                    }
                    // With no alias configured, this clears the trust data. The signers are then
                    // empty, so trustByDefault decides every isTrustedChain call.
                    loadDefaultAuthorities();
                }
                catch( ServerException se )
                {
                    // Failures are logged and not thrown, so class initialization still succeeds,
                    // with empty or partial trust data.
                    se.printStackTrace();
                    JournalLogger.logCritical(18, 6, se.getMessage());
                }
                catch(Throwable t)
                {
                    t.printStackTrace();
                }
            }
            
            public void trustStoreRefreshed(String trustStoreAlias) throws ServerException
            {
                 // The alias passed in is ignored; the current defaultTruststoreAlias is reloaded.
                 loadDefaultAuthorities();
            }
            
            private void reloadDefaultAuthorities(String truststore) throws ServerException
            {
                // A null alias or the same alias does nothing; a refresh of the same truststore
                // comes through trustStoreRefreshed.
                if( truststore != null && !truststore.equals(defaultTruststoreAlias))
                {
                    // unregister the listener for the old truststore
                    ISKeyStoreManager.getInstance().unregisterTruststoreListener(Default, defaultTruststoreAlias);
                    // The alias is switched before loading. If loading throws, the new alias stays
                    // set but no listener is registered for it.
                    defaultTruststoreAlias = truststore;
                    // Get the authorities for the new truststore
                    loadDefaultAuthorities();
                    //Registering the truststore event listener for auto loading the trusted certificates
                    ISKeyStoreManager.getInstance().registerTruststoreListener(Default, defaultTruststoreAlias);
                }
            }
            
            private void loadDefaultAuthorities() throws ServerException
            {
                if (defaultTruststoreAlias == null || defaultTruststoreAlias.length() == 0)
                {
                    // An unset alias leaves nothing trusted, and trustByDefault then applies.
                    signers.clear( );
                    _trustedDNs.clear( );
                }
                else
                {
                    // Use the ISKeyStoreAccessorUtil to retrieve certificates
                    X509Certificate[] authorities = ISKeyStoreAccessorUtil.getTrustedCertifcates(defaultTruststoreAlias);
                    // The index is cleared before the replacement set is handed to the inherited
                    // setter. If conversion throws, the index stays empty and the exception
                    // propagates.
                    _trustedDNs.clear( );
                    setTrustedCertificates(preProcessChain(authorities));
                }
            }   
        }
}
