package com.wm.lang.xml.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for errors in building or walking a document.
 */
public class WMDocumentExceptionBundle extends B2BListResourceBundle
{
	/** The node reference is null message key. */
	public static final String NODE_REFERENCE_NULL = String.valueOf(4101);

	/** The node is not XML message key. */
	public static final String NODE_IS_NOT_XML = String.valueOf(4102);

	/** The moving window needs a document node message key. */
	public static final String MOVING_WINDOW_NOT_AVAILABLE = String.valueOf(4103);

	/** The moving window needs a document built on demand message key. */
	public static final String MOVING_WINDOW_NOT_FOR_SAX = String.valueOf(4104);

	/** The document could not be parsed message key. */
	public static final String PARSE_ERROR = String.valueOf(4105);

	/**
	 * Return the facility used by this message bundle.
	 *
	 * @return	int, the facility number.
	 */
	public int getFacility( )
	{
		return 41;
	}

	/**
	 * Gets the contents of this resource bundle.
	 *
	 * @return  Object[][] the contents of this resource bundle.
	 */
	protected Object[][] getContents( )
	{
		return contents;
	}

	/** The contents of this resource bundle. */
	final static Object[][] contents =
	{
		{NODE_REFERENCE_NULL,
		  "Node reference is null"},
		{NODE_IS_NOT_XML,
		  "Node is not an XML node"},
		{MOVING_WINDOW_NOT_AVAILABLE,
		  "Moving window is available only on a document node"},
		{MOVING_WINDOW_NOT_FOR_SAX,
		  "Moving window is available only on a document built on demand"},
		{PARSE_ERROR,
		  "Document could not be parsed: {0}"},
	};
}
