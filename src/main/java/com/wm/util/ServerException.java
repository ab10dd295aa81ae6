package com.wm.util;

/**
 * A server-side failure, with a message from a resource bundle or given as text.
 */
public class ServerException extends LocalizedException
{
    public ServerException(Class bundle, String key, String defMsg, Object... args)
    {
        super(bundle, key, defMsg, args);
    }

    public ServerException(String message)
    {
        super(message);
    }

    public ServerException(Throwable cause)
    {
        super(cause);
    }
}
