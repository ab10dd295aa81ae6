package com.wm.lang.schema.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for messages of document validation against schema declarations.
 */
public class ValidationMessageBundle extends B2BListResourceBundle
{
	/** The element declaration cannot be found message key. */
	public static final String MESSAGE_LOST_ELEMENT_DECL = String.valueOf(9601);

	/** The element is not the declared one message key. */
	public static final String MESSAGE_INCORRECT_ELEMENT = String.valueOf(9602);

	/** A declared element occurs too few times message key. */
	public static final String MESSAGE_MISSING_ELEMENT = String.valueOf(9603);

	/** An element is undeclared or occurs too many times message key. */
	public static final String MESSAGE_EXTRANEOUS_ELEMENT = String.valueOf(9604);

	/** The element must be empty message key. */
	public static final String MESSAGE_EMPTYCONTENT_EXPECTED = String.valueOf(9605);

	/** No document type declares the document element message key. */
	public static final String MESSAGE_DOCUMENTELEMENT_NOTFOUND = String.valueOf(9606);

	/** No definition is found for an element message key. */
	public static final String MESSAGE_ELEMENTDEFINITION_NOTFOUND = String.valueOf(9607);

	/** An attribute is not declared message key. */
	public static final String MESSAGE_EXTRANEOUS_ATTRIBUTE = String.valueOf(9608);

	/** A required attribute is absent message key. */
	public static final String MESSAGE_MISSING_ATTRIBUTE = String.valueOf(9609);

	/**
	 * Return the facility used by this message bundle.
	 *
	 * @return	int, the facility number.
	 */
	public int getFacility( )
	{
		return 96;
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
		{MESSAGE_LOST_ELEMENT_DECL,
		  "Element declaration not found"},
		{MESSAGE_INCORRECT_ELEMENT,
		  "Element is not the declared element {0}"},
		{MESSAGE_MISSING_ELEMENT,
		  "Missing element {0}"},
		{MESSAGE_EXTRANEOUS_ELEMENT,
		  "Element {0} is not allowed here"},
		{MESSAGE_EMPTYCONTENT_EXPECTED,
		  "Element must be empty"},
		{MESSAGE_DOCUMENTELEMENT_NOTFOUND,
		  "Document element not found"},
		{MESSAGE_ELEMENTDEFINITION_NOTFOUND,
		  "Element definition not found"},
		{MESSAGE_EXTRANEOUS_ATTRIBUTE,
		  "Attribute is not allowed here"},
		{MESSAGE_MISSING_ATTRIBUTE,
		  "Missing required attribute"},
	};
}
