// Stand-in for IAIK iSaSiLk's iaik.security.ssl.SSLSocket (not on any public registry): a socket
// that layers TLS (a JSSE socket made by its context) over a plain connection. With automatic
// handshake on (the default) TLS starts with the first read or write; with it off the socket
// stays plain until startHandshake, which then runs TLS over the same connection.
package iaik.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SSLSocket extends Socket
{
    private final Socket plain;
    private final SSLContext context;
    private final String host;
    private final int port;
    private boolean client;
    private boolean autoHandshake = true;
    private javax.net.ssl.SSLSocket tls;

    SSLSocket(Socket plain, SSLContext context, String host, int port, boolean client)
    {
        this.plain = plain;
        this.context = context;
        this.host = host;
        this.port = port;
        this.client = client;
    }

    public SSLSocket(Socket socket, SSLClientContext context)
    {
        this(socket, context, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
    }

    /** TLS over socket to the server host:port names. */
    public SSLSocket(Socket socket, SSLClientContext context, String host, int port)
    {
        this(socket, context, host, port, true);
    }

    public SSLSocket(String host, int port, SSLClientContext context) throws IOException
    {
        this(new Socket(host, port), context, host, port, true);
    }

    public SSLSocket(String host, int port, InetAddress localAddress, int localPort, SSLClientContext context) throws IOException
    {
        this(new Socket(host, port, localAddress, localPort), context, host, port, true);
    }

    public void setAutoHandshake(boolean auto)
    {
        autoHandshake = auto;
    }

    /** Whether the handshake is run as the client; set it before the handshake. */
    public void setUseClientMode(boolean mode)
    {
        client = mode;
    }

    private synchronized javax.net.ssl.SSLSocket tls() throws IOException
    {
        if (tls == null)
            tls = context.layer(plain, host, port, client);
        return tls;
    }

    public void startHandshake() throws IOException
    {
        tls().startHandshake();
        if (context.debug != null)
            context.debug.println("SSL handshake with " + plain.getRemoteSocketAddress() + ": " + tls.getSession().getProtocol() + ", " + tls.getSession().getCipherSuite());
    }

    /** The peer's certificate chain, leaf first; null before the handshake or when it showed none. */
    public X509Certificate[] getPeerCertificateChain()
    {
        try {
            return tls == null ? null : Arrays.copyOf(tls.getSession().getPeerCertificates(), tls.getSession().getPeerCertificates().length, X509Certificate[].class);
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    public Session getSession()
    {
        return new Session(getPeerCertificateChain());
    }

    public InputStream getInputStream() throws IOException
    {
        return tls != null || autoHandshake ? tls().getInputStream() : plain.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return tls != null || autoHandshake ? tls().getOutputStream() : plain.getOutputStream();
    }

    public synchronized void close() throws IOException
    {
        if (tls != null)
            tls.close();
        plain.close();
    }

    public boolean isClosed()
    {
        return plain.isClosed();
    }

    public boolean isConnected()
    {
        return plain.isConnected();
    }

    public void setSoTimeout(int timeout) throws java.net.SocketException
    {
        plain.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws java.net.SocketException
    {
        return plain.getSoTimeout();
    }

    public InetAddress getInetAddress()
    {
        return plain.getInetAddress();
    }

    public int getPort()
    {
        return plain.getPort();
    }

    public InetAddress getLocalAddress()
    {
        return plain.getLocalAddress();
    }

    public int getLocalPort()
    {
        return plain.getLocalPort();
    }
}
