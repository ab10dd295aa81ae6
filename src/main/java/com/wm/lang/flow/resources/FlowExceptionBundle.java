package com.wm.lang.flow.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for error messages of flow map steps.
 */
public class FlowExceptionBundle extends B2BListResourceBundle
{
	/** The invalid source path message key. */
	public static final String INVALID_SOURCE_PATH = String.valueOf(7001);

	/** The invalid target path message key. */
	public static final String INVALID_TARGET_PATH = String.valueOf(7002);

	/** The cannot create for-each message key. */
	public static final String CANNOT_CREATE_FOREACH = String.valueOf(7003);

	/**
	 * Gets the contents of this resource bundle.
	 *
	 * @return  Object[][] the contents of this resource bundle.
	 */
	public Object[][] getContents( )
	{
		return contents;
	}

	/** The contents of this resource bundle. */
	final static Object[][] contents =
	{
		{INVALID_SOURCE_PATH,
		  "Invalid source path: the in-array must be a valid array path."},
		{INVALID_TARGET_PATH,
		  "Invalid target path: the out-array must be a valid array path."},
		{CANNOT_CREATE_FOREACH,
		  "Cannot create a for-each map from {0} to {1}: the element types do not match."},
	};
}
