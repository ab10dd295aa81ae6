package com.wm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message named by its bundle and key, with arguments, formatted in a locale when asked.
 */
public class LocalizedExceptionInfo
{
    private final String bundleName;
    private final String key;
    private final Object[] args;
    private final ClassLoader loader;

    public LocalizedExceptionInfo(String bundleName, String key, Object[] args, ClassLoader loader)
    {
        this.bundleName = bundleName;
        this.key = key;
        this.args = args;
        this.loader = loader != null ? loader : LocalizedExceptionInfo.class.getClassLoader();
    }

    public LocalizedExceptionInfo(String bundleName, String key, ClassLoader loader)
    {
        this(bundleName, key, null, loader);
    }

    public LocalizedExceptionInfo(Class bundle, String key, Object[] args)
    {
        this(bundle.getName(), key, args, bundle.getClassLoader());
    }

    /**
     * The message text in the locale, with its arguments; null when the bundle has no such key.
     */
    public String formatMsgOnly(Locale locale)
    {
        try {
            String text = ResourceBundle.getBundle(bundleName, locale, loader).getString(key);
            return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String formatMsgOnly()
    {
        return formatMsgOnly(Locale.getDefault());
    }

    public String getKey()
    {
        return key;
    }
}
