package com.wm.net;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.ext.iaik.SecureRandomProvider;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.resources.FtpExceptionBundle;
import com.wm.net.socket.ISocketFactory;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.wmTrustDecider;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.Strings;

import iaik.security.ssl.SSLServerContext;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * An FTPS client.
 */

public final class FTPSSession extends FTPSession
{

    public static final String AUTH_TLS  = "TLS";
    public static final String AUTH_SSL  = "SSL";
    public static final String AUTH_TLSP = "TLS-P";

    /* Flag used to indicate whether the control channel has been secured (via valid  AUTH TLS exchange) */
    boolean controlSecured      = false;

    /* Flag used to indicate whether the data session should be secured (via valid  PROT P exchange) */
    boolean secureDataChannel   = false;

    /* Flag used to indicate whether the data session has been secured (via valid  PROT P exchange)*/
    boolean dataSecured         = false;

    /* Flag used to indicate whether a PROT command has been sent earlier */
    boolean sentProtCmdOnce     = false;

    String authMechanism = AUTH_SSL;

    SSLServerContext  context           = null;
    wmTrustDecider    trustDecider      = null;
    ISocketFactory    clientSockProv    = null;
    
    private String keystoreAlias;
    private String keyAlias;
    private String truststoreAlias;
    private boolean useJSSE = false;
    private Values props = new Values();   
    
    static boolean sslDebug =false;
    
    static {
    	// Read once, when the class loads; changing the property later has no effect.
    	sslDebug = Boolean.getBoolean("watt.ssl.iaik.debug");
        
    }

    /**
     * Initializes a <code>FTPSSession</code> and connects to the
     * specified FTP server as the specified user on the specified port.
     *
     * @param serverhost   The name of the FTP server.
     * @param serverport   The number of the FTP port.
     * @param username The name of the user to log on as; if null defaults to anonymous logon
     * @param passwd   The password to use for logging in to the server
     *                 (<i>username</i>@<i>userid</i>); ignored if <i>username</i> = null
     * @param dport    The listen data port (20 usually); ignored if
     *                 <code>dataTimoutRetries</code> is < 0 in <code>init</code>
     * @param active True if an active file transfer is to be performed; if false, passive file transfer is used.
     * @param timeoutSeconds seconds to wait for data connection; ignored if <code>dataTimoutRetries</code>
     *                 in <code>init</code> is >=0.
     * @param secureDataChannel Whether to secure data channel.
     *
     */
    public FTPSSession(String serverhost, int serverport,
            String username, String passwd, int dport, boolean active, int timeoutSeconds, boolean secureDataChannel)
    throws ftpCException, IOException
    {
        this(serverhost, serverport, username, passwd, null, dport, active, timeoutSeconds, null, null, secureDataChannel, AUTH_TLS, null, null, null, false, null);
    }

     /**
     * Initializes a <code>FTPSSession</code> and connects to the
     * specified FTP server as the specified user on the specified port.
     *
     * @param serverhost   The name of the FTP server.
     * @param serverport   The number of the FTP port.
     * @param username The name of the user to log on as; if null defaults to anonymous logon
     * @param passwd   The password to use for logging in to the server
     *                 (<i>username</i>@<i>userid</i>); ignored if <i>username</i> = null
     * @param dport    The listen data port (20 usually); ignored if
     *                 <code>dataTimoutRetries</code> is < 0 in <code>init</code>
     * @param active True if an active file transfer is to be performed; if false, passive file transfer is used.     
     * @param timeoutSeconds seconds to wait for data connection; ignored if <code>dataTimoutRetries</code>
     *                 in <code>init</code> is >=0.
     * @param enc The name of the JDK-supported text encoding to use when sending commands to the server
     * @param secureDataChannel Whether to secure data channel.
     *
     * @throws ftpCException on login error
     * @throws IOException on communications error
     */
    public FTPSSession(String serverhost, int serverport,
            String username, String passwd, int dport, boolean active, int timeoutSeconds, String enc, boolean secureDataChannel)
    throws ftpCException, IOException
    {
        this(serverhost, serverport, username, passwd, null, dport, active, timeoutSeconds, enc, null, secureDataChannel, AUTH_TLS, null, null, null, false, null);
    }


