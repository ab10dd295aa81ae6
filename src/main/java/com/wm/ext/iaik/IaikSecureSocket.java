package com.wm.ext.iaik;

import com.entrust.toolkit.x509.directory.EntrustHostnameVerifier;
import com.wm.cert.CertManager;
import com.wm.cert.X509CertIf;
import com.wm.net.ISProxy;
import com.wm.net.JSocksUtil;
import com.wm.net.SocketProviderIf;
import com.wm.net.resources.ServerListenerExceptionBundle;
import com.wm.net.resources.ServerListenerExceptionBundle_en;
import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.TCPSocketFactory;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;
import com.wm.security.WmSecurityProvider;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISTruststoreListenerIf;
import com.wm.security.ssl.wmChainVerifier;
import com.wm.security.wmTrustDecider;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.Strings;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;
import iaik.utils.Util;
import iaik.x509.V3Extension;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;

/**
 * Secure socket implementation using IAIK SSLClientContext and SSLSocket classes.
 */
public class IaikSecureSocket implements SocketProviderIf, ISocketFactory, ISTruststoreListenerIf
{
    /**
     * The static initializer reads this system property once, at class load; its value is parsed
     * as an integer number of milliseconds.
     */
    static final String CLIENT_TIMEOUT_PROPERTY="watt.net.ssl.server.clientHandshakeTimeout";
    /**
     * Read timeout in milliseconds applied with setSoTimeout around both startHandshake methods.
     * The static initializer overwrites it from the system property and falls back to 20000 when
     * the value is missing or cannot be parsed.
     */
    static int clientTimeout=20000;

    /**
     * Numeric message identifiers passed to JournalLogger. Every logging call in this class also
     * passes SSL_RESTRICTED.
     */
    static final int SSL_SETUP_ERROR = 4;
    static final int SSL_RESTRICTED  = 6;
    static final int SSL_CIPHER_INFO = 7;
    static final int LOAD_CERT_FROM  = 8;
    static final int LOAD_NOCERT_FROM  = 9;
    static final int PORT_REQ_CERT = 10;
    static final int START_SSL_HANDSHAKE = 11;
    static final int FINISHED_SSL_HANDSHAKE = 12;
    static final int NULL_PEER_CERT_CHAIN = 13;
    static final int PEER_CERT_NOT_MAPPED = 14;
    static final int PEER_CERT_CHAIN_NOT_TRUSTED = 15;
    static final int SSL_HANDSHAKE_FAILED = 16;
    static final int SSL_NOT_STRONG_CIPHER = 19;
    static final int SSL_CIPHER_NOT_FOUND = 20;

    /**
     * Used to indicate asymmetric ciphers have export weak keys
     */
    static final int ASYMMETRIC_EXPORT_GRADE = 512;

    /** Holds configuration properties */
    protected Values _context;

    /** flag indicating the default is used */
    protected boolean _usingServerDefaults  = false;

    /**
     * Flag used to determine if the server should request certificates from the client.
     */
    protected boolean _requestCerts = false;

    /**
     * Flag used to determine if the server should require certificates from the client.
     */
    protected boolean _requireCerts = false;

    /**
     * Key alias of the credentials to use.
     */
    protected String _alias;

    /**
     * Key Store holding the credentials to use.
     */
    protected String _keyStore;

    /**
     * Trust Store to use if requesting SSL client certificates.
     */
    protected String _trustStore;

    /**
     * ChainVerifier object used to perform SSL trust verification from a set
     * of root CA certificates.
     */
    protected wmChainVerifier _verifier;

    /**
     * Client-side handshake range properties, parsed by getProtocolVersion: "sslv3" gives 768,
     * "tls", "tlsv1" or "tls1" give 769, and anything else gives the property's default.
     */
    static final String MIN_VERSION_PROP = "watt.net.ssl.client.handshake.minVersion";
    static final String MAX_VERSION_PROP = "watt.net.ssl.client.handshake.maxVersion";
    public static final String SERVER_MIN_VERSION_PROP = "watt.net.ssl.server.handshake.minVersion";
    public static final String SERVER_MAX_VERSION_PROP = "watt.net.ssl.server.handshake.maxVersion";
    /**
     * A property value of exactly "true" keeps only ciphers that pass the key length test in
     * getCipherSuiteList or are chosen as strong by CipherSuiteHelper.
     */
    static final String CLIENT_STRONG_CIPHERS_PROP = "watt.net.ssl.client.strongcipheronly";
    static final String SERVER_STRONG_CIPHERS_PROP = "watt.net.ssl.server.strongcipheronly";
    /**
     * An unset value or "default" (in any case) keeps the built-in lists. Any other value goes to
     * com.wm.security.Util.parseCiphersProperty, and each resulting entry must match a public
     * static field name of CipherSuite.
     */
    static final String CLIENT_CIPHERS_PROP = "watt.net.ssl.client.cipherSuiteList";
    static final String SERVER_CIPHERS_PROP = "watt.net.ssl.server.cipherSuiteList";
    /**
     * Last property value turned into a custom list. Both start as "default", so the first
     * non-default value always triggers a rebuild and a repeated value is skipped.
     */
    static String prevClientCiphersProp = "default";
    static String prevServerCiphersProp = "default";
    /**
     * Built on first request and then cached for the life of the class, so later changes to the
     * strong-cipher, unlimited-policy or FIPS settings do not alter them.
     */
    static CipherSuiteList defaultClientCiphers = null;
    static CipherSuiteList defaultServerCiphers = null;
    /**
     * Lists built from the cipher properties. They are used only while the matching useCustom flag
     * is true.
     */
    static CipherSuiteList customClientCiphers = null;
    static CipherSuiteList customServerCiphers = null;
    static boolean useCustomClientCiphers = false;
    static boolean useCustomServerCiphers = false;
    /**
     * Passed to CipherSuiteHelper when the default lists are built. Because those lists are
     * cached, the setters only take effect if called before the first getDefault*Ciphers call.
     */
    static boolean isUnlimitedPolicyFound = false;
    static boolean runningInFipsMode = false;
    /**
     * Client protocol range computed once in the static initializer. MaxVersion is raised to
     * MinVersion when it is lower.
     */
    static int MinVersion;
    static int MaxVersion;
    /**
     * Set from the system property watt.ssl.iaik.debug. When true, client contexts write IAIK
     * debug output to System.out and contexts built by setupServer write it to System.err.
     */
    static boolean sslDebug = false;

