/*
 * Unchecked exception hierarchy for xmldata operations. Each failure kind is a static nested
 * subclass, so callers can catch the base type or one kind.
 */
package com.wm.data;

public class XmlDataException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	public XmlDataException() {}
	public XmlDataException(String s) {super(s);}
	
	
	public static class UnknownField extends XmlDataException {
		private static final long serialVersionUID = 1L;
		public UnknownField(String s) {super(s);}
	}
	
	public static class TagNotFound extends XmlDataException {
		private static final long serialVersionUID = 1L;
		public TagNotFound(String s) {super(s);}
	}
	
	public static class ImproperDocumnetType extends XmlDataException {
		private static final long serialVersionUID = 1L;
		public ImproperDocumnetType(String s) {super(s);}
	}
	
	public static class ModelConflict extends XmlDataException {
		private static final long serialVersionUID = 1L;
		public ModelConflict(String s) {super(s);}
	}
	
	/**
	 * Carries no message, like TagAndContentConflict, FormatError and IndexRequired.
	 */
	public static class UnpositionedCursor extends XmlDataException {
		private static final long serialVersionUID = 1L;
	}

	public static class TypeConflict extends XmlDataException {
		private static final long serialVersionUID = 1L;
		public TypeConflict(String s) {super(s);}
	}
	
	/**
	 * Thrown by createAttributes and createGroupValue when a key slot holds the wrong kind of tag.
	 */
	public static class TagAndContentConflict extends XmlDataException {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * XmlData passes the offending value's class name, or "null", as the message.
	 */
	public static class UnsupportedType extends XmlDataException {
		private static final long serialVersionUID = 1L;
		public UnsupportedType(String s) {super(s);}
	}

	/**
	 * XmlData throws this when a document is null or empty, lacks a reserved key, or holds a value
	 * of the wrong type there.
	 */
	public static class FormatError extends XmlDataException {
		private static final long serialVersionUID = 1L;
	}
	
	public static class IndexOutOfRange extends XmlDataException {
		private static final long serialVersionUID = 1L;
		/**
		 * The message is the index as decimal text.
		 */
		public IndexOutOfRange(int i) {super(String.valueOf(i));}
	}
	
	public static class IndexRequired extends XmlDataException {
		private static final long serialVersionUID = 1L;
	}
}