    public FTPSSession(String serverhost, int serverport,
            String username, String passwd, String acct, int dport, boolean active, int timeoutSeconds, String enc, boolean secureDataChannel)
    throws ftpCException, IOException
    {
        this(serverhost, serverport, username, passwd, acct, dport, active, timeoutSeconds, enc, null, secureDataChannel, AUTH_TLS, null, null, null, false, null);
    }

    /**
     *
     * @param enc The name of the JDK-supported text encoding to use when sending commands to the server
     * @param svrEnc The name of the JDK-supported text encoding encoding returned by the server. if null use enc
     * @param secureDataChannel Whether to secure data channel.
     * @throws ftpCException  on login error
     * @throws IOException  on fatal communication error
     */
    public FTPSSession(String serverhost, int serverport,
            String username, String passwd, String acct, int dport, boolean active, int timeoutSeconds, String enc, String svrEnc, boolean secureDataChannel,
            String authMechanism, String keystoreAlias, String keyAlias, String truststoreAlias, boolean useJSSE, ClientSecurityCredentials clientSecurityCredentials)
    throws ftpCException, IOException
    {

       // props is filled before setupSSL because the JSSE factory is built from it, and
       // createServerSocket passes it on later.
       addToProps(serverhost, serverport, username, passwd, acct, dport, active, timeoutSeconds, enc, svrEnc, secureDataChannel, authMechanism, keystoreAlias, keyAlias, truststoreAlias, useJSSE, clientSecurityCredentials);
       this.authMechanism = authMechanism;
       // TLS-P forces a protected data channel, whatever the caller passed.
       if (AUTH_TLSP.equals(authMechanism)) {
    	  // Overide secureDataChannel setting by user  
    	  this.secureDataChannel = true;
       } else {
    	   this.secureDataChannel = secureDataChannel;
       }
       this.useJSSE = useJSSE;
       // setupSSL creates clientSockProv, which createSocket dereferences, so it must run before
       // init opens any connection.
       setupSSL();

       // The aliases must be set before init, because createSocket reads them when the control
       // socket is opened.
       this.keystoreAlias = keystoreAlias;
       this.keyAlias = keyAlias;
       this.truststoreAlias = truststoreAlias;
       
       init(serverhost, serverport, username, passwd, acct, dport, active, timeoutSeconds, enc, svrEnc, null);
      
    }
    
    private void addToProps(String serverhost, int serverport,
            String username, String passwd, String acct, int dport, boolean active, int timeoutSeconds, String enc, String svrEnc, boolean secureDataChannel,
            String authMechanism, String keystoreAlias, String keyAlias, String truststoreAlias, boolean useJSSE, ClientSecurityCredentials clientSecurityCredentials) {
    	
    	props.put("serverhost", serverhost);
    	props.put("serverport", serverport);
    	props.put("username", username);
    	props.put("passwd", passwd);
    	props.put("timeout", timeoutSeconds);
    	props.put("authMechanism", authMechanism);
    	props.put("keyStore", keystoreAlias);
    	props.put("alias", keyAlias);
    	props.put("trustStore", truststoreAlias);
    	props.put("useJSSE", Boolean.valueOf(useJSSE));
    	props.put("clientSecurityCredentials", clientSecurityCredentials);
    }

    /**
     * Connects the control socket
     *
     * @throws ftpCException when connection fails
     */
    protected void connect() throws ftpCException {
        try {
            usingProxy = false;
            connect(hostName,port);
        } catch ( Exception e ) {
            // rc -1 marks the failed connect before the cause is wrapped as FTP_CONNECT_ERROR.
            rc = -1;
            throw new ftpCException(FtpExceptionBundle.class,FtpExceptionBundle.FTP_CONNECT_ERROR,"",e.toString());
        }
    }


    /**
     * Creates a new client socket.
     *
     */
    Socket createSocket(String server, int port)
    throws IOException {
    	
    	// A JSSE socket handshakes on its first read, so the control socket starts plain and
    	// secureControlChannel layers TLS over it.
    	if (useJSSE)
    		return super.createSocket(server, port);
    	// A context-based socket is used only when all three aliases are non-empty; otherwise the
    	// factory's default socket is created.
    	if ( Strings.isEmpty(keystoreAlias) == false && Strings.isEmpty(truststoreAlias) == false && Strings.isEmpty(keyAlias) == false) {
    		Values context = new Values();
    		context.put("keyStore", keystoreAlias);
    		context.put("trustStore", truststoreAlias);
    		context.put("alias", keyAlias);    		
    		return clientSockProv.createSocket(server, port, context);
           
    	} else {    		
    		return clientSockProv.createSocket(server, port);
    	}
    	

    }