    /**
     * gServerContext is created by setupServer and gClientContext lazily by setup. gSocket is the
     * last client socket made by the newSocket and createSocket paths that assign it, and
     * startHandshake() and the stream getters act on it.
     */
    protected SSLServerContext gServerContext = null;
    protected SSLClientContext gClientContext = null;
    protected SSLSocket        gSocket        = null;
    /**
     * Applied to every SSLSocket this instance creates. The constructor sets it to true.
     */
    protected boolean          gAutoHandshake;

    /**
     * Set by getKeyAndCert when the keystore or alias came from the server-wide defaults.
     * setupServer's finally block then resets those fields to null, so the defaults are not later
     * reported by getProperties as configured values.
     */
    boolean useDefKS = false;
    boolean useDefAlias = false;

    /**
     * Returns the prop set on the server saying that custom client-side ciphers are set.
     */
    public static boolean isCustomClientCiphers() {
		return useCustomClientCiphers;
    }

    /**
     * Returns the custom client-side cipher suite list.
     */
    public static CipherSuiteList getCustomClientCiphers() {
		return customClientCiphers;
    }

   /**
    * Call before getDefaultClientCiphers or getDefaultServerCiphers first runs, since their
    * results are cached.
    */
   public static void setUnlimitedPolicyFound(boolean unlimitedPolicyFound) {
    	isUnlimitedPolicyFound = unlimitedPolicyFound;
   }

   /**
    * Like the unlimited-policy flag, this only affects default lists that have not yet been built.
    */
   public static void setRunningInFipsMode(boolean runningInFipsMode) {
	   IaikSecureSocket.runningInFipsMode = runningInFipsMode;
   }

    /**
     * Default constructor.
     */
    public IaikSecureSocket() {
    // Leaves _context null. createServerSocket or createSocket(String, int, Values) fills it from
    // the first context they receive.
    gAutoHandshake = true;
    }

    /**
     * Creates a socket provider configured from the given context.
     */
    public IaikSecureSocket(Values context) {
        // initProperties must run first so that alias, keystore, truststore and clientAuth are
        // known; setup then builds the client context from the static settings.
        this();
    _context = context;
    initProperties(_context);
        setup();
    }

    /**
     * Builds the client context on the first call and returns the same one afterwards. A trust
     * decider set on it therefore applies to every socket created from it later, until another
     * decider replaces it.
     */
    private SSLClientContext getClientContext() {
    	if(gClientContext == null) setup();
    	return gClientContext;
    }

    @Override
    public void setup()
    {
    	// Each context gets its own generator from SecureRandomProvider, the custom or default
    	// client cipher list, and the static protocol range.
    	gClientContext = new SSLClientContext(newRandomGenerator());
		// True only when the client cipher property held a value other than "default" at class
		// load.
		if(IaikSecureSocket.useCustomClientCiphers){
			gClientContext.setEnabledCipherSuiteList(IaikSecureSocket.customClientCiphers);
        }else{
        	gClientContext.setEnabledCipherSuiteList(IaikSecureSocket.getDefaultClientCiphers());
        }
		gClientContext.setAllowedProtocolVersions(MinVersion, MaxVersion);
	    if (sslDebug)
		{
			gClientContext.setDebugStream( System.out );
		}
    }


	/**
	 * Synchronized because it replaces shared static lists. For example, the first call with
	 * "myciphers" sees prevClientCiphersProp "default", builds the list, records "myciphers" and
	 * turns the custom flag on. A second call with "myciphers" returns at once.
	 */
	private static synchronized void processClientCiphersProp(String propName, String clientCiphersProp) throws ServerException{
		if(prevClientCiphersProp.equals(clientCiphersProp)){
			return;
		}
		// In this form of Config.getProperty the first argument is the default. Only the exact
		// string "true" enables the strong-only filter.
		boolean strongCiphersOnly = Config.getProperty("false",IaikSecureSocket.CLIENT_STRONG_CIPHERS_PROP).equals("true");
		customClientCiphers = new CipherSuiteList(IaikSecureSocket.getCipherSuiteList(propName, clientCiphersProp, strongCiphersOnly));
		prevClientCiphersProp = clientCiphersProp;
		useCustomClientCiphers = true;
	}

	/**
	 * Server-side mirror of processClientCiphersProp, updating the server prevServerCiphersProp,
	 * customServerCiphers and useCustomServerCiphers instead.
	 */
	private static synchronized void processServerCiphersProp(String propName, String serverCiphersProp) throws ServerException{
		if(prevServerCiphersProp.equals(serverCiphersProp)){
			return;
		}
		boolean strongCiphersOnly = Config.getProperty("false",IaikSecureSocket.SERVER_STRONG_CIPHERS_PROP).equals("true");
		customServerCiphers = new CipherSuiteList(IaikSecureSocket.getCipherSuiteList(propName, serverCiphersProp, strongCiphersOnly));
		prevServerCiphersProp = serverCiphersProp;
		useCustomServerCiphers = true;
	}


	/**
	 * Turns the property value into suite names, then resolves each name by reflection to a public
	 * static CipherSuite field. Unknown names are logged as SSL_CIPHER_NOT_FOUND and skipped, so
	 * the result can be empty. A FileNotFoundException becomes a CIHPERS_FILE_NOTFOUND
	 * ServerException carrying the value and the property name. Any other IOException is printed,
	 * and the empty list created below is iterated instead.
	 */
	private static CipherSuiteList getCipherSuiteList(String propName, String propertyValue, boolean strongCiphersOnly) throws ServerException{
		CipherSuiteList selectedCiphers =  new CipherSuiteList();
		ArrayList<String> ciphers = new ArrayList<String>();
		try {
			ciphers  = com.wm.security.Util.parseCiphersProperty(propertyValue);
		} catch (FileNotFoundException fnf){
			throw new ServerException(ServerListenerExceptionBundle.class, ServerListenerExceptionBundle.CIHPERS_FILE_NOTFOUND, null, new String[]{propertyValue, propName})	;
		} catch (IOException e) {
			e.printStackTrace();
		}

		CipherSuite cipher;
		Field f;
		Class<CipherSuite> csc = CipherSuite.class;
		// Each entry is resolved on its own, so one bad name does not stop the rest.
		for (String cs : ciphers.toArray(new String[0])) { // each entry names a CipherSuite field
			try {
				// getField sees only public fields and throws NoSuchFieldException on a miss,
				// which the outer catch logs.
				f = csc.getField(cs);
				if (f != null) {
					try {
						// The fields are static, so no receiver object is needed.
						cipher = (CipherSuite) f.get(null);
						if(strongCiphersOnly){
							// In strong-only mode a suite is kept only if getKeyLength reports at
							// least 16. Weaker suites are logged as SSL_NOT_STRONG_CIPHER and left
							// out.
							if(cipher.getKeyLength() >= 16){
								selectedCiphers.add(cipher);
							} else {
								JournalLogger.logWarning(SSL_NOT_STRONG_CIPHER, SSL_RESTRICTED, cs);
							}
						}else {
							selectedCiphers.add(cipher);
						}
					}catch (IllegalArgumentException ie){
					}catch (IllegalAccessException ae){
					}
				} else {
					JournalLogger.logWarning(SSL_CIPHER_NOT_FOUND, SSL_RESTRICTED, cs);
				}
			} catch (NoSuchFieldException nf){
				JournalLogger.logWarning(SSL_CIPHER_NOT_FOUND, SSL_RESTRICTED, cs);
			}
		}
		return selectedCiphers;
	}

