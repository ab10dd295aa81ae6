package com.wm.net.socket;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Makes plain TCP sockets.
 */
public class TCPSocketFactory
{
    protected Values _context;

    public TCPSocketFactory(Values context)
    {
        _context = context;
    }

    /**
     * A socket connected to host:port, giving up after timeout milliseconds (0 waits for ever).
     */
    public Socket createSocket(String host, int port, int timeout) throws IOException
    {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }
}
