package com.wm.lang.xml;

/**
 * A test a node passes or fails, as used by NodeIterator.
 */
public interface NodeCriterion
{
	public boolean isSatisfiedBy(Node node);
}
