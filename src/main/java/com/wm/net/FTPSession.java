package com.wm.net;

import com.wm.net.resources.FtpExceptionBundle;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An FTP client: a control connection with login, and data connections, passive or active,
 * for file transfers and listings. Subclasses connect, change how the sockets are made through
 * the socket hooks, and add steps before login and before each data connection.
 */
public abstract class FTPSession
{
    /* Flag telling whether the control connection goes through a SOCKS proxy; connect sets it */
    boolean usingProxy = false;

    String hostName;
    int port;

    /* Code of the last reply; -1 after a failed connect */
    int rc;

    /* Text of the last reply, all its lines */
    String reply;

    /* The control socket; the listening socket of an active data connection; the data socket */
    Socket sock;
    ServerSocket ssock;
    Socket sk;

    int dport;
    boolean active;
    String enc;
    String svrEnc;

    /* h1,h2,h3,h4,p1,p2 in a PASV reply */
    static final Pattern PASV_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    protected FTPSession()
    {
    }

    /**
     * Connects, reads the greeting, runs preLogin and logs in (USER, then PASS and ACCT as the
     * server asks). enc encodes the commands (UTF-8 when null), svrEnc decodes the replies (enc
     * when null); dport is the port to listen on for active data connections (0: any free port).
     * timeoutSeconds and proxy are not used: connect makes the control connection, and
     * acceptDataConnection waits for the data connection as it sees fit.
     */
    void init(String serverhost, int serverport, String username, String passwd, String acct, int dport, boolean active,
        int timeoutSeconds, String enc, String svrEnc, ISProxy proxy)
    throws ftpCException, IOException
    {
        hostName = serverhost;
        port = serverport;
        this.dport = dport;
        this.active = active;
        this.enc = enc == null ? "UTF-8" : enc;
        this.svrEnc = svrEnc == null ? this.enc : svrEnc;
        try {
            connect();
            preLogin();
            ftpCmd("USER " + (username == null ? "anonymous" : username));
            if (rc == 331)
                ftpCmd("PASS " + (username == null ? "guest@" : passwd));
            if (rc == 332 && acct != null)
                ftpCmd("ACCT " + acct);
            if (rc != 230 && rc != 202)
                throw new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_LOGIN_FAILED, "", reply);
        } catch (ftpCException | IOException e) {
            forceDisconnect();
            throw e;
        }
    }

    /**
     * Connects the control socket.
     *
     * @throws ftpCException when connection fails
     */
    protected abstract void connect() throws ftpCException;

    /**
     * Opens the control socket and reads the server's greeting, which must be 220.
     */
    void connect(String host, int port) throws IOException
    {
        sock = createSocket(host, port);
        if (readReply() != 220)
            throw new IOException(reply);
    }

    /**
     * Creates the control socket.
     */
    Socket createSocket(String host, int port) throws IOException
    {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port));
        return s;
    }

    /**
     * Creates the listening socket of an active data connection, on the control socket's address.
     */
    ServerSocket createServerSocket(int port) throws IOException
    {
        return new ServerSocket(port, 1, sock.getLocalAddress());
    }

    /**
     * Creates the socket of a passive data connection.
     */
    Socket createClientSocket(String host, int port) throws IOException
    {
        return new Socket(host, port);
    }

    /**
     * Waits for the server to open the active data connection, into sk.
     */
    protected abstract void acceptDataConnection() throws IOException;

    /**
     * Runs after the greeting, before USER.
     */
    protected abstract void preLogin() throws ftpCException;

    /**
     * Runs before each data connection is set up.
     */
    protected abstract void preDataChannelSetup() throws ftpCException;

    /**
     * Sends a command and reads its reply.
     *
     * @return the reply code
     */
    public int ftpCmd(String cmd) throws IOException
    {
        OutputStream out = sock.getOutputStream();
        out.write((cmd + "\r\n").getBytes(enc));
        out.flush();
        return readReply();
    }

    /**
     * Reads one reply, all lines of a multi-line one ("123-" up to "123 "), into reply and rc.
     * The streams are asked of the socket each time, since TLS may start between two replies.
     */
    int readReply() throws IOException
    {
        InputStream in = sock.getInputStream();
        String line = readLine(in);
        StringBuilder text = new StringBuilder(line);
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            do {
                line = readLine(in);
                text.append('\n').append(line);
            } while (!line.startsWith(end));
        }
        reply = text.toString();
        return rc = Integer.parseInt(line.substring(0, 3));
    }

    private String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                throw new EOFException("The FTP server closed the connection");
            line.write(c);
        }
        String s = line.toString(svrEnc);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private ftpCException cmdFailed()
    {
        return new ftpCException(FtpExceptionBundle.class, FtpExceptionBundle.FTP_CMD_ERROR, "", reply);
    }

    /**
     * Sets up a data connection (PORT and accept when active, PASV and connect when passive) and
     * sends cmd over the control connection; gives the data socket once cmd is answered 1xx.
     */
    Socket openDataConnection(String cmd) throws ftpCException, IOException
    {
        preDataChannelSetup();
        if (active) {
            ssock = createServerSocket(dport);
            try {
                int p = ssock.getLocalPort();
                if (ftpCmd("PORT " + sock.getLocalAddress().getHostAddress().replace('.', ',') + "," + (p >> 8) + "," + (p & 255)) / 100 != 2
                    || ftpCmd(cmd) / 100 != 1)
                    throw cmdFailed();
                acceptDataConnection();
            } finally {
                ssock.close();
            }
        } else {
            Matcher m;
            if (ftpCmd("PASV") != 227 || !(m = PASV_ADDRESS.matcher(reply)).find())
                throw cmdFailed();
            sk = createClientSocket(m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4),
                Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6)));
            if (ftpCmd(cmd) / 100 != 1) {
                sk.close();
                throw cmdFailed();
            }
        }
        return sk;
    }

    /**
     * Runs cmd over a data connection, copies what the server sends into out, and reads the
     * closing reply.
     */
    private void transfer(String cmd, OutputStream out) throws ftpCException, IOException
    {
        try (Socket s = openDataConnection(cmd)) {
            s.getInputStream().transferTo(out);
        }
        if (readReply() / 100 != 2)
            throw cmdFailed();
    }

    /**
     * Retrieves a remote file, in binary, into out.
     */
    public void get(String remoteFile, OutputStream out) throws ftpCException, IOException
    {
        if (ftpCmd("TYPE I") != 200)
            throw cmdFailed();
        transfer("RETR " + remoteFile, out);
    }

    /**
     * The names in a remote directory (NLST); in the current directory when dir is null.
     */
    public String[] ls(String dir) throws ftpCException, IOException
    {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        transfer(dir == null ? "NLST" : "NLST " + dir, names);
        return names.size() == 0 ? new String[0] : names.toString(svrEnc).split("\r?\n");
    }

    /**
     * Sends QUIT and closes the connections.
     */
    public void disconnect() throws IOException
    {
        try {
            ftpCmd("QUIT");
        } finally {
            forceDisconnect();
        }
    }

    /**
     * Closes the connections without a word to the server.
     */
    protected void forceDisconnect()
    {
        for (Closeable c : new Closeable[] { sk, ssock, sock }) {
            try {
                if (c != null)
                    c.close();
            } catch (IOException e) {
                // already broken; nothing more to close
            }
        }
    }
}