     /**
     * Creates server socket on data port if secure data channel has been activated.
     *
     * @param port The port on which to listen for the data connection.
     *
     * @return The newly created data socket.
     *
     * @exception IOException If the server socket cannot be created.
     */
    ServerSocket createServerSocket(int port) throws IOException
    {
        // Plain sockets are used until PROT P has succeeded. The JSSE factory receives props; the
        // IAIK provider is cast to use its own server-socket method.
        if(!dataSecured)
            return super.createServerSocket(port);
        else{
            ServerSocket s=null;
            if(useJSSE){
                // The accepted socket acts as TLS client, so it takes the client protocol list.
                props.put("jsseEnabledProtocols", Config.getProperty(JSSESecureSocketFactory.DEFAULT_CLIENT_ENABLED_PROTOCOLS, JSSESecureSocketFactory.CLIENT_ENABLED_PROTOCOLS_PROP));
                s=clientSockProv.createServerSocket(port, -1, props);
            }else
                s=((IaikSecureSocket)clientSockProv).newServerSocket(port);
            return s;
        }
    }

    /**
     * Creates client socket for the data connection.
     *
     * @param host The host to connect to for the data connection.
     * @param port The port to connect to for the data connection.
     *
     * @return The newly created data socket.
     *
     * @exception IOException If the socket cannot be created.
     */
    Socket createClientSocket(String host, int port) throws IOException
    {
        try{
            if(!dataSecured)
                return super.createClientSocket(host, port);
            else
            {
                Socket sslsock=null;
                sslsock = clientSockProv.createSocket(host, port);

                // The data socket always acts as TLS client. IAIK handshakes automatically; a JSSE
                // SSLSocket handshakes on first I/O.
                if(useJSSE)
                    ((SSLSocket)sslsock).setUseClientMode(true);
                else{
                    ((iaik.security.ssl.SSLSocket)sslsock).setUseClientMode(true);
                    ((iaik.security.ssl.SSLSocket)sslsock).setAutoHandshake(true);
               }
                return sslsock;
            }
        }catch(IOException ioe){
            // Logged at debug level, then rethrown unchanged.
            JournalLogger.logDebugPlus(5, 9998, 64, ioe);
            throw ioe;
        }
    }
    private void setupSSL()
    {        
        if(useJSSE)
        {
            clientSockProv = new JSSESecureSocketFactory(props);
            // Auto-handshake stays off, so the TLS sockets made for AUTH and for data connections
            // handshake when started or on their first read or write.
            clientSockProv.setAutoHandshake(false);
        }
        else
        {
            clientSockProv=new IaikSecureSocket();
            ((IaikSecureSocket)clientSockProv).setup();

            // Only the IAIK path builds this context; with JSSE it stays null.
            context=new SSLServerContext(SecureRandomProvider.getSecureRandom());
            
            if(sslDebug)
            	context.setDebugStream(System.out);									              
     
            clientSockProv.setAutoHandshake(false);
        }
    }
  
    /**
     * AUTH TLS/SSL
     * <br>Sends  and negotiates the SSL with the FTPS server
     * @exception ftpCException when login fails
     */
    public void secureControlChannel() throws ftpCException
    {
        try
        {
            int returnCode = ftpCmd("AUTH " + authMechanism);
            // Replies 234 and 200 both count as permission to start TLS. Any other code throws
            // FTP_AUTH_CMD_ERR carrying that code.
            if(returnCode==234 || returnCode==200)
            {
                // returnCode indicates that SSL is allowed.
                // initiatate SSL handshake
                if(useJSSE)
                    ((SSLSocket)(sock = ((JSSESecureSocketFactory)clientSockProv).newSocket(sock, hostName, port, -1))).startHandshake();
                else
                    ((iaik.security.ssl.SSLSocket)sock).startHandshake();
            }else
                throw new ftpCException(FtpExceptionBundle.class,FtpExceptionBundle.FTP_AUTH_CMD_ERR,
                                                                "",Integer.toString(returnCode));
        }catch(IOException e){
               throw new ftpCException(FtpExceptionBundle.class,FtpExceptionBundle.FTP_SSL_SETUP_ERR,"",
                                                                " : "+e.getMessage());
        }
        // Reached only after a completed handshake; any exception leaves controlSecured false.
        controlSecured = true;
    }

