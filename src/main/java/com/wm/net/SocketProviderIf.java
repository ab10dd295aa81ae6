package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.SecureRandom;

/**
 * Makes the client sockets of a secure transport and runs their handshake.
 */
public interface SocketProviderIf
{
    /** Sets up the provider's client settings. */
    public void setup();

    public SecureRandom newRandomGenerator();

    public void setRandomGenerator(Object randomGenerator);

    /** Whether sockets handshake on their first read or write, or wait for startHandshake. */
    public void setAutoHandshake(boolean flag);

    public Socket newSocket(String host, int port) throws IOException;

    /** Handshakes the last socket made; false when there is none. */
    public boolean startHandshake() throws IOException;

    /** Whether the provider dealt with the failure (then the caller may go on). */
    public boolean handleIOException(IOException e);

    public InputStream getSocketInputStream() throws IOException;

    public OutputStream getSocketOutputStream() throws IOException;
}
