/*
 * Loads three message bundles by class name and checks that keys give the expected texts and that
 * each B2BListResourceBundle reports the expected facility number.
 */
package com.wm.lang.ns.resources;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.util.B2BListResourceBundle;

class MessageBundlesTest {

	@Test
	void keysGiveTextsAndBundlesTheirFacility() {
		ResourceBundle ns = ResourceBundle.getBundle(NSExceptionBundle.class.getName());
		// LocalizedExceptionInfo fills the argument a:b into the node-missing message.
		assertEquals("Node 'a:b' does not exist", new com.wm.util.LocalizedExceptionInfo(NSExceptionBundle.class,
				NSExceptionBundle.NODE_DOES_NOT_EXIST, new Object[] {"a:b"}).formatMsgOnly());
		ResourceBundle refactor = ResourceBundle.getBundle(RefactorMessageBundle.class.getName());
		// Refactor bundle keys carry the facility number as a prefix, while the XSD bundle key is
		// looked up as it stands.
		assertEquals("Flow step could not be found", refactor.getString("160." + RefactorMessageBundle.FLOW_STEP_NOT_FOUND));
		assertEquals(160, ((B2BListResourceBundle) refactor).getFacility());
		ResourceBundle xsd = ResourceBundle.getBundle(XSDCompilerMessageBundle.class.getName());
		assertEquals("Declaration not found", xsd.getString(XSDCompilerMessageBundle.MESSAGE_MISSING_DECLARATION));
		assertEquals(82, ((B2BListResourceBundle) xsd).getFacility());
	}
}