	/**
	 * Built once and cached. The strong-only property and the policy and FIPS flags are read only
	 * on that first call.
	 */
	public static CipherSuiteList getDefaultClientCiphers(){
		if(defaultClientCiphers != null){
			return defaultClientCiphers;
		}
		boolean strongCiphersOnly = Config.getProperty("false",IaikSecureSocket.CLIENT_STRONG_CIPHERS_PROP).equals("true");
		// The first argument, true, asks CipherSuiteHelper for the client-side list.
		defaultClientCiphers = CipherSuiteHelper.getDefaultCipherSuiteList(true, strongCiphersOnly, isUnlimitedPolicyFound, runningInFipsMode);
		return defaultClientCiphers;
	}


    /* (non-Javadoc)
     * @see com.wm.net.SocketProviderIf#newRandomGenerator()
     */
    @Override
    public SecureRandom newRandomGenerator(){
        // Every client and server context this class creates gets its generator through this
        // method.
        return SecureRandomProvider.getSecureRandom();
    }

    @Override
    public void setRandomGenerator(Object randomgenerator){
    	// Changes only an existing client context. Before setup has run the call has no effect,
    	// and server contexts are never touched.
    	if(gClientContext != null) gClientContext.setRandomGenerator((SecureRandom)randomgenerator);
    }
    /* (non-Javadoc)
     * @see com.wm.net.SocketProviderIf#setAutoHandshake(boolean)
     */
    @Override
    public void setAutoHandshake(boolean flag)
    {
        // Stored for sockets created later, and also applied at once to the current client socket
        // if there is one.
        gAutoHandshake = flag;
        if(gSocket != null)
        {
            gSocket.setAutoHandshake(gAutoHandshake);
        }
    }

    /**
     * Layers SSL over an already connected plain socket, using a trust decider initialized with no
     * arguments. The result is not stored in gSocket, so startHandshake() and the stream getters
     * do not see it.
     */
    public Socket newSocket(Socket sock) throws IOException
    {
		// The manager or the decider can be null. In that case the client context keeps whatever
		// decider it already had.
		TrustDeciderManager tdm = TrustManager.getManager();
		if (tdm != null) {
			wmTrustDecider wmtd = tdm.createTrustDecider();
			if (wmtd != null) {
				wmtd.init();
				getClientContext().setTrustDecider(wmtd);
			}
		}
       SSLSocket sslsock = new SSLSocket(sock,getClientContext());
       sslsock.setAutoHandshake(gAutoHandshake);
       return sslsock;
    }

    /**
     * Builds a new server context on each call. It copies the debug stream and the enabled suites
     * from the client context instead of applying the server cipher lists, and it adds no server
     * credentials.
     */
    public ServerSocket newServerSocket(int port) throws IOException{
        SSLServerContext context = new SSLServerContext(newRandomGenerator());
    	context.setDebugStream(getClientContext().getDebugStream());
    	context.setEnabledCipherSuites(getClientContext().getEnabledCipherSuites());
        // Both server properties default to 769 when unset. For example, a min of "tls" (769) and
        // a max of "sslv3" (768) gives 769 > 768, so the max is raised to 769.
        int Server_MinVersion = getProtocolVersion(SERVER_MIN_VERSION_PROP);
    	int Server_MaxVersion = getProtocolVersion(SERVER_MAX_VERSION_PROP);
    	if(Server_MinVersion > Server_MaxVersion) Server_MaxVersion = Server_MinVersion;
    	context.setAllowedProtocolVersions(Server_MinVersion, Server_MaxVersion);
		TrustDeciderManager tdm = TrustManager.getManager();
		if (tdm != null) {
			wmTrustDecider wmtd = tdm.createTrustDecider();
			if (wmtd != null) {
				// A configured truststore initializes the decider with truststore, keystore and
				// alias. Otherwise the no-argument init is used.
				if (_trustStore != null && _trustStore.trim().length() != 0) {
					wmtd.init(_trustStore, _keyStore, _alias);
				} else {
					wmtd.init();
				}
				context.setTrustDecider(wmtd);
			}
		}
        return new SSLServerSocket(port,context);
    }


    @Override
    public Socket newSocket(String host, int port) throws IOException{
       // A timeout of -1 means no explicit connect timeout, and a null proxy means a direct
       // connection.
       return newSocket(host, port, -1, null);
    }


	/**
	 * Creates a socket through the given SOCKS proxy using JSocksUtil and wraps it in an SSLSocket.
	 */
	private Socket createSocketViaSOCKS(String host, int port, int connectTimeout, ISProxy proxy) throws IOException {
		// The socket obtained from JSocksUtil for this proxy is connected to the destination here,
		// with the timeout only when it is positive.
		Socket socksSocket = JSocksUtil.createJSOCKSSocket(host, port, proxy);
		InetSocketAddress dest = new InetSocketAddress(host, port);
		if (connectTimeout > 0) {
			socksSocket.connect(dest, connectTimeout);
		} else {
			socksSocket.connect(dest);
		}
		// This path passes host and port to the layering SSLSocket constructor. The other layering
		// paths in this class do not.
		gSocket = new SSLSocket(socksSocket, getClientContext(), host, port);
		gSocket.setAutoHandshake(gAutoHandshake);
		return gSocket;
	}

