package com.wm.lang.schema.conv.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Message bundle for the conversion of schemas into document types. Keys are the decimal strings
 * of the codes 9801 to 9803. The converter passes a default text as argument {0} and the subject
 * as {1}.
 */
public class ConverterMessageBundle extends B2BListResourceBundle
{
	public static final String CONTENT_TYPE_RECURSION = String.valueOf(9801);
	public static final String MESSAGE_DUPLICATE_RECORD = String.valueOf(9802);
	public static final String MESSAGE_ANGRY_SERVER = String.valueOf(9803);

	protected Object[][] getContents()
	{
		return contents;
	}

	public int getFacility()
	{
		return 83;
	}

	final static Object[][] contents =
	{
		{CONTENT_TYPE_RECURSION,
		  "Content type cannot be converted: {1}"},
		{MESSAGE_DUPLICATE_RECORD,
		  "Document type {1} already exists"},
		{MESSAGE_ANGRY_SERVER,
		  "The namespace refused the document type: {1}"},
	};
}
