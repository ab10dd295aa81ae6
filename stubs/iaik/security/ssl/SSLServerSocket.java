// Stand-in for IAIK iSaSiLk's iaik.security.ssl.SSLServerSocket (not on any public registry): a
// listener whose accepted connections are SSLSockets on the server side of its context.
package iaik.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SSLServerSocket extends ServerSocket
{
    private final SSLServerContext context;

    public SSLServerSocket(int port, SSLServerContext context) throws IOException
    {
        this(port, 50, null, context);
    }

    public SSLServerSocket(int port, int backlog, SSLServerContext context) throws IOException
    {
        this(port, backlog, null, context);
    }

    public SSLServerSocket(int port, int backlog, InetAddress address, SSLServerContext context) throws IOException
    {
        super(port, backlog, address);
        this.context = context;
    }

    public Socket accept() throws IOException
    {
        Socket plain = super.accept();
        return new SSLSocket(plain, context, plain.getInetAddress().getHostAddress(), plain.getPort(), false);
    }
}
