package com.wm.util;

import java.util.ListResourceBundle;

/**
 * Base of the message bundles: a list bundle that also tells the facility and the product
 * component its messages belong to.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle
{
	protected abstract Object[][] getContents();

	public int getFacility()
	{
		return 0;
	}

	public String getProdComponent()
	{
		return "";
	}
}
