/*
 * Error codes and default English messages for schema compilation problems. Codes XSDC-001 to
 * XSDC-019 are defined; the first twelve have a message constant sharing the code's suffix, and
 * codes 013 to 019 have no message here.
 */
package com.wm.lang.schema.xsd;

public interface XSDErrors {
    /**
     * Codes follow the form XSDC- plus a three-digit sequence, and no two codes share a value.
     */
    public static final String CODE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA = "XSDC-001";
    public static final String CODE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA = "XSDC-002";
    public static final String CODE_MISSING_DEFINITION = "XSDC-003";
    public static final String CODE_MISSING_DECLARATION = "XSDC-004";
    public static final String CODE_MISSING_BASE_TYPE_DEFINITION = "XSDC-005";
    public static final String CODE_TYPE_DERIVATION_NOT_OK = "XSDC-006";
    public static final String CODE_MISSING_BUILT_IN_TYPE = "XSDC-007";
    public static final String CODE_INCORRECT_FACETS = "XSDC-008";
    public static final String CODE_UNABLE_TO_RESOLVE_QNAME = "XSDC-009";
    public static final String CODE_RECURSIVE_EQUIVCLASS = "XSDC-010";
    public static final String CODE_MISSING_EQUIVCLASS_DECLARATION = "XSDC-011";
    public static final String CODE_INCORRECT_OCCURRENCE = "XSDC-012";
    public static final String CODE_INVALID_SYNTAX = "XSDC-013";
    public static final String CODE_INVALID_ATTRIBUTE_WILDCARD_RESTRICTION = "XSDC-014";
    public static final String CODE_INVALID_ATTRIBUTE_WILDCARD_EXTENSION = "XSDC-015";
    public static final String CODE_DEFAULT_FIXED_CANNOT_COEXIST = "XSDC-016";
    public static final String CODE_REDEFINE_BASE_NAME_MISMATCH = "XSDC-017";
    public static final String CODE_REDEFINE_REQUIRES_BASE = "XSDC-018";
    public static final String CODE_RESTRICT_PARENT_NOT_SUPPORTED = "XSDC-019";
    /**
     * Messages are plain text and do not repeat the code.
     */
    public static final String MESSAGE_DUPLICATE_DECL_FOUND_IN_THIS_SCHEMA = "Duplicate declaration found in this schema definition";
    public static final String MESSAGE_DUPLICATE_DEF_FOUND_IN_THIS_SCHEMA = "Duplicate definition found in this schema definition";
    public static final String MESSAGE_MISSING_DEFINITION = "Definition not found";
    public static final String MESSAGE_MISSING_DECLARATION = "Declaration not found";
    public static final String MESSAGE_MISSING_BASE_TYPE_DEFINITION = "Base type definition not found";
    public static final String MESSAGE_TYPE_DERIVATION_NOT_OK = "Type derivation not OK";
    /**
     * These two messages have no code and begin with a colon and space, so they read correctly
     * after an attribute name.
     */
    public static final String MESSAGE_MISSING_RESTRICTED_ATTRIBUTE_DECL = ": attribute declaration to be restricted is not found in the base type definition";
    public static final String MESSAGE_MISSING_PROHIBITED_ATTRIBUTE_DECL = ": attribute declaration to be prohibited is not found in the base type definition";
    /**
     * Ends with "for " so the name of the missing type can follow.
     */
    public static final String MESSAGE_MISSING_BUILT_IN_TYPE = "Built-in type not found for ";
    public static final String MESSAGE_INCORRECT_FACETS = "Incorrect facet (s) specified";
    public static final String MESSAGE_UNABLE_TO_RESOLVE_QNAME = "Unable to resolve QName";
    public static final String MESSAGE_RECURSIVE_EQUIVCLASS = "Equivalence class affiliation is recursive";
    public static final String MESSAGE_MISSING_EQUIVCLASS_DECLARATION = "Equivalence class element declaration not found";
    /**
     * States the occurrence rule directly: maxOccurs below minOccurs.
     */
    public static final String MESSAGE_INCORRECT_OCCURRENCE = "'maxOccurs' is less than 'minOccurs'";
}
