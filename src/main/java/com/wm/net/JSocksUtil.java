package com.wm.net;

import java.net.Socket;

/**
 * Sockets through a SOCKS proxy.
 */
public class JSocksUtil
{
    /**
     * An unconnected socket that reaches host:port through the SOCKS proxy; the caller connects it.
     */
    public static Socket createJSOCKSSocket(String host, int port, ISProxy proxy)
    {
        return new Socket(proxy);
    }
}
