package com.wm.lang.xml;

import com.wm.util.LocalizedException;

/**
 * An error in building or walking a document. The message comes from the given bundle; when
 * the bundle has no text for the key, the key and argument are the message.
 */
public class WMDocumentException extends LocalizedException
{
	public WMDocumentException(Class bundle, String key, String arg)
	{
		super(bundle, key, key + ": " + arg, arg);
	}
}
