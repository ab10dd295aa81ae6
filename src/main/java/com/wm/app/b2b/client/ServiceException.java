package com.wm.app.b2b.client;

import com.wm.util.LocalizedException;

/**
 * A service failed; the message comes from a resource bundle, or is the default given.
 */
public class ServiceException extends LocalizedException
{
    public ServiceException(Class bundle, String key, String defMsg, Object... args)
    {
        super(bundle, key, defMsg, args);
    }
}
