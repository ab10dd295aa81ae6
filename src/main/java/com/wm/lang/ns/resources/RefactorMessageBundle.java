/*
 * Maps refactoring message keys to message text for facility 160. Each key is the facility number,
 * a dot and an index, and the public int constants give those indices. getContents returns the one
 * static table, while getFacility and getProdComponent report the facility and the component code.
 */
package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for refactoring messages.
 */
public class RefactorMessageBundle extends B2BListResourceBundle {
	
	/**
	 * FAC is both the prefix of every key and the value getFacility returns, so changing it
	 * renames every key.
	 */
	private static final int FAC= 160;
	/**
	 * Each constant is the suffix of its key; for example FLOW_STEP_NOT_FOUND = 4 pairs with key
	 * "160.4", so constants and rows must stay in step.
	 */
	public static final int INVALID_REGEX_EXCEPTION=0;
	public static final int INVALID_EXPRESSION_PARSING=1;
	public static final int REFACTOR_NODE_DOES_NOT_EXIST=2;
	public static final int FLOW_ELEMENT_NOT_FOUND=3;
	public static final int FLOW_STEP_NOT_FOUND=4;
	public static final int FLOW_PATH_PARSE_ERROR=5;
    /**
     * Gets the contents of this resource bundle.
     *
     * @return The contents of this resource bundle.
     */
    protected Object[][] getContents()
    {
        return contents;
    }
    /**
     * Rows holding {0} expect one argument when formatted.
     */
    private static final Object[][] contents =
        new Object[][]
        {
                {String.valueOf(FAC) + ".0", "Invalid regex expression {0}" },
                {String.valueOf(FAC) + ".1", "Invalid expression {0}" },
                {String.valueOf(FAC) + ".2", "Node not found in namespace" },    
                {String.valueOf(FAC) + ".3", "Could not find the Flow Element" },
                {String.valueOf(FAC) + ".4", "Flow step could not be found" },    
                {String.valueOf(FAC) + ".5", "Flow Path could not be parsed" },    
        };

    @Override
	public int getFacility() {
		return FAC;
	}
    
    @Override
	public String getProdComponent() {
		return "S";
	}
}
