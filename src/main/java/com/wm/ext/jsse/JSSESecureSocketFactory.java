/*
 * Builds TLS server sockets and TLS client sockets through JSSE, taking key store, key alias and
 * trust store aliases from a context Values map, from ClientSecurityCredentials, or from server
 * configuration defaults. Server listeners go createServerSocket, then initProperties, then
 * setupServer, then client-auth, protocol and cipher settings on the socket. Client connections go
 * from the createSocket variants to newSocket, which either builds a context with setupClient or
 * uses a caller-supplied SSLContext, then applies protocols and ciphers and may start the
 * handshake. Instance fields carry the resolved aliases, key and trust managers, and the latest
 * client socket in gSocket between calls, while static fields cache parsed cipher lists. Trust
 * managers are wrapped so that trustStoreRefreshed can reload them after the registered trust
 * store changes.
 */
package com.wm.ext.jsse;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.net.ISProxy;
import com.wm.net.JSocksUtil;
import com.wm.net.resources.ServerListenerExceptionBundle;
import com.wm.net.resources.ServerListenerExceptionBundle_en;
import com.wm.net.socket.ISocketFactory;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.Util;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISTruststoreListenerIf;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.Strings;

import iaik.security.ssl.KeyAndCert;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateEncodingException;

/**
 * Acts both as the socket factory and as a trust store listener; each setup method registers this
 * instance with ISKeyStoreManager, which is how trustStoreRefreshed gets called.
 */
