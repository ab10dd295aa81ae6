package com.wm.util;

import java.util.Locale;

/**
 * A checked exception whose message comes from a resource bundle. When the bundle has no text
 * for the key, the default message is used.
 */
public class LocalizedException extends Exception
{
    private LocalizedExceptionInfo info;

    public LocalizedException(Class bundle, String key, String defMsg, Object... args)
    {
        this(new LocalizedExceptionInfo(bundle, key, args), defMsg);
    }

    private LocalizedException(LocalizedExceptionInfo info, String defMsg)
    {
        super(info.formatMsgOnly() != null ? info.formatMsgOnly() : defMsg);
        this.info = info;
    }

    public LocalizedException(String message)
    {
        super(message);
    }

    public LocalizedException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The message in the locale; the message given when there is no bundle text.
     */
    public String getLocalizedMessage(Locale locale)
    {
        String msg = info == null ? null : info.formatMsgOnly(locale);
        return msg != null ? msg : getMessage();
    }

    public LocalizedExceptionInfo getExceptionInfo()
    {
        return info;
    }
}
