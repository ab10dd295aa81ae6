package com.wm.net.socket;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the client and listener sockets of one transport; settings come in Values.
 */
public interface ISocketFactory
{
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address, Values context) throws IOException;

    public ServerSocket createServerSocket(int port, int backlog, Values context) throws IOException;

    public Socket createSocket(InetAddress localHost, int localPort, InetAddress remoteHost, int port, Values context) throws IOException;

    public Socket createSocket(InetAddress host, int port, Values context) throws IOException;

    public Socket createSocket(String host, int port, Values context) throws IOException;

    public Socket createSocket(String host, int port) throws IOException;

    public Socket createSocket(String host, int port, int timeout) throws IOException;

    /** Puts the factory's settings into props and returns it. */
    public Values getProperties(Values props);

    public String getProtocol();

    /** Whether sockets handshake as soon as they are made. */
    public void setAutoHandshake(boolean flag);
}