public class JSSESecureSocketFactory
  implements ISocketFactory, ISTruststoreListenerIf
{

	 /** System property holding the client handshake timeout */
	  static final String CLIENT_TIMEOUT_PROPERTY = "watt.net.ssl.server.clientHandshakeTimeout";

	  /** Default client handshake timeout in milliseconds */
	  static final int CLIENT_TIMEOUT_DEFAULT = 20000;

	  /** The client handshake timeout */
	  static int clientTimeout;

	  /* Error codes to use with Log calls */
	  static final int SSL_NOT_STRONG_CIPHER = 19;
	  static final int SSL_CIPHER_NOT_FOUND = 20;
	  /**
	   * Passed to JournalLogger.logError by checkClientCert when a required client certificate
	   * chain is absent.
	   */
	  static final int NULL_PEER_CERT_CHAIN = 13;
	  static final int PEER_CERT_CHAIN_NOT_TRUSTED = 15;

	  /**
	   * Map last handed to initProperties; setupServer reads "listenerType" from it and newSocket
	   * reads "jsseEnabledProtocols", so it must be set before setupServer runs.
	   */
	  protected Values _context;

	  protected boolean _usingServerDefaults = false;

	  /** if we should ask for client certificates */
	  protected boolean _requestCerts = false;

	  /** if we should require the client to send certs */
	  protected boolean _requireCerts = false;

	  /**
	   * A null or blank value is replaced by a configuration default in setupServer or
	   * setupClient, and the matching useDef flag records that this happened.
	   */
	  protected String _alias, _keyStore, _trustStore;   // Keystore aliases

	  /**
	   * Most recent client SSLSocket made by newSocket or createSocketViaSOCKS; each new client
	   * socket replaces it, and startHandshake acts only on this one.
	   */
	  protected SSLSocket gSocket = null;

      // Property Names.
	  static final String CLIENT_STRONG_CIPHERS_PROP = "watt.net.ssl.client.strongcipheronly";
	  static final String SERVER_STRONG_CIPHERS_PROP = "watt.net.ssl.server.strongcipheronly";
	  /**
	   * Comma-separated cipher suite list for client sockets; empty or "default" (any case) keeps
	   * the JSSE defaults.
	   */
	  static final String CLIENT_CIPHERS_PROP = "watt.net.jsse.client.enabledCipherSuiteList";
	  static final String SERVER_CIPHERS_PROP = "watt.net.jsse.server.enabledCipherSuiteList";
	  /**
	   * Consulted only when the context gives no "jsseEnabledProtocols" value; the DEFAULT_*
	   * constants below are the fallback when this property is unset too.
	   */
	  public static final String SERVER_ENABLED_PROTOCOLS_PROP = "watt.net.jsse.server.enabledProtocols";
	  public static final String CLIENT_ENABLED_PROTOCOLS_PROP = "watt.net.jsse.client.enabledProtocols";

	 /** Default String value for Property watt.net.jsse.client.enabledProtocols */
     public static final String DEFAULT_CLIENT_ENABLED_PROTOCOLS = "TLSv1,TLSv1.1,TLSv1.2";
     /** Default String value for Property watt.net.jsse.server.enabledProtocols */
     public static final String DEFAULT_SERVER_ENABLED_PROTOCOLS = "SSLv2Hello,TLSv1,TLSv1.1,TLSv1.2";

	  // Property cache.
      static String prevClientCiphersProp = "default";
      /**
       * Property text the cached lists were parsed from; starting at "default" makes the first
       * custom value trigger a parse.
       */
      static String prevServerCiphersProp = "default";
	  /**
	   * Verified suites from the last parse, or null when none of the listed suites was supported.
	   */
	  static String[] customClientCiphers = null;
	  static String[] customServerCiphers = null;

	  static boolean isUnlimitedPolicyFound = false;
	  static boolean runningInFipsMode = false;

	  static {
	    try {
	      // A missing system property yields the 20000 ms default; a non-numeric value throws and
	      // is caught below, giving the same default.
	      clientTimeout = Integer.parseInt(
	          System.getProperty(CLIENT_TIMEOUT_PROPERTY, Integer.toString(CLIENT_TIMEOUT_DEFAULT)));
	    } catch(Throwable ignore) {
	      clientTimeout = CLIENT_TIMEOUT_DEFAULT;
	    }
	  }

	  /**
	   * True from the constructor; when false, newSocket returns without handshaking and the
	   * caller must call startHandshake.
	   */
	  protected boolean gAutoHandshake;

	  /**
	   * Non-null only after a setup method has initialized it from a trust store;
	   * trustStoreRefreshed treats null as "nothing to reload".
	   */
	  protected TrustManagerFactory _trustMgrFactory;

	  /**
	   * Holds the JSSETrustManager wrappers passed to SSLContext.init; a refresh calls reload on
	   * these same objects rather than replacing the array.
	   */
	  protected TrustManager [] _trustMgrs;

	  protected KeyManager[] _keyMgrs;

	  /**
	   * Set when the key store alias came from configuration, so getProperties reports null for it
	   * instead of the configured value.
	   */
	  boolean useDefKS = false;

	  /**
	   * Same role as useDefKS, for the key alias.
	   */
	  boolean useDefAlias = false;
	  
	  /**
	   * Same role as useDefKS, for the trust store alias.
	   */
	  boolean useDefTS = false;
	  
	  /**
	   * When present, its key store and key alias override the context values, and setupClient
	   * falls back to its KeyAndCert if no key store alias is available.
	   */
	  ClientSecurityCredentials clientSecurityCredentials = null;
	  

	  /**
	   * Leaves aliases and context unset; the first createServerSocket or context-taking
	   * createSocket call supplies them through initProperties.
	   */
	  public JSSESecureSocketFactory()
	  {
	    gAutoHandshake = true;
	  }

	  public JSSESecureSocketFactory(Values context)
	  {
	    this();
	    this._context = context;
	    // Reads aliases and client-auth mode right away, so setupServer or setupClient can run
	    // without another context.
	    initProperties(this._context);
	  }

	  /**
	   * ServerSocketFactory interface method
	   */
	  @Override
	  public ServerSocket createServerSocket(int port, int backlog, InetAddress address, Values context) 
	    throws IOException 
	  {
		// Replaces the aliases from this listener's context before setupServer resolves defaults;
		// the client-auth flags are only ever set to true here, so a flag set by an earlier
		// context stays set.
		initProperties(context);
		// create the server socket
		SSLContext serverContext = null;
		SSLServerSocket ss = null;
		try {
		  // Throws ServerException when the key store, key alias or trust store stays empty after
		  // defaults; the catch below turns that into an IOException.
		  serverContext = setupServer();
		  SSLServerSocketFactory sf = serverContext.getServerSocketFactory();
		  // With no address the factory binds the port on all local interfaces.
		  if (address != null) {
			ss = (SSLServerSocket) sf.createServerSocket(port, backlog, address);
		  } else {
			  ss = (SSLServerSocket) sf.createServerSocket(port, backlog);
		  }
		  // Require wins over request: setNeedClientAuth makes the handshake fail without a client
		  // certificate, while setWantClientAuth lets it proceed.
		  if (_requireCerts == true) {
			ss.setNeedClientAuth(true);
		  } else if (_requestCerts == true) {
			ss.setWantClientAuth(true);
		  }

		  // A per-listener protocol list in the context takes precedence over the server-wide
		  // property.
		  String jsseEnabledProtocols = context.getString("jsseEnabledProtocols");
		  if (Strings.isEmpty(jsseEnabledProtocols)) {
			  jsseEnabledProtocols = Config.getProperty(DEFAULT_SERVER_ENABLED_PROTOCOLS,SERVER_ENABLED_PROTOCOLS_PROP); 
		  } 
		  // For example "TLSv1.2,TLSv1.3" becomes a two-element array; a null result leaves the
		  // JSSE defaults enabled.
		  String[] propertyValues = getPropertyValueAsStringArray(jsseEnabledProtocols);
		  if (propertyValues != null && propertyValues.length > 0){
			  ss.setEnabledProtocols(propertyValues);   
		  }
		

		  // adjust enabled ciphersuites.
		  String[] serverCiphers = getServerCipherSuites(ss.getSupportedCipherSuites());
		  // Null means the property is unset or "default", or none of its suites is supported, so
		  // the JSSE default suites stay enabled.
		  if (serverCiphers != null) {
		    ss.setEnabledCipherSuites(serverCiphers);
		  }
		  
		    // The debug text is built only when that log level is enabled, avoiding string work
		    // otherwise.
		    if ( JournalLogger.isLogEnabled(6, 7) ) {
			    StringBuilder sb = new StringBuilder();
			    sb.append("Printing details of JSSE listener (" + port + ") ..." + "\n");
			    printDebug(ss, sb);
			    JournalLogger.log( 9999, 6, 
			      7, sb.toString() );
		    }
		    if ( JournalLogger.isLogEnabled(6, 9) ) {
			    StringBuilder sb = new StringBuilder();
			    sb.append("Printing enabled ciphersuites of JSSE listener (" + port + ") ..." + "\n");
			    printStrArray(ss.getEnabledCipherSuites(), sb, ',');
			    JournalLogger.log( 9999, 6, 
					9, sb.toString() );
		    }
		} catch (Throwable tt) {
		  tt.printStackTrace();    
		  // Any Throwable, including unchecked ones, leaves as an IOException carrying the
		  // original as its cause.
		  throw new IOException(tt);
		}
		return ss;
	  }

	  /**
	   * Resolves and validates the three aliases, builds key managers from the key store using
	   * passwords fetched through the password manager, builds wrapped trust managers from the
	   * trust store, and registers for refreshes. For key store "ks1" and alias "k1", the key
	   * password handle is "wm.security.keystore.ks1.k1".
	   */
	  public SSLContext setupServer() throws Exception {

	      // A value of only whitespace counts as missing, the same as null.
	      if((_keyStore == null) || (_keyStore.trim().length() == 0)) {
	    	  _keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
	    	  useDefKS = true;
	      } 
	      if((_alias == null) || (_alias.trim().length() == 0)) {
	    	  _alias = Config.getProperty("watt.security.ssl.keyAlias");
	    	  useDefAlias = true;
	      }
	      
	      // Configuration may return null; normalizing to "" lets the empty checks below raise the
	      // specific ServerException.
	      _keyStore = (_keyStore == null) ? "" : _keyStore.trim();
	      _alias = (_alias == null) ? "" : _alias.trim();
	      
	      if(_keyStore.length() == 0){
	    	  throw new ServerException(ServerListenerExceptionBundle.class, ServerListenerExceptionBundle.KEY_STORE_EMPTY,
	      			null);
	      }
	      if(_alias.length() == 0){
	    	  throw new ServerException(ServerListenerExceptionBundle.class, ServerListenerExceptionBundle.KEY_ALIAS_EMPTY, 
	      			null);
	      }

           if((_trustStore == null) || (_trustStore.trim().length() == 0)) {
	    	  _trustStore = Config.getProperty("watt.security.trustStoreAlias");
	    	  useDefTS = true;
	      } 
	          _trustStore = (_trustStore == null) ? "" : _trustStore.trim();
	          _alias = (_alias == null) ? "" : _alias.trim();
              if((_trustStore == null) || (_trustStore.length() == 0)){
	    	  throw new ServerException(ServerListenerExceptionBundle.class, 
	    			  ServerListenerExceptionBundle.TRUST_STORE_EMPTY,	null);
	      }

          //if regular listener and key store and alias is blank then do not configure the regular listener
           if(
           	 ("regularinternal".equals(_context.getString("listenerType"))) &&
           		(_keyStore.length() == 0) && (_alias.length() == 0)
           		)
           	return null;

          SSLContext serverContext = null;
          // A generic TLS context; the exact protocol versions are narrowed later on each socket.
          serverContext = SSLContext.getInstance("TLS");

		  //obtain the keystore
		  KeyStore ks = ISKeyStoreAccessorUtil.getKeyStore(_keyStore);
		  PasswordManager pm =  ISKeyStoreAccessorUtil.getKeystorePasswordManager();
		  String keyStorePasswordHandle = "wm.security.keystore."
			  + _keyStore;
		  String ksPassword = "";
		  // No stored password leaves the empty string, so an unprotected entry still loads.
		  WmSecureString secString = pm.retrievePassword(keyStorePasswordHandle);
		  if (secString != null) {
			ksPassword = secString.toString();
		  }

 		  // obtain the key alias password
		  String keyPasswordHandle = keyStorePasswordHandle + "." + _alias;
		  String keyPassword = "";
		  secString = pm.retrievePassword(keyPasswordHandle);
		  if (secString != null) {
			keyPassword = secString.toString();
		  }

		  // isClientSide false puts the alias in JSSEKeyManager's server-side slot.
		  _keyMgrs = getKeyManagers(ks, keyPassword.toCharArray(), _alias, false);

		  KeyStore ks2 = ISKeyStoreAccessorUtil.getTrustStore(_trustStore);

		    // register the listener to know when the tstore has been refreshed
		    ISKeyStoreManager mgr = ISKeyStoreManager.getInstance();
		    // From here on, a refresh of this trust store alias calls trustStoreRefreshed on this
		    // instance.
		    mgr.registerTruststoreListener(this, _trustStore);

		    // Kept in a field so trustStoreRefreshed can init it again with the reloaded store.
		    _trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    _trustMgrFactory.init(ks2);

		    _trustMgrs = getTrustManagers(_trustMgrFactory);

		    serverContext.init(_keyMgrs,_trustMgrs, new SecureRandom());

		    return serverContext;		  
	  }

	  private void initProperties(Values prop)
	  {
	    // Matching is case-insensitive: "request" and "requestKrb" ask for certificates, "require"
	    // demands them; any other value leaves both flags as they were.
	    String s = prop.getString("clientAuth");
	    if ( (s != null) && (s.length() > 0) ) {
	        if ( (s.equalsIgnoreCase("request"))||(s.equalsIgnoreCase("requestKrb") )) {
	            _requestCerts = true;
	        }

	        if (s.equalsIgnoreCase("require")) {
	          _requestCerts = true; // force request if required
	          _requireCerts = true;
	        }
	    }
		// These may be null; setupServer and setupClient substitute configuration defaults later.
		_alias = prop.getString("alias");
	    _keyStore = prop.getString("keyStore");
	    _trustStore = prop.getString("trustStore");
	    _context = prop;
	    
	    // The entry must be a ClientSecurityCredentials or null, otherwise the cast throws
	    // ClassCastException.
	    clientSecurityCredentials = (ClientSecurityCredentials)prop.get("clientSecurityCredentials");
		  if(clientSecurityCredentials != null){
			  _keyStore = clientSecurityCredentials.getKeystoreAlias();
			  _alias = clientSecurityCredentials.getKeyAlias();
		  }
		  
		  try {
			  // The timeout is read again on each call, so a changed system property takes effect
			  // for the next context.
			  clientTimeout = Integer.parseInt(System.getProperty(CLIENT_TIMEOUT_PROPERTY, Integer.toString(CLIENT_TIMEOUT_DEFAULT)));
		  } catch (Throwable ignore) {
			  clientTimeout = CLIENT_TIMEOUT_DEFAULT;
		  }
	  }

	  // Utility method to retrieve the CIPHER Suites, which should be enabled for Server Socket connections.
	  private synchronized String[] getServerCipherSuites(String[] supportedCiphers) throws ServerException {

	    // Determine which ciphers are to be used.
	    String serverCiphersProp = Config.getProperty("default", SERVER_CIPHERS_PROP);

	    // Proceed only if the Server Ciphers Property is defined.
	    if (!Strings.isEmpty(serverCiphersProp) && !("default").equalsIgnoreCase(serverCiphersProp)) {
	      // Custom ciphers to be used, determine if list needs to be re-parsed.
	      if (!prevServerCiphersProp.equals(serverCiphersProp)) {
	            // Parsing happens only when the property text differs from the cached one; the
	            // cache ignores supportedCiphers, so a new supported set with the same text reuses
	            // the old result.
	            customServerCiphers = processCiphersProp(SERVER_CIPHERS_PROP, serverCiphersProp, supportedCiphers);
	            prevServerCiphersProp = serverCiphersProp;
	      }
	      // Can still be null when none of the listed suites is supported.
	      return customServerCiphers;
	    }

	    // Default ciphers to be used.
	    return null;
	  }

	  // Utility method to retrieve the CIPHER Suites, which should be enabled for Client Socket connections.
	  private synchronized String[] getClientCipherSuites(String[] supportedCiphers) throws ServerException {

	    // Determine which ciphers are to be used.
	    String clientCiphersProp = Config.getProperty("default", CLIENT_CIPHERS_PROP);

	    // Proceed only if the Client Ciphers Property is defined.
	    if (!Strings.isEmpty(clientCiphersProp) && !("default").equalsIgnoreCase(clientCiphersProp)) {
	      // Custom ciphers to be used, determine if list needs to be re-parsed.

	      if (!prevClientCiphersProp.equals(clientCiphersProp)) {
	          // Same caching rule as the server side, using the client-side statics.
	          customClientCiphers = processCiphersProp(CLIENT_CIPHERS_PROP, clientCiphersProp, supportedCiphers);
	          prevClientCiphersProp = clientCiphersProp;
	      }
	      return customClientCiphers;  
	    }

	    // Default ciphers to be used.
	    return null;
	  }

	  // Utility method that parses a given ciphersuite list string (obtained form a property) into an array
	  // of strings.
	  private static synchronized String[] processCiphersProp(String propName, String newCiphersProp, String[] supportedCiphers) throws ServerException {

		// Keeps the verified tokens in property order; a suite listed twice is kept twice.
		Vector<String> customCiphers = new Vector<String>();
	    String[] list = null;
		ArrayList<String> ciphers = new ArrayList<String>();
		boolean valid = false;

		try
	    {

	      // Splitting the property value into names is left to Util.parseCiphersProperty.
	      ciphers = Util.parseCiphersProperty(newCiphersProp);
	    }
		catch (FileNotFoundException fnf)
	    {
	      // The error names both the property value and the property, so the log points to the
	      // setting that failed.
	      throw new ServerException(ServerListenerExceptionBundle.class, 
	    		  ServerListenerExceptionBundle.CIHPERS_FILE_NOTFOUND, null, new String[] { newCiphersProp, propName });

	    }
	    catch (IOException e)
	    {

	      // On other I/O errors the list stays empty, so processing falls through and returns
	      // null.
	      e.printStackTrace();
	    }
		JournalLogger.log(9999, 6, 7,
	              "JSSEFactory is processing CipherSuites from: " + propName);

	    for (String token : ciphers.toArray(new String[0]))
	    {

	      valid = false;
	      // Names must match a supported suite exactly, case included; for tokens [X, Y] with
	      // supported [Y], only Y is kept and X is logged as ignored.
	      for (String cipher : supportedCiphers) {
		    if (cipher.equals(token)) {
		      customCiphers.add(token);
		      valid = true;
		      break;
		    }
		  }

	      if (!valid) {

	        JournalLogger.log(9999, 6, 7, 
	        		"JSSEFactory ignoring CipherSuite: " + token + " because it is either invalid or unsupported");

	      } else {

	        JournalLogger.log(9999, 6, 7, 
	              "JSSEFactory is keeping valid CipherSuite: " + token);

	      }
	    }

		// An empty result returns null rather than an empty array, so the callers skip
		// setEnabledCipherSuites and keep the defaults.
		if (customCiphers.size() > 0) {
		  // return list of verified ciphers
		  list = new String[customCiphers.size()];
		  list = customCiphers.toArray(list);
		  return list;
		}

		return null;
	  }

	  /**
	   * ServerSocketFactory interface method
	   */
	  @Override
	  public ServerSocket createServerSocket(int port, int backlog, Values context) 
	    throws IOException
	  {
	    // Null address binds all interfaces in the four-argument overload.
	    return this.createServerSocket(port, backlog, null, context);
	  }

	  @Override
	  public Values getProperties(Values props)
	  {
		  // Aliases that came from configuration defaults are reported as null rather than as
		  // their resolved values.
		  props.put("alias", (useDefAlias ? null : this._alias));
	      props.put("keyStore", (useDefKS ? null : this._keyStore));
		  props.put("trustStore", (useDefTS ? null : this._trustStore));
		  return props;
	  }

	  @Override
	  public String getProtocol()
	  {
	    // Protocol name this factory reports through ISocketFactory.
	    return "ssl";
	  }

	  private static void printDebug(SSLServerSocket ss, StringBuilder sb) {
	    // Appends two labelled lines, one for supported protocols and one for enabled protocols.
	    printStrArray("Supported Protocols",ss.getSupportedProtocols(), sb, ' ');
	    printStrArray("Enabled Protocols", ss.getEnabledProtocols(), sb, ' ');
	  }

	  private static void printDebug(SSLSocket ss, StringBuilder sb) {
	    printStrArray("Supported Protocols",ss.getSupportedProtocols(), sb, ' ');
	    printStrArray("Enabled Protocols", ss.getEnabledProtocols(), sb, ' ');
	  }

	  /**
	   * For {"TLSv1.2","TLSv1.3"} with ' ', appends "\t\tEnabled Protocols : TLSv1.2 TLSv1.3 \n";
	   * a null array stops after the label with no newline.
	   */
	  private static void printStrArray(String msg, String[] array, StringBuilder sb, char separator) {
	      sb.append("\t\t");
	      sb.append(msg);
	      sb.append(" : ");
	      if (array == null) return;
	      for(String string:array){
	          sb.append(string);
	          sb.append(separator);
	      }  
	      sb.append("\n");
	  }

	  /**
	   * Unlabelled variant used for cipher suite lists, indented one tab.
	   */
	  private static void printStrArray(String[] array, StringBuilder sb, char separator) {
		    sb.append("\t");
		    if (array == null) return;
		    for(String string:array){
		  	  sb.append(string);
		  	  sb.append(separator);
		    }  
		    sb.append("\n");
	  }

	  /**
	   * SocketFactory interface method
	   */
	  @Override
	  public Socket createSocket(InetAddress localHost, int localPort, InetAddress remoteHost,
	                             int port, Values context)
	    throws IOException
	  {
	      // localHost, localPort and context are not used; only the remote address and port reach
	      // newSocket.
	      return newSocket(remoteHost.getHostAddress(), port);
	  }
	  /**
	   * SSL enabled socket factory; overloaded SocketFactory interface method
	   */

	  public Socket createSocket(InetAddress localHost, int localPort, InetAddress remoteHost,
              int port, Values context, SSLContext sslContext)
	    throws IOException
	  {
	      // Uses the caller's SSLContext, so no key store or trust store setup runs on this path.
	      return newSocket(remoteHost.getHostAddress(), port, sslContext);
	  }

	  /**
	   * SocketFactory interface method
	   */
	  public Socket createSocket(String remoteHost,int port, InetAddress clientaddr, int clientport, Values context)
	    throws IOException
	  {
	      return null;
	  }

	  /**
	   * SocketFactory interface method
	   */
	  @Override
	  public Socket createSocket(InetAddress host, int port, Values context)
	    throws IOException
	  {
	      // The address becomes a literal IP string before the context-aware overload runs.
	      return createSocket(host.getHostAddress(), port, context);
	  }

	  public Socket createSocket(InetAddress host, int port, Values context, SSLContext sslContext)
	    throws IOException
	  {
	      return createSocket(host.getHostAddress(), port, context, sslContext);
	  }

	  /**
	   * SocketFactory interface method
	   */
	  @Override
	  public Socket createSocket(String host, int port, Values context)
	    throws IOException
	  {
		// Only the first context initializes everything; later contexts can change only the key
		// store and alias, and only through ClientSecurityCredentials.
		if(this._context == null){
		    this._context = context;
		    initProperties(this._context);
		}
	    else{
	    	ClientSecurityCredentials clientCredentials = (ClientSecurityCredentials)context.get("clientSecurityCredentials");
			if(clientCredentials != null ){
				_keyStore = clientCredentials.getKeystoreAlias();
				_alias = clientCredentials.getKeyAlias();
			}
	    }
		ISProxy proxy = (ISProxy)context.get("proxy");
		// -1 when absent; newSocket treats any value of 0 or less as "no explicit connect
		// timeout".
		int connectTimeout = context.getInt("connectTimeout", -1);
		if (proxy != null) {

	       // SOCKS proxies get TLS layered over the SOCKS connection; any other proxy type returns
	       // a plain, unencrypted Socket to host and port.
	       if (Proxy.Type.SOCKS==proxy.type()) {
		     return createSocketViaSOCKS(host, port, proxy, connectTimeout);
	       }

	       if(connectTimeout > 0){
	         Socket socket = new Socket();
	         socket.connect(new InetSocketAddress(host, port), connectTimeout);
	         return socket;
	       }

	       return new Socket(host, port);
	     }

	      // When present, TLS is layered over this already-open connection instead of opening a
	      // new one.
	      Socket s = (Socket)context.get("tunnelSocket");

	      return newSocket(s, host, port, connectTimeout);
	  }

	  /**
	   * SSL enabled SocketFactory interface method
	   */
	  public Socket createSocket(String host, int port, Values context, SSLContext sslContext) throws IOException {
		// Same flow as the overload above, but the final TLS layer uses the caller's SSLContext
		// instead of setupClient.
		if(this._context == null){
		    this._context = context;
		    initProperties(this._context);
		} else {
	    	ClientSecurityCredentials clientCredentials = (ClientSecurityCredentials)context.get("clientSecurityCredentials");
			if(clientCredentials != null ){
				_keyStore = clientCredentials.getKeystoreAlias();
				_alias = clientCredentials.getKeyAlias();
			}
		}

		ISProxy proxy = (ISProxy)context.get("proxy");
		int connectTimeout = context.getInt("connectTimeout", -1);

		if (proxy != null) {

	       if (Proxy.Type.SOCKS==proxy.type()) {
		     return createSocketViaSOCKS(host, port, proxy, connectTimeout);
	       }

	       if(connectTimeout > 0){
	         Socket socket = new Socket();
	         socket.connect(new InetSocketAddress(host, port), connectTimeout);
	         return socket;
	       }
	       return new Socket(host, port);
	     }

	      Socket s = (Socket)context.get("tunnelSocket");
	      return newSocket(s, host, port, connectTimeout, sslContext);
	  }

	  /**
	   * SocketFactory interface method
	   */
	  @Override
	  public Socket createSocket(String host, int port)
	    throws IOException
	  {
	    return newSocket(host,port);
	  }

	  /**
	   * SocketFactory interface method
	   */
	  @Override
	  public Socket createSocket(String host, int port, int timeout)
	    throws IOException
	  {
		  // A null connection makes newSocket open its own connection and apply this timeout to
		  // it.
		  return newSocket(null,host,port, timeout);
	  }

	  /**
	   * Create an SSL connection to an SSL server
	   */
	  public Socket newSocket(String host, int port) throws IOException
	  {
		  // -1 means no explicit connect timeout.
		  return newSocket(null,host,port,-1);
	  }

	  /**
	   * Create an SSL connection to an SSL server
	   */
	  public Socket newSocket(String host, int port, SSLContext sslContext) throws IOException
	  {
		  return newSocket(null,host,port,-1, sslContext);
	  }
	  /**
	   * Builds a fresh client context through setupClient, creates or layers the SSLSocket,
	   * restricts protocols and ciphers, and handshakes unless auto-handshake is off. The result
	   * is also kept in gSocket.
	   */
	  public Socket newSocket(Socket connection, String host, int port, int connectTimeout) throws IOException
	  {
	    // create a socket; use the passed in socket as the initial socket
		SSLContext clientContext = null;
		Socket s = null;
		try {
			// A new SSLContext is built on every call, so alias changes made since the last call
			// take effect.
			clientContext = setupClient();
			SSLSocketFactory sf = clientContext.getSocketFactory();
			boolean autoClose = true;
			// A positive timeout needs the plain connect done here, because the factory's
			// host/port overload has no timeout parameter; autoClose makes closing the SSL socket
			// close the plain one too.
			if(connection == null){
				if(connectTimeout > 0){ //apply the connect timeout to the plain connect
		            s = new Socket();
		            s.connect(new InetSocketAddress(host, port), connectTimeout);
				    gSocket = (SSLSocket) sf.createSocket(s, host, port, autoClose);
				}else{
				    gSocket = (SSLSocket) sf.createSocket(host, port);
				}
			}else{
				// The host and port passed with an existing connection identify the peer for the
				// TLS session; they open no new connection.
				gSocket = (SSLSocket) sf.createSocket(connection, host, port, autoClose);
			}
			// From this point the catch closes the SSL socket, which also closes the underlying
			// socket through autoClose.
			s = gSocket;

			// _context is null when the factory was built without a context and only
			// createSocket(host, port) has been used.
			String jsseEnabledProtocols = (_context == null) ? null : _context.getString("jsseEnabledProtocols");
			if (Strings.isEmpty(jsseEnabledProtocols)) {
				// The client default list differs from the server default in leaving out
				// SSLv2Hello.
				jsseEnabledProtocols = Config.getProperty(DEFAULT_CLIENT_ENABLED_PROTOCOLS,CLIENT_ENABLED_PROTOCOLS_PROP); 
			} 
			String[] propertyValues = getPropertyValueAsStringArray(jsseEnabledProtocols);
			if (propertyValues != null && propertyValues.length > 0){
				gSocket.setEnabledProtocols(propertyValues);
			}

			// adjust enabled ciphersuites.
		    String[] clientCiphers = getClientCipherSuites(gSocket.getSupportedCipherSuites());
		    if (clientCiphers != null) {
			  gSocket.setEnabledCipherSuites(clientCiphers);
		    }

		    if ( JournalLogger.isLogEnabled(6, 9) ) {
			   StringBuilder sb = new StringBuilder();
			   sb.append("Printing details of JSSE client socket (" + host + ":" + port + ") ..." + "\n");
			   printDebug(gSocket, sb);
			   JournalLogger.log( 9999, 6, 
			    9, sb.toString() );

			   sb = new StringBuilder();
			   sb.append("Printing enabled ciphersuites of JSSE client socket (" + host + ":" + port + ") ..." + "\n");
			   printStrArray(gSocket.getEnabledCipherSuites(), sb, ',');
			   JournalLogger.log( 9999, 6, 
			    9, sb.toString() );
		   }
		   // Handshaking here means certificate or protocol failures surface inside this try,
		   // where the socket is closed before rethrowing.
		   if (gAutoHandshake == true) {
			   gSocket.startHandshake();
		   }
		} catch (Throwable tt) {
			tt.printStackTrace();    
			if (s != null) s.close(); // close the connection before rethrowing
			throw new IOException(tt);
		}
		return gSocket;
	  }

	  
	  /**
	   * Same steps as the four-argument newSocket, but with the caller's context; setupClient is
	   * skipped, so the alias and trust store fields play no part.
	   */
	  public Socket newSocket(Socket connection, String host, int port, int connectTimeout, SSLContext serverContext) throws IOException
	  {
	    // create a socket; use the passed in socket as the initial socket
		Socket s = null;
		try {
			SSLSocketFactory sf = serverContext.getSocketFactory();
			boolean autoClose = true;
			if(connection == null){
				if(connectTimeout > 0){ //apply the connect timeout to the plain connect
		            s = new Socket();
		            s.connect(new InetSocketAddress(host, port), connectTimeout);
				    gSocket = (SSLSocket) sf.createSocket(s, host, port, autoClose);
				}else{
				    gSocket = (SSLSocket) sf.createSocket(host, port);
				}
			}else{
				gSocket = (SSLSocket) sf.createSocket(connection, host, port, autoClose);
			}
			s = gSocket;

			String jsseEnabledProtocols = (_context == null) ? null : _context.getString("jsseEnabledProtocols");
			if (Strings.isEmpty(jsseEnabledProtocols)) {
				jsseEnabledProtocols = Config.getProperty(DEFAULT_CLIENT_ENABLED_PROTOCOLS,CLIENT_ENABLED_PROTOCOLS_PROP); 
			} 
			String[] propertyValues = getPropertyValueAsStringArray(jsseEnabledProtocols);
			if (propertyValues != null && propertyValues.length > 0){
				gSocket.setEnabledProtocols(propertyValues);
			}
			
			// adjust enabled ciphersuites.
		    String[] clientCiphers = getClientCipherSuites(gSocket.getSupportedCipherSuites());
		    if (clientCiphers != null) {
			  gSocket.setEnabledCipherSuites(clientCiphers);
		    }
			
		    if ( JournalLogger.isLogEnabled(6, 9) ) {
			   StringBuilder sb = new StringBuilder();
			   sb.append("Printing details of JSSE client socket (" + host + ":" + port + ") ..." + "\n");
			   printDebug(gSocket, sb);
			   JournalLogger.log( 9999, 6, 
			    9, sb.toString() );

			   sb = new StringBuilder();
			   sb.append("Printing enabled ciphersuites of JSSE client socket (" + host + ":" + port + ") ..." + "\n");
			   printStrArray(gSocket.getEnabledCipherSuites(), sb, ',');
			   JournalLogger.log( 9999, 6, 
			    9, sb.toString() );
		   }
			
		   if (gAutoHandshake == true) {
			   gSocket.startHandshake();
		   }
		} catch (Throwable tt) {
			tt.printStackTrace();    
			if (s != null) s.close(); // close the connection before rethrowing
			throw new IOException(tt);
		}
		return gSocket;
	  }
	  /**
	   * Setup the client for an SSL connection.
	   */
	  private SSLContext setupClient() throws Exception
	  {
		// Applies the same default and trim rules as setupServer, but an empty key store is
		// allowed because a client may not need a certificate of its own.
		if((_keyStore == null) || (_keyStore.trim().length() == 0)) {
		    _keyStore = Config.getProperty("watt.security.ssl.keyStoreAlias");
		    useDefKS = true;
		} 
		if((_alias == null) || (_alias.trim().length() == 0)) {
		    _alias = Config.getProperty("watt.security.ssl.keyAlias");
		    useDefAlias = true;
		}          
		_keyStore = (_keyStore == null) ? "" : _keyStore.trim();
		_alias = (_alias == null) ? "" : _alias.trim();

		if((_trustStore == null) || (_trustStore.trim().length() == 0)) {
		    _trustStore = Config.getProperty("watt.security.trustStoreAlias");
		    useDefTS = true;
		} 
		_trustStore = (_trustStore == null) ? "" : _trustStore.trim();
		_alias = (_alias == null) ? "" : _alias.trim();

		SSLContext clientContext = null;
		// Key managers may stay null and trust managers come from one of the two branches below
		// before init.
		clientContext = SSLContext.getInstance("TLS");
		// A client may not always need to supply a client key store.
		if(!Strings.isEmpty(_keyStore)){
		  //obtain the keystore
		  KeyStore ks = ISKeyStoreAccessorUtil.getKeyStore(_keyStore);
		  PasswordManager pm =  ISKeyStoreAccessorUtil.getKeystorePasswordManager();
		  String keyStorePasswordHandle = "wm.security.keystore."
			  + _keyStore;
		  String ksPassword = "";
		  WmSecureString secString = pm.retrievePassword(keyStorePasswordHandle);
		  if (secString != null) {
			ksPassword = secString.toString();
		  }

 		  // obtain the key alias password
		  String keyPasswordHandle = keyStorePasswordHandle + "." + _alias;
		  String keyPassword = "";
		  secString = pm.retrievePassword(keyPasswordHandle);
		  if (secString != null) {
			keyPassword = secString.toString();
		  }


		  // isClientSide true puts the alias in JSSEKeyManager's client-side slot.
		  _keyMgrs = getKeyManagers(ks, keyPassword.toCharArray(), _alias, true);

		}else if(clientSecurityCredentials != null && clientSecurityCredentials.getKeyAndCert() != null){
			// Without a key store alias, a key and chain carried by the credentials are loaded
			// instead; if neither applies, _keyMgrs keeps its earlier value, which is null for a
			// new instance.
			KeyAndCert kac = clientSecurityCredentials.getKeyAndCert();
				
			// load(null, null) creates an empty in-memory store, which then holds this single key
			// entry under a fixed alias and password that only the key manager below uses.
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);

			String keyAlias = "duMmYkey";
			String keyAliasPasswd = "duMmypa$$wd";
			ks.setKeyEntry(keyAlias, kac.getPrivateKey(),
					keyAliasPasswd.toCharArray(), kac.getCertificateChain());
			_keyMgrs = getKeyManagers(ks, keyAliasPasswd.toCharArray(), keyAlias, true);
		}
		
		// read the trust store name
		if(!Strings.isEmpty(_trustStore)){
            _trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore ks2 = ISKeyStoreAccessorUtil.getTrustStore(_trustStore);
			// register the listener to know when the tstore has been refreshed
			ISKeyStoreManager mgr = ISKeyStoreManager.getInstance();
			// Registering on every client setup ties refreshes of this trust store to this
			// instance.
			mgr.registerTruststoreListener(this, _trustStore);
			_trustMgrFactory.init(ks2);
			_trustMgrs = getTrustManagers(_trustMgrFactory);
		}else{
			// With no trust store configured, a JSSETrustManager with no delegate is used; what it
			// accepts is decided inside that class.
			_trustMgrs = getDefaultTrustManagers();
		}
		clientContext.init(_keyMgrs, _trustMgrs, new SecureRandom());
		return clientContext;
	  }

	  /**
	   * SSLSocketFactory interface method to indicate that we want control
	   * over when the SSL handshake is to occur.  If the flag is true
	   * an SSL handshake occurs automatically as soon as the socket
	   * connection is established; if it is false the handshake does not
	   * occur automatically and the caller must manually call startHandshake
	   * to initiate the SSL handshake.
	   * The default is true.
	   */
	  @Override
	  public void setAutoHandshake(boolean flag) { gAutoHandshake = flag; }

	  /**
	   * Returns one JSSEKeyManager with the alias in exactly one slot; for alias "k1" on the
	   * client side, the server slot gets null and the client slot "k1". A null store yields null.
	   */
	  protected KeyManager[] getKeyManagers(KeyStore ks, char[] password, String alias, boolean isClientSide) throws Exception {
		if (ks == null) {
			return null;
		}
		KeyManager [] kms = new KeyManager[1];
		kms[0] = new JSSEKeyManager(ks, password, isClientSide == false ? alias : null, isClientSide == true ? alias : null);
		return kms;
	  }

	  /**
	   * Wraps each factory manager in place in the returned array; every entry is cast to
	   * X509TrustManager, which the default algorithm provides.
	   */
	  protected TrustManager[] getTrustManagers(TrustManagerFactory tmf) throws Exception{
		if (tmf == null) {
			return null;
		}
		TrustManager[] tms = null;
		tms = tmf.getTrustManagers();
		for (int i=0; i < tms.length; i++) {
			tms[i] = new JSSETrustManager((X509TrustManager)tms[i]);
		}

		return tms;
	  }

	  /**
	   * Single-element array whose wrapper has a null delegate.
	   */
	  protected TrustManager[] getDefaultTrustManagers() throws Exception {
		TrustManager [] tms = new TrustManager[1];
		tms[0] = new JSSETrustManager(null);
		return tms;
      }

	  /*
	   * Split the comma separated property value into a String array.
	   */
	  protected String[] getPropertyValueAsStringArray(String propertyCSV){
		  // Null or empty input returns null, and callers then leave the socket's protocol list
		  // alone.
		  if(Strings.isEmpty(propertyCSV))
			  return null;
		  
		  // StringTokenizer skips empty fields and does not trim, so "TLSv1.2,,TLSv1.3" gives two
		  // entries and "TLSv1.2, TLSv1.3" keeps the leading space on the second.
		  StringTokenizer strTokenizer = new StringTokenizer(propertyCSV,",");
		  String[] value = new String[strTokenizer.countTokens()];
		  int i = 0;
		  while(strTokenizer.hasMoreTokens()){
			  value[i++] = strTokenizer.nextToken();
		  }
		  
		  return value;
	  }

	  /**
	   * Connects to the destination through the SOCKS proxy, with a timeout when it is positive,
	   * then layers a setupClient context on top. Protocol and cipher restrictions and the
	   * automatic handshake are not applied on this path.
	   */
	  private Socket createSocketViaSOCKS(String host, int port, ISProxy proxy, int connectTimeout) throws IOException {
			Socket socksSocket = JSocksUtil.createJSOCKSSocket(host, port, proxy);
			InetSocketAddress dest = new InetSocketAddress(host,port);
			if(connectTimeout > 0){
			   socksSocket.connect(dest, connectTimeout);
			} else {
			   socksSocket.connect(dest);
			}
			try {
				SSLContext clientContext = setupClient();
				SSLSocketFactory sf = clientContext.getSocketFactory();
				boolean autoClose = true;
				gSocket = (SSLSocket) sf.createSocket(socksSocket, host, port, autoClose);
			} catch (Exception e) {
				e.printStackTrace();   
				throw new IOException(e);
			}
		return gSocket;
	  }

      /**
       * Bounds the handshake by clientTimeout through SO_TIMEOUT, then restores the socket's
       * earlier timeout; returns false when no client socket exists yet.
       */
      public boolean startHandshake() throws IOException {
    	  boolean retVal = false;
    	  if(gSocket != null){
    	      int oldTimeout = gSocket.getSoTimeout();
    	      gSocket.setSoTimeout(clientTimeout);
    		  gSocket.startHandshake();
    	      gSocket.setSoTimeout(oldTimeout);
    		  retVal = true;
    	  }
    	  return retVal;
      }

      /**
       * Empty implementation; handshakes run through newSocket or startHandshake.
       */
      public void handleHandshake(Socket conn, boolean checkClientCert) throws IOException{
    	  // no separate handshake handling is needed here
      }

      /**
       * Throws only when certificates are required and the chain is null, closing the socket and
       * logging first; in every other case it returns null.
       */
      public String checkClientCert(X509Certificate[] peerCertChain, Socket socket) throws IOException, ServerException{
	      SSLSocket ss = (SSLSocket)socket;
	      if (_requireCerts && (peerCertChain == null))
	      {
	        JournalLogger.logError(NULL_PEER_CERT_CHAIN, 6);
	        ss.close();
	        throw new ServerException(ServerListenerExceptionBundle_en.class, ServerListenerExceptionBundle.NO_PEER_CERT_CHAIN, "");
	      }
          return null;
      }
      
      /**
       * An unverified peer leaves the chain null, and checkClientCert then decides whether that is
       * acceptable; any failure becomes an IOException that carries only the message.
       */
      public X509Certificate[] getCertificateChain(Socket socket) throws IOException {
    	  X509Certificate[] peerCertChain = null;
    	  SSLSocket ss = (SSLSocket)socket;
	      try {
	        peerCertChain = (X509Certificate[]) ss.getSession().getPeerCertificates();
	      } catch (SSLPeerUnverifiedException spe) {
	    	  // peer not verified; the chain stays null
	      }

	      try
	      {
	        checkClientCert(peerCertChain, socket);
	        return peerCertChain;
	      }
	      catch (Exception ioe)
	      {
	        throw new IOException(ioe.getMessage());
	      }
      }
      
      // convert an array of javax.security.cert.X509Certificate to java.security.cert.X509Certificate
      private X509Certificate[] convert(javax.security.cert.X509Certificate[] javaxCerts) {
    	  // handle javax cert chain
          X509Certificate[] javaCerts = new X509Certificate[javaxCerts.length]; 
          // Converts element by element; an entry whose conversion fails becomes null in the
          // result.
          for (int i = 0; i < javaCerts.length; i++) {
              javaCerts[i] = convertCert(javaxCerts[i]);
          }
          return javaCerts;
      }
      
    // convert a javax.security.cert.X509Certificate to java.security.cert.X509Certificate
      public static X509Certificate convertCert(javax.security.cert.X509Certificate cert) {
          try {
              // Round-trips through the encoded form so the standard X.509 CertificateFactory can
              // rebuild a java.security certificate; an encoding or parsing failure returns null.
              byte[] encoded = cert.getEncoded();
              ByteArrayInputStream bis = new ByteArrayInputStream(encoded);

              CertificateFactory cf
                  = CertificateFactory.getInstance("X.509");
              return (X509Certificate)cf.generateCertificate(bis);
          } catch (CertificateEncodingException e) {
              return null;
          } catch (CertificateException e) {
              return null;
          }
      }

    /**
     * Reloads from the _trustStore field rather than from the alias argument, re-initializes the
     * kept factory, and hands each new manager to the wrapper at the same index, so existing
     * contexts keep their TrustManager objects. Any failure is rethrown as ServerException.
     */
    @Override
	public void trustStoreRefreshed(String trustStoreAlias)
			throws ServerException {
    	//refresh the trust managers only if the listener is bind for any refresh of the 
    	//trust store.
    	if (_trustMgrFactory != null){
    		try {
    		 KeyStore tr = ISKeyStoreAccessorUtil.getTrustStore(_trustStore);
             _trustMgrFactory.init(tr);
             TrustManager[] updatedTMs = _trustMgrFactory.getTrustManagers();
             // Relies on the new factory producing managers in the same order as the wrapped array
             // filled in getTrustManagers.
             for(int i=0;  i < updatedTMs.length; i++){
            	TrustManager tm = updatedTMs[i]; 
         	    ((JSSETrustManager) _trustMgrs[i]).reload((X509TrustManager)tm);
             }
    		}catch (Exception e) {
				throw new ServerException(e);
			}
    	}
	}
}
