/*
 * Wraps a JDK Proxy, built from host and port, as the proxy setting for outbound connections.
 */
package com.wm.net;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A proxy server the server's outbound connections go through.
 */
public class ISProxy extends Proxy
{
    public ISProxy(Proxy.Type type, String host, int port)
    {
        super(type, new InetSocketAddress(host, port));
    }

    public String getHostName()
    {
        // getHostString gives the host as given, without a reverse lookup.
        return ((InetSocketAddress)address()).getHostString();
    }

    public int getPort()
    {
        return ((InetSocketAddress)address()).getPort();
    }
}
