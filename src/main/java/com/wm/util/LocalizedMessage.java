/*
 * Wraps a LocalizedExceptionInfo so the text is looked up again each time it is asked for, in the
 * requested locale or the default one.
 */
package com.wm.util;

import java.util.Locale;

/**
 * A message from a resource bundle, kept as bundle, key and arguments.
 */
public class LocalizedMessage
{
    private final LocalizedExceptionInfo info;

    public LocalizedMessage(Class bundle, String key, Object... args)
    {
        info = new LocalizedExceptionInfo(bundle, key, args);
    }

    public LocalizedMessage(String bundleName, String key, ClassLoader loader)
    {
        info = new LocalizedExceptionInfo(bundleName, key, loader);
    }

    public String getLocalizedMessage(Locale locale)
    {
        return info.formatMsgOnly(locale);
    }

    /**
     * Returns null when the bundle has no such key, so the localized certificate exceptions fall
     * back to their default message.
     */
    public String toString()
    {
        return getLocalizedMessage(Locale.getDefault());
    }
}
