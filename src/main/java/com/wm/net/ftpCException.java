package com.wm.net;

import com.wm.util.LocalizedException;

/**
 * A failure of an FTP session: a failed connect, a refused login or command, or a failed TLS
 * setup. It is not an IOException, so callers can tell it from a broken connection.
 */
public class ftpCException extends LocalizedException
{
    public ftpCException(Class bundle, String key, String defMsg, String arg)
    {
        super(bundle, key, defMsg, arg);
    }
}