    /**
     * Main client path. The trust decider is attached to the shared client context before any
     * socket exists, so the coming handshake uses it. Then the transport is chosen: a SOCKS proxy,
     * a timed TCP connect, or a direct SSLSocket connect. Only a SOCKS proxy changes the path;
     * other proxy types fall through to the timeout check.
     */
    public Socket newSocket(String host, int port, int connectTimeout, ISProxy proxy) throws IOException{
    	TrustDeciderManager tdm = TrustManager.getManager();
    	if (tdm != null){
    		wmTrustDecider wmtd = tdm.createTrustDecider();
    		if (wmtd != null){
    			if (_trustStore != null && _trustStore.trim().length() !=  0){
    				wmtd.init(_trustStore, _keyStore, _alias);
    			}else{
    				wmtd.init();
    			}
    			getClientContext().setTrustDecider(wmtd);
    		}
    	}

		// The SOCKS branch returns early, and createSocketViaSOCKS sets gSocket and auto handshake
		// itself.
		if( proxy != null && Proxy.Type.SOCKS == proxy.type() ) {
			return createSocketViaSOCKS(host, port, connectTimeout, proxy);
    	} else if(connectTimeout > 0) {
    		// The factory is given an empty Values and is used only to open the TCP connection
    		// within the timeout.
    		TCPSocketFactory fac = new TCPSocketFactory(new Values());
    		Socket socket = fac.createSocket(host, port, connectTimeout);
    		gSocket = new SSLSocket(socket,getClientContext());
    	} else {
    		gSocket = new SSLSocket(host, port, getClientContext());
    	}

    	gSocket.setAutoHandshake(gAutoHandshake);
    	return gSocket;
    }

    /**
     * Presents the given key and certificate to the server through the trust decider. If
     * setKeyAndCert fails, the error is logged and the socket is still created, without those
     * credentials. A null keyAndCert skips the call.
     */
    public Socket newSocket(String host, int port, KeyAndCert keyAndCert) throws IOException {
    	TrustDeciderManager tdm = TrustManager.getManager();
    	if(tdm != null){
    		wmTrustDecider wmtd = tdm.createTrustDecider();
			if (wmtd != null)
			{
				try{
					if (keyAndCert != null) wmtd.setKeyAndCert(keyAndCert);
				} catch (Exception e){
					JournalLogger.logError(9998, SSL_RESTRICTED, e);
				}
				// init runs after setKeyAndCert, so the decider starts with the credentials
				// already set.
				wmtd.init();
				getClientContext().setTrustDecider( wmtd );
			}
		}

		gSocket = new SSLSocket(host, port, getClientContext());
		gSocket.setAutoHandshake(gAutoHandshake);
		return gSocket;
    }


    /*(non-Javadoc)
     * @see com.wm.net.SocketProviderIf#startHandshake()
     */
    @Override
    public boolean startHandshake() throws IOException{
    	// Returns false when this instance has not yet created a client socket. On success the
    	// socket's earlier read timeout is restored after the handshake.
    	if (gSocket != null)
    	{
    		int oldTimeout=gSocket.getSoTimeout();
    		gSocket.setSoTimeout(clientTimeout);
    		gSocket.startHandshake();
    		gSocket.setSoTimeout(oldTimeout);
    		return true;
    	}
    	else return false;
    }

    /**
     * Static variant for any socket. Non-IAIK sockets and null are ignored. A handshake
     * IOException is logged twice, as the exception and as SSL_HANDSHAKE_FAILED, and then
     * rethrown.
     */
    public static void startHandshake(Socket conn) throws IOException {
        if(conn == null || !(conn instanceof SSLSocket)) return;
    	int oldTimeout=conn.getSoTimeout();
    	conn.setSoTimeout(clientTimeout);
        JournalLogger.logDebugPlus(5, START_SSL_HANDSHAKE, SSL_RESTRICTED, "");
        try {
			((SSLSocket) conn).startHandshake();
        } catch (IOException ioe) {
			JournalLogger.logError(9998, SSL_RESTRICTED, ioe);
            JournalLogger.logError(SSL_HANDSHAKE_FAILED, SSL_RESTRICTED, "");
            throw ioe;
        }
        JournalLogger.logDebugPlus(5, FINISHED_SSL_HANDSHAKE, SSL_RESTRICTED, "");
    	conn.setSoTimeout(oldTimeout);

    }

    /* (non-Javadoc)
     * @see com.wm.net.SocketProviderIf#handleIOException(java.io.IOException)
     */
    @Override
    public boolean handleIOException(IOException e)
    {
        // No recovery is attempted, so callers always see the exception as unhandled.
        return false;
    }

    /*(non-Javadoc)
     * @see com.wm.net.SocketProviderIf#getSocketInputStream()
     */
    @Override
    public InputStream getSocketInputStream() throws IOException{
        // Both stream getters act on gSocket, the last client socket this instance created, so a
        // client socket must exist first.
        return (gSocket.getInputStream());
    }

    @Override
    public OutputStream getSocketOutputStream() throws IOException{
        return (gSocket.getOutputStream());
    }

