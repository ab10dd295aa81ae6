package com.wm.lang.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Resource bundle for error messages related to an NSException.
 */
public class NSExceptionBundle extends B2BListResourceBundle
{
	/** The illegal argument path message key. */
	public static final String ILLEGAL_ARGUMENT_PATH = String.valueOf(9001);
	
	/** The version tag mismatch message key. */
	public static final String VERSION_TAG_MISMATCH = String.valueOf(9002);
	
	/** The not a signature message key. */
	public static final String NOT_A_SIGNATURE = String.valueOf(9003);
	
	/** The UID already registered message key. */
	public static final String UID_ALREADY_REGISTERED = String.valueOf(9004);
	
	/** The unknown content type message key. */
	public static final String UNKNOWN_CONTENT_TYPE = String.valueOf(9005);
	
	/** The unknown content class message key. */
	public static final String UNKNOWN_CONTENT_CLASS = String.valueOf(9006);
	
	/** The node exists message key. */
	public static final String NODE_EXISTS = String.valueOf(9007);
	
	/** The node not found message key. */
	public static final String NODE_DOES_NOT_EXIST = String.valueOf(9008);
	
	/** The no package specified message key. */
	public static final String NO_PCKG_SPECIFIED = String.valueOf(9009);
	
	/** The not permanent message key. */
	public static final String NOT_PERM_NODE = String.valueOf(9010);
	
	/** The folder not defined message key. */
	public static final String INT_NOT_DEFINED = String.valueOf(9011);
	
	/** The folder not empty message key. */
	public static final String INT_NOT_EMPTY = String.valueOf(9012);
	
	/** The unknown field type message key. */
	public static final String UNKNOWN_FIELD_TYPE = String.valueOf(9013);
	
	/** The not supported yet message key. */
	public static final String NOT_SUPPORTED_YET = String.valueOf(9014);
	
	/** The unknown signature message key. */
	public static final String UNKNOWN_SIGNATURE = String.valueOf(9015);
	
	/** The not well formed message key. */
	public static final String NOT_WELL_FORMED = String.valueOf(9016);
	
	/** The message name collision message key. */
	public static final String MSG_NAME_COLLISION = String.valueOf(9017);
	
	/** The illegal argument null message key. */
	public static final String ILLEGAL_PATH_NULL = String.valueOf(9018);
	
	/** The annotation document type not specified message key. */
	public static final String ANNOTATION_NSR_NOT_SPECIFIED = String.valueOf(9019);
	
	/** The annotation document type not publishable message key. */
    public static final String ANNOTATION_NSR_NOT_PUBLISHABLE = String.valueOf(9020);
    
    /** The annotation field not found message key. */
    public static final String ANNOTATION_FIELD_NOT_FOUND = String.valueOf(9021);
    
    /** The annotation field of invalid type message key. */
    public static final String ANNOTATION_FIELD_NOT_VALID = String.valueOf(9022);
    
	/**
	 * Return the facility used by this message bundle.
	 *
	 * @return	int, the facility number.
	 */
	public int getFacility( )
	{
		// The facility number groups this bundle's messages. Keys are the numbers 9001 to 9022
		// held as strings, so each constant above must match its row in contents as that exact
		// string.
		return 81;
	}

	/**
	 * Gets the contents of this resource bundle.
	 *
	 * @return  Object[][] the contents of this resource bundle.
	 */
	public Object[][] getContents( )
	{
		// This returns the shared static array itself, not a copy, so callers must not change it.
		// Every key constant above needs a matching row in contents. The {0} and {1} markers are
		// positional argument slots. For example, NODE_DOES_NOT_EXIST with "a:b" reads "Node 'a:b'
		// does not exist". Messages without markers take no arguments.
		return contents;
	}

	/** The contents of this resource bundle. */
	final static Object[][] contents =
	{
		{ILLEGAL_ARGUMENT_PATH,
	      "Illegal argument: path={0}"},
		{VERSION_TAG_MISMATCH,
		  "Version tag or number mismatch"},
		{NOT_A_SIGNATURE,
		  "Illegal argument: not a signature"},
		{UID_ALREADY_REGISTERED,
		  "universalName {0} is already registered"},
		{UNKNOWN_CONTENT_TYPE,
		  "Unknown content type: {0}"},
		{UNKNOWN_CONTENT_CLASS,
		  "Unknown content type class: {0}"},
		{NODE_EXISTS,
		  "Node exists"},
		{NODE_DOES_NOT_EXIST,
		  "Node ''{0}'' does not exist"},
		{NO_PCKG_SPECIFIED,
		  "No package specified."},
		{NOT_PERM_NODE,
		  "Must be permanent for interface node."},
		{INT_NOT_DEFINED,
		  "Folder not defined in package."},
		{INT_NOT_EMPTY,
		  "Folder is not empty in package."},
		{UNKNOWN_FIELD_TYPE,
		  "Unrecognized field type: "},
		{NOT_SUPPORTED_YET,
		  "Not supported yet."},
		{UNKNOWN_SIGNATURE,
		  "Unrecognized signature Document Type"},
		{NOT_WELL_FORMED,
		  "Search expression {0} is not well-formed.  " +
		  		  "Enter a valid regular expression or element name."},
		{MSG_NAME_COLLISION,
		  "Name collision (s) at {0}"}, 
		{ILLEGAL_PATH_NULL,
		  "Illegal argument: path=null"},
		{ANNOTATION_NSR_NOT_SPECIFIED,
		  "Document type not specified"},
		{ANNOTATION_NSR_NOT_PUBLISHABLE,
		  "Document type is not publishable"},
		{ANNOTATION_FIELD_NOT_FOUND,
		  "{0} - {1} field not found in document type"},
		{ANNOTATION_FIELD_NOT_VALID,
		  "{0} - {1} field is invalid type"},
	};
}