    /**
     * PROT C/P
     * <br>negotiates secure(P) or plain(C) data connection with the sever
     * @exception ftpCException when command fails
     */
    public void secureDataChannel() throws ftpCException
    {
    	// PROT is skipped only if the wanted protection is already in effect and PROT has been
    	// sent before. The first call always sends it, even PROT C.
    	if(dataSecured == secureDataChannel && sentProtCmdOnce) {
    		return;
    	}
                    
    	String protCmd = "PROT P";
    	if(!secureDataChannel)
    		protCmd = "PROT C";               
    	
    	try
        {   
    		int returnCode;
    		// PBSZ 0 is sent before PROT on every negotiation. Any reply of 300 or more counts as
    		// failure.
    		if((returnCode = ftpCmd("PBSZ 0")) >= 300) {
    			throw new ftpCException(FtpExceptionBundle.class,FtpExceptionBundle.FTP_PBSZ_CMD_ERROR,
                                                                "",Integer.toString(returnCode));
            }
            if((returnCode = ftpCmd(protCmd)) >= 300) {
                throw new ftpCException(FtpExceptionBundle.class,FtpExceptionBundle.FTP_PROT_CMD_ERROR,
                                                                    "",Integer.toString(returnCode));
            }
            // Both flags change only after both commands succeed, so a failure keeps the previous
            // protection state.
            dataSecured = secureDataChannel;
            sentProtCmdOnce =true;
        }catch(IOException e){
               // An I/O failure here is reported as a login failure, with the text prefixed
               // "[PROT]".
               throw new ftpCException(FtpExceptionBundle.class,FtpExceptionBundle.FTP_LOGIN_FAILED,"",
                                                                "[PROT] "+e.getMessage());
        }
    }

    /**
     * Both security flags are cleared so later sockets stay plain until AUTH and PROT succeed
     * again. sentProtCmdOnce is left unchanged.
     */
    public void disconnect() throws IOException{
        super.disconnect();
        dataSecured = false;
        controlSecured=false;
    }

    /**
     * This method should be overridden if we need to have code that
     * can be executed prior to initiating login
     * @throws ftpCException
     */
    protected void preLogin() throws ftpCException{
        // AUTH runs before login, so the login exchange travels over the secured control channel.
        secureControlChannel();
    }
    /**
     * This method secures the data channel as specified by the dataSecured flag
     * @throws ftpCException
     */
    @Override
    protected void preDataChannelSetup() throws ftpCException
    {
    	// Runs before each data connection setup, so PROT is renegotiated only when the wanted
    	// protection differs.
    	secureDataChannel();
    }

    protected void acceptDataConnection() throws IOException{
        try{
            // Timeout in milliseconds, default 30000, from watt.net.ftpClientDataConnTimeout. Any
            // parse failure falls back to 30000, and values beyond int range wrap in intValue.
            int tmout =30000;
            try
            {
                tmout = Long.valueOf(Config.getProperty("30000", "watt.net.ftpClientDataConnTimeout")).intValue();
            } catch(Exception e) {
            	tmout =30000;
            }
           
            ssock.setSoTimeout(tmout);
            sk = ssock.accept();
            // The accepted socket still takes the TLS client role, matching createClientSocket,
            // and starts its handshake at once.
            if(dataSecured){
                if(useJSSE){
                    ((SSLSocket)sk).setUseClientMode(true);
                    ((SSLSocket)sk).setEnableSessionCreation(true);
                    ((SSLSocket)sk).startHandshake();
                }else{
                    ((iaik.security.ssl.SSLSocket)sk).setUseClientMode(true);
                    ((iaik.security.ssl.SSLSocket)sk).setAutoHandshake(true);
                    ((iaik.security.ssl.SSLSocket)sk).startHandshake();
                }
            }
        }catch(IOException ioe){
            JournalLogger.logDebugPlus(5, 9998, 64, ioe);
            throw ioe;
        }
    }

    protected void forceDisconnect()
    {
        super.forceDisconnect();
        controlSecured=false;
        dataSecured=false;
    }
    
}