    /**
     * Fills a blank keystore or alias from watt.security.ssl.keyStoreAlias or
     * watt.security.ssl.keyAlias and records that in useDefKS or useDefAlias. It returns null only
     * for a regularinternal listener with neither value set. Otherwise an empty keystore or alias
     * throws, and the private key entry is loaded with its chain converted to IAIK certificates.
     */
    private KeyAndCert getKeyAndCert(Values context) throws ServerException{
    	if (_keyStore == null || _keyStore.trim().length() == 0) {
    		_keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
    		useDefKS = true;
    	}

		if (_alias == null || _alias.trim().length() == 0) {
			_alias = Config.getProperty("watt.security.ssl.keyAlias");
			useDefAlias = true;
		}

		// A missing default property becomes "", so the length checks below still apply.
		_keyStore = _keyStore == null ? "" : _keyStore.trim();
		_alias = _alias == null ? "" : _alias.trim();

		// setupServer passes an empty Values, so listenerType is null there and this early null
		// return can only happen through createSocket.
		if("regularinternal".equals(context.getString("listenerType")) && _keyStore.length() == 0 && _alias.length() == 0){
			return null;
		}
		if(_keyStore.length() == 0)
			throw new ServerException(ServerListenerExceptionBundle.class, ServerListenerExceptionBundle.KEY_STORE_EMPTY, null);
		if(_alias.length() == 0)
			throw new ServerException(ServerListenerExceptionBundle.class, ServerListenerExceptionBundle.KEY_ALIAS_EMPTY, null);

		KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(_keyStore,_alias);

		return new KeyAndCert( ISKeyStoreAccessorUtil.getIaikCertificates((X509Certificate[])keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
    }



    /**
     * Gets the client credentials from an SSL session if present.
     *
     * @return Object[] (X509CertIf wrapping the peer chain) if present, null otherwise.
     */
    public static Object[] getClientCredentials(Socket socket)
    {
    	// Returns null for null or non-IAIK sockets, for an empty or absent chain, and when
    	// converting the chain throws. Otherwise each certificate is wrapped in an X509CertIf from
    	// CertManager, keeping the chain order.
    	if(socket == null || !(socket instanceof SSLSocket)) return null;
        iaik.x509.X509Certificate[] chain = null;
		try {
			chain = Util.convertCertificateChain(((SSLSocket)socket).getPeerCertificateChain());
		} catch (Exception e) {
				return null;
		}

        if (chain == null || chain.length == 0)
            return null;
        else
        {
            X509CertIf[] certList = CertManager.newInstanceArray(chain.length);
            for(int i=0; i < certList.length; i++) certList[i].setCertificate(chain[i]);
            return certList;
        }
    }

	/**
	 * Reads the server cipher property on every call, so a new value takes effect the next time a
	 * server context is set up. A ServerException from parsing is printed and the earlier
	 * selection stays. Setting the property back to "default" turns the custom list off.
	 */
	public static void setupCipherSuiteList(SSLServerContext serverContext) {
		String serverCiphersProp = Config.getProperty("default", SERVER_CIPHERS_PROP);
		if(serverCiphersProp != null && !"default".equalsIgnoreCase(serverCiphersProp)){
			if(!IaikSecureSocket.prevServerCiphersProp.equals(serverCiphersProp)){
				try{
					IaikSecureSocket.processServerCiphersProp(SERVER_CIPHERS_PROP, serverCiphersProp);
				}catch (ServerException se){
					se.printStackTrace();
				}
			}
		}else{
			IaikSecureSocket.useCustomServerCiphers = false;
		}
		if(IaikSecureSocket.useCustomServerCiphers){
			serverContext.setEnabledCipherSuiteList(IaikSecureSocket.customServerCiphers);
		}else{
			serverContext.setEnabledCipherSuiteList(IaikSecureSocket.getDefaultServerCiphers());
		}
	}

	/**
	 * Server counterpart of getDefaultClientCiphers. It is cached the same way, and false asks for
	 * the server-side list.
	 */
	public static CipherSuiteList getDefaultServerCiphers(){
		if(defaultServerCiphers != null){
			return defaultServerCiphers;
		}
		boolean strongCiphersOnly = Config.getProperty("false",IaikSecureSocket.SERVER_STRONG_CIPHERS_PROP).equals("true");
		defaultServerCiphers = CipherSuiteHelper.getDefaultCipherSuiteList(false, strongCiphersOnly, isUnlimitedPolicyFound, runningInFipsMode);
		return defaultServerCiphers;
	}

    /**
     * Create a SSL server socket.
     * @param port The port which the server will listen.
     * @param backlog The max queue requests
     * @param address The IP to which the server will bind
     * @param context Values used by socket to initialize connections
     *
     * @exception IOException If there is a network problem
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address, Values context)
        throws IOException
    {
        // Only the first context is saved. On later calls the context argument is ignored and the
        // stored settings are reused. Any setup failure becomes an IOException carrying only its
        // message.
        SSLServerSocket socket = null;

        // Save the properties. If server socket doesn't support host specific SSL it can still
        // set the SSL attributes.
        if (_context == null)
        {
            _context = context;
            initProperties(_context);
        }

        // Setup the server credentials.
        try
        {
        	// Order matters here: setupServer creates gServerContext, and setupClientCert then
        	// sets the request flag and chain verifier on it.
        	setupServer();
        	setupClientCert();
        }
        catch(Exception e)
        {
            throw new IOException(e.getMessage());
        }

        if (address != null)
            socket = new SSLServerSocket(port,backlog,address,gServerContext);
        else
            socket = new SSLServerSocket(port,backlog,gServerContext);

        return socket;
    }

    /* (non-Javadoc)
     * @see com.wm.net.socket.ISocketFactory#createServerSocket(int, int, com.wm.util.Values)
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, Values context) throws IOException
    {
        // Delegates with no bind address.
        return createServerSocket(port, backlog, null, context);
    }

    @Override
    public Socket createSocket(InetAddress localAddress, int localPort, InetAddress remoteAddress, int port, Values context) throws IOException{
       // The local address, local port and context are ignored. The remote address is passed on as
       // its IP string.
       return newSocket(remoteAddress.getHostAddress(), port);
    }

    /**
     * Binds the local end to clientaddr and clientport. The trust decider is always initialized
     * with no arguments here, whatever truststore is configured.
     */
    public Socket createSocket(String host, int port, InetAddress clientaddr, int clientport, Values context) throws IOException{
        TrustDeciderManager tdm = TrustManager.getManager();
        if (tdm != null)
        {
            wmTrustDecider wmtd = tdm.createTrustDecider();
            if (wmtd != null)
            {
                wmtd.init();
                getClientContext().setTrustDecider( wmtd );
            }
        }
        gSocket = new SSLSocket(host, port, clientaddr, clientport, getClientContext());
        gSocket.setAutoHandshake(gAutoHandshake);
        return gSocket;
    }

    /**
     * Creates a client socket; for regular internal listeners the configured key and certificate are presented.
     */
    @Override
    public Socket createSocket(InetAddress hostAddress, int port, Values context) throws IOException{
    	// Only regularinternal listeners present a client key and certificate. A non-IOException
    	// failure is rewrapped with its message and stack trace.
    	if("regularinternal".equals(context.getString("listenerType"))){
    		try{
	        	// getKeyAndCert can return null when neither keystore nor alias is set; newSocket
	        	// then skips setKeyAndCert.
	        	return newSocket( hostAddress.getHostAddress(), port, getKeyAndCert( context ));
	        }catch(Exception e){
	        	if(e instanceof IOException)throw ((IOException)e);
	        	IOException ioe = new IOException(e.getLocalizedMessage());
				ioe.setStackTrace(e.getStackTrace());
				throw ioe;
	        }
        }else return newSocket( hostAddress.getHostAddress(), port);
    }

    /**
     * Creates a client socket using the proxy and connect timeout from the context.
     */
    @Override
    public Socket createSocket(String host, int port, Values context) throws IOException{
		// The first context supplies the truststore, keystore and alias that later trust decider
		// setups use.
		if (_context == null) {
			_context = context;
			initProperties(_context);
		}
    	// The "proxy" entry must be an ISProxy or absent. A missing connectTimeout becomes -1,
    	// meaning no explicit timeout.
    	ISProxy proxy = (ISProxy) context.get("proxy");
		int connectTimeout = context.getInt("connectTimeout",-1);
    	return newSocket(host, port, connectTimeout, proxy);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException{
    	return newSocket( host, port);
    }

    @Override
    public Socket createSocket(String host, int port, int timeout) throws IOException{
      // The timeout is used as the connect timeout, with no proxy.
      return  newSocket(host, port, timeout, null);
    }


    /* (non-Javadoc)
     * @see com.wm.net.socket.ISocketFactory#getProperties(com.wm.util.Values)
     */
    @Override
    public Values getProperties(Values props)
    {
        // add in any standard properties
        props.put("alias", _alias);
        // Values may be null. After setupServer or setupClientCert, fields that were filled from
        // defaults read as null.
        props.put("keyStore", _keyStore);
        props.put("trustStore", _trustStore);

        return props;
    }

    /* (non-Javadoc)
     * @see com.wm.net.socket.ISocketFactory#getProtocol()
     */
    @Override
    public String getProtocol()
    {
        // Protocol name this factory reports through the ISocketFactory interface.
        return "ssl";
    }


    /**
     * clientAuth is matched ignoring case. "request" or "requestKrb" sets only the request flag,
     * and "require" sets both flags. For example, "REQUIRE" makes both true. Other values leave
     * the flags unchanged, and nothing here ever clears them.
     */
    private void initProperties(Values properties)
    {
        String s = properties.getString("clientAuth");

        if (s != null && s.length() > 0)
        {
            if (s.equalsIgnoreCase("request") || s.equalsIgnoreCase("requestKrb")) _requestCerts = true;
            if (s.equalsIgnoreCase("require")) { _requestCerts = true; _requireCerts = true; }
        }
        // These are overwritten even when the context has no entry, which leaves them null.
        _alias = properties.getString("alias");
        _keyStore = properties.getString("keyStore");
        _trustStore = properties.getString("trustStore");
    }

    private void setupCipherSuiteList()
    {
    	// Applies the shared server cipher selection to this instance's server context, so
    	// gServerContext must already exist.
    	setupCipherSuiteList(gServerContext);
    }

    /**
     * For RSA pairs, compares the private key modulus with the public key modulus of the first
     * certificate in the chain; a mismatch throws INVALID_KEYPAIR. Non-RSA pairs pass unchecked.
     * The chain must contain at least one certificate.
     */
    private void validatePvtPubModulus( KeyAndCert kac ) throws ServerException
    {
	PrivateKey privateKey = kac.getPrivateKey();
	Certificate[] certs = kac.getCertificateChain();
	PublicKey publicKey = certs[0].getPublicKey();

	if ((privateKey instanceof RSAKey) && (publicKey instanceof RSAKey))
	{
	    // We just do the modulus test for RSA keys
	    BigInteger privateMod = ((RSAPrivateKey)privateKey).getModulus();
	    BigInteger publicMod = ((RSAPublicKey)publicKey).getModulus();

	    if (!privateMod.equals(publicMod))
		throw new ServerException(ServerListenerExceptionBundle.class, ServerListenerExceptionBundle.INVALID_KEYPAIR, null);
	}
    }

    /**
     * Loads the server credentials, requires an RSA private key, checks that the pair matches, and
     * registers a provider for HSM keystores not of PKCS11 type. It then builds the server context
     * with debug output, protocol range, ciphers and credentials. ServerExceptions are logged and
     * rethrown; anything else is logged and rewrapped with its message only.
     */
    private void setupServer() throws ServerException
    {
		try {
			// With an empty context, getKeyAndCert either returns credentials or throws.
			KeyAndCert kac = getKeyAndCert(new Values());
			PrivateKey privateKey = kac.getPrivateKey();
			if (!(privateKey instanceof RSAKey))
				throw new ServerException(ServerListenerExceptionBundle.class,
						ServerListenerExceptionBundle.INVALID_KEY_TYPE, "",
						privateKey.getAlgorithm());

			validatePvtPubModulus(kac);

			// For an HSM keystore whose type does not contain PKCS11, the keystore's provider name
			// is registered with WmSecurityProvider against the private key's class name, and it
			// inherits the SSL debug setting.
			boolean isHsm = ISKeyStoreAccessorUtil.isHsm(_keyStore);
			String keyStoreType = ISKeyStoreAccessorUtil.getKeyStoreType(_keyStore, true);
			if (isHsm && (keyStoreType != null && !keyStoreType.trim().toUpperCase().contains("PKCS11"))) {
				String hsmProviderName = ISKeyStoreAccessorUtil.getProviderName(_keyStore, true);
				WmSecurityProvider.getInstance(hsmProviderName);
				WmSecurityProvider.setDebug(IaikSecureSocket.sslDebug);
				WmSecurityProvider.registerProviderForKey(kac.getPrivateKey().getClass().getName(), hsmProviderName);
			}

			gServerContext = new SSLServerContext(newRandomGenerator());


			if (sslDebug) {
				gServerContext.setDebugStream(System.err);
			}

			// Same range rule as newServerSocket: unset values give 769, and a max below the min
			// is raised to the min.
			int Server_MinVersion = getProtocolVersion(SERVER_MIN_VERSION_PROP);
			int Server_MaxVersion = getProtocolVersion(SERVER_MAX_VERSION_PROP);
			if (Server_MinVersion > Server_MaxVersion)
				Server_MaxVersion = Server_MinVersion;
			gServerContext.setAllowedProtocolVersions(Server_MinVersion, Server_MaxVersion);

			// The enabled list is set and credentials are added before updateCipherSuites runs
			// last.
			setupCipherSuiteList();

			if (kac != null) {
				gServerContext.addServerCredentials( kac );
			}
			gServerContext.updateCipherSuites();

		} catch (ServerException se) {
			JournalLogger.logCritical(9998, SSL_RESTRICTED, se);
			throw se;
		} catch (Throwable t) {
			JournalLogger.logCritical(9998, SSL_RESTRICTED, t);
			throw new ServerException(t.getMessage());
		} finally {
			// Resets keystore and alias that came from server defaults, so the next call reads the
			// defaults again instead of treating them as configured.
			if (useDefKS) {
				_keyStore = null;
			}
			if (useDefAlias) {
				_alias = null;
			}
		}
	}

    /**
     * An empty truststore selects wmChainVerifier.getDefault(). Otherwise a new verifier is filled
     * with the truststore's trusted certificates, and this instance is registered for refresh
     * notices. It then applies the clientAuth flags and installs the verifier on gServerContext,
     * so setupServer must have run. A defaulted truststore is reset to null afterwards, so
     * trustStoreRefreshed and cleanup skip it.
     */
    private void setupClientCert() throws ServerException
    {
        Certificate[] authorities = null;
        boolean      useDefTS = false;

        try
        {
            // Null becomes "" so a blank or missing truststore takes the default path.
            _trustStore = _trustStore == null ? "" : _trustStore.trim();
            if (_trustStore.length() == 0)
            {
                useDefTS = true;
            }

            if (useDefTS)
            {
                _verifier = wmChainVerifier.getDefault();
            }
            else
            {
                _verifier = new wmChainVerifier();
                // Registration lets trustStoreRefreshed reload the verifier. cleanup is the
                // matching unregister.
                ISKeyStoreManager.getInstance().registerTruststoreListener(this, _trustStore);
                authorities = ISKeyStoreAccessorUtil.getTrustedCertifcates(_trustStore);
                if(authorities != null)
                	JournalLogger.logDebug(LOAD_CERT_FROM, SSL_RESTRICTED, _trustStore, "");
                else
                	JournalLogger.logDebug(LOAD_NOCERT_FROM, SSL_RESTRICTED, _trustStore, "");

                // add the trusted certs to the verifier
                 if (authorities != null)
                 {
                    JournalLogger.logDebugPlus(5, PORT_REQ_CERT, SSL_RESTRICTED, "");
                    if(authorities != null && authorities.length > 0)
                    {
                        for(int i=0; i < authorities.length; i++)
                        {
                            _verifier.addTrustedCertificate((X509Certificate)authorities[i]);
                        }
                    }
                 }

            }

            // Setup the SSL server for receiving client certificates
            // if necessary.
            if (_requestCerts)
            {
                // This only asks clients for certificates. Rejecting a missing one is done later,
                // in checkClientCert, when _requireCerts is set.
                gServerContext.setRequestClientCertificate(true);
            }

            // Runs only when certificates are not required. On the default path this also acts on
            // the verifier returned by getDefault.
            if (!_requireCerts) _verifier.addTrustedCertificate(null);
            // The verifier is used at SSL connection time.
            gServerContext.setChainVerifier(_verifier);
        }
        catch (ServerException e)
        {
            JournalLogger.logCritical(9998, SSL_RESTRICTED, e);
            throw e;
        }
        catch (Throwable t)
        {
            JournalLogger.logCritical(9998, SSL_RESTRICTED, t);
            throw new ServerException(t.getMessage());
        }
        finally
        {
            if(useDefTS) _trustStore = null;
        }
    }


    /**
     * Forces the handshake, then optionally checks the peer chain. Any failure from
     * checkClientCert becomes an IOException with its message. The socket must be an IAIK
     * SSLSocket.
     */
    public void handleHandshake(Socket conn,
                                boolean checkClientCert)
        throws IOException
    {
        SSLSocket       sslConn = (SSLSocket)conn;

        sslConn.startHandshake();

        Values listProps = new Values();
        getProperties(listProps);
        if (checkClientCert)
        {
            try
            {
                checkClientCert(conn);
            }
            catch(Exception e)
            {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * A missing chain is rejected only when certificates are required. A chain that is present
     * must pass _verifier.isTrustedChain. Each rejection is logged, the socket is closed, and a
     * ServerException is thrown; otherwise null is returned. _verifier comes from setupClientCert.
     */
    public String checkClientCert(Socket socket) throws IOException, ServerException
    {
        SSLSocket ss = (SSLSocket)socket;

        X509Certificate[] chain = getCertificateChain(socket);

        if (_requireCerts && chain == null)
        {
            JournalLogger.logError(NULL_PEER_CERT_CHAIN, SSL_RESTRICTED);
            ss.close();
            throw new ServerException(ServerListenerExceptionBundle_en.class, ServerListenerExceptionBundle.NO_PEER_CERT_CHAIN, "");
        }
        else
        {
            if (chain != null && !_verifier.isTrustedChain(chain))
            {
                JournalLogger.logError(PEER_CERT_CHAIN_NOT_TRUSTED, SSL_RESTRICTED);
                ss.close();
                throw new ServerException(ServerListenerExceptionBundle_en.class, ServerListenerExceptionBundle.PEER_CERT_CHAIN_NOT_TRUSTED, "");
            }
        }
        return null;
    }

    /**
     * Returns the peer chain as the IAIK socket reports it, which is null when the peer sent none.
     */
    public X509Certificate[] getCertificateChain(Socket socket)
    {
        SSLSocket ss = (SSLSocket)socket;
        return ss.getPeerCertificateChain();
    }


    /**
     * Called to notify us that the truststore has been refreshed.
     */
    @Override
    public void trustStoreRefreshed(String trustStoreAlias) throws ServerException
    {
        // Clears the trusted certificates and reloads them from the truststore. This runs only
        // while this instance holds its own truststore; a defaulted one was reset to null in
        // setupClientCert.
        if(_verifier != null && _trustStore != null)
        {
            _verifier.clearTrustedCertificates();
            X509Certificate[] authorities = ISKeyStoreAccessorUtil.getTrustedCertifcates(_trustStore);
            if(authorities != null && authorities.length > 0)
            {
                for(int i=0; i < authorities.length; i++)
                {
                    _verifier.addTrustedCertificate(authorities[i]);
                }
            }
        }
    }

    public void cleanup() throws ServerException
    {
        // Only a truststore of this instance's own was registered as a listener, so only that one
        // is unregistered.
        if(_trustStore != null)
        {
            ISKeyStoreManager.getInstance().unregisterTruststoreListener(this, _trustStore);
        }
    }


   /**
    * Shared by all instances through getIaikHostnameVerifier and verifyHostName.
    */
   private static EntrustHostnameVerifier hostnameVerifier;


	static {
		try {
			// Catching Throwable also covers a NumberFormatException from a non-numeric property.
			clientTimeout = Integer.parseInt(System.getProperty(CLIENT_TIMEOUT_PROPERTY, "20000"));
		} catch(Throwable t) {
			clientTimeout = 20000;
		}
         try
         {
	     // Sets ISO8859_1 as the encoding for IAIK Util string conversions.
	     Util.setEncoding( "ISO8859_1" );

	     // Registers the sha1WithRSAEncryption algorithm ID
	     new AlgorithmID("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA/RSA");

	     // The session and trust managers are initialized at class load, before any context is
	     // built.
	     wmSessionManager.init();
	     com.wm.security.TrustManager.init();
		 sslDebug = Boolean.getBoolean("watt.ssl.iaik.debug");

		 Util.setEncoding("ISO8859_1");

		 // Computed once, so later changes to the client version properties do not reach client
		 // contexts created afterwards.
		 MinVersion = getProtocolVersion(MIN_VERSION_PROP);
		 MaxVersion = getProtocolVersion(MAX_VERSION_PROP);

		 if (MinVersion > MaxVersion)
		 {
		     MaxVersion = MinVersion;
		 }

		// processClientCiphersProp is called only here, so the custom client list is fixed at
		// class load. Any exception in this block, including a missing cipher file, is printed and
		// class loading continues.
		String clientCiphersProp = Config.getProperty("default", CLIENT_CIPHERS_PROP);
		if(clientCiphersProp != null && !"default".equalsIgnoreCase(clientCiphersProp)){
			if(!IaikSecureSocket.prevClientCiphersProp.equals(clientCiphersProp)){
				IaikSecureSocket.processClientCiphersProp(CLIENT_CIPHERS_PROP, clientCiphersProp);
			}
		}else{
			IaikSecureSocket.useCustomClientCiphers = false;
		}
         }
         catch (Exception e)
         {
             // Initialization failures are printed and the server keeps running.
             e.printStackTrace();
         }
		 // Placed outside the try, so the verifier is created even when the initialization above
		 // fails.
		 hostnameVerifier = new EntrustHostnameVerifier();
    }


    /**
     * Returns the shared verifier created in the static initializer.
     */
    public static HostnameVerifier getIaikHostnameVerifier() {
		return hostnameVerifier;
    }


    /**
     * Verifies the hostname by checking the certificate presented by
     * the server, using the implementation provided by Entrust.
     */
    public static boolean verifyHostName(String host, SSLSocket sslSocket, String checkHostName) {
    	// Uses the session's peer chain and needs a non-null first certificate. Verification runs
    	// only when checkHostName is "true" or "log"; any other value, a missing certificate or a
    	// conversion error gives false.
    	X509Certificate[] certs = sslSocket.getSession().getPeerCertificateChain();
    	if(certs != null && certs.length > 0 && certs[0] != null){
    		if("true".equals(checkHostName) || "log".equals(checkHostName)){
    			try{
    				return hostnameVerifier.verifyServer(host, Util.convertCertificateChain(certs));
    			}catch (CertificateException se){
    				return false;
    			}
    		}else return false;
    	} else return false;
    }


	/**
	 * Looks only at the first certificate. With no extended key usage extension it returns true,
	 * and a non-ExtendedKeyUsage extension returns false. Otherwise serverAuth among the purposes
	 * returns true, and any other set returns true only when non-critical. For example, a critical
	 * extension listing only clientAuth gives false, and a non-critical one gives true. Any
	 * exception gives false.
	 */
	public static boolean verifyExtendedKeyPurpose(Certificate[] certs, String checkExtendedKeyPurpose) {
	    String extendedKeyUsageOID = "2.5.29.37";
		ObjectID serverAuth = ExtendedKeyUsage.serverAuth;
		V3Extension extension = null;
		if(certs != null && certs.length > 0 && certs[0] != null){
			try{
		    	iaik.x509.X509Certificate[] iaikCerts = Util.convertCertificateChain(certs);
				// The OID string is the extended key usage extension identifier named above.
				extension =  iaikCerts[0].getExtension( new ObjectID(extendedKeyUsageOID) );
				if (extension == null) {
					return true; // no extended key usage: the key serves any purpose (RFC 5280)
				} else if (!(extension instanceof ExtendedKeyUsage)) {
					return false;
				} else {
					ObjectID[] keyPurposeIds = ((ExtendedKeyUsage)extension).getKeyPurposeIDs();
				    // if the extended Key usage extension has no key purpose IDs and it is a critical extension
					// we handle it the same way as an extension that has a key purpose ID different from id-kp-serverAuth
					if (((keyPurposeIds == null) || (keyPurposeIds.length == 0)) && extension.isCritical()) {
						return false;
					}
					// Stops at the first serverAuth match. With no match the result depends only
					// on the critical flag.
					for (int i=0; i<keyPurposeIds.length; i++)
						if (serverAuth.equals(keyPurposeIds[i]))
						{
			    		  	return true;
						}
					return !extension.isCritical();
				}
			}catch (Exception te){
				return false;
			}
		} else return false;
	}


	//Use to reorder providers
    public static void moveEntrustProvider() {

    	// A position of 0 (the default) or below leaves the provider order unchanged. Otherwise
    	// the Entrust and IAIK providers are removed and reinserted with Entrust at the given
    	// position and IAIK right after it; for example, position 2 gives Entrust 2 and IAIK 3.
    	int position = Config.getIntProperty(0,"watt.net.ssl.entrustProvider.position");

    	if(position > 0) {
            Provider[] providers = Security.getProviders();
            Provider entrust = null;
            Provider iaik = null;
            for(Provider provider : providers) {
            	if("Entrust".equalsIgnoreCase(provider.getName()))  entrust = provider;
            	else if("IAIK".equalsIgnoreCase(provider.getName())) iaik = provider;
            }
            Security.removeProvider(entrust.getName());
            Security.removeProvider(iaik.getName());
            Security.insertProviderAt(entrust, position);
            Security.insertProviderAt(iaik, position+1);
    	}
	}

	/**
	 * Maps a version property to a protocol number. When unset or unrecognized, the client minimum
	 * defaults to 2 and every other property to 769. Matching is exact and case-sensitive, so
	 * "TLS" falls back to the default. For example, a server min of "sslv3" gives 768, and an
	 * unset client max gives 769.
	 */
	public static int getProtocolVersion(String propertyName){
		int defaultVersion = 0;
		if(MIN_VERSION_PROP.equals(propertyName)){
			defaultVersion = 2;
		}else if(SERVER_MIN_VERSION_PROP.equals(propertyName)){
			defaultVersion = 769;
		}else{
			defaultVersion = 769;
		}
		String propValue = Config.getProperty(propertyName);
		if (Strings.isEmpty(propValue)) {
			return defaultVersion;
		} else if (propValue.equals("sslv3")){
			return 768;
		}else if(propValue.equals("tls") || propValue.equals("tlsv1") || propValue.equals("tls1")){
			return 769;
		}else{
			return defaultVersion;
		}
	}
}
