package com.wm.lang.ns;

import com.wm.app.b2b.client.ServiceException;
import com.wm.lang.ns.resources.NSExceptionBundle;

/**
 * Annotation is an entity that provides ability to describe and set up certain
 * data items to the Event Publish Record document; you can also think of it as
 * data fields for annotating the Event Publish Record document.
 * <p>
 * For example, EventId is a fixed annotation. This annotation allows you to
 * set or get the EventId value from the EventDescription of the Event Publish
 * Record document. The value set on an annotation is the path of a field in
 * the record, for example "group1/group2/key_id" in case you have 
 * an Event Publish Record document structured as the following example:
 * <pre>
 *	group1{
 *		group2{
 *			key_id
 *		 }
 *	 }
 *</pre>
 */
final public class Annotation {

	/**
	 * Event Description field identifier for the EventId.
	 * @see #getName
	 * @see #setValue
	 * @see #EVENTID_TYPE
	 */
	public static final String EVENTID = "EventId";

	/**
	 * Event Description field identifier for the EventTime.
	 * @see #getName
	 * @see #setValue
	 * @see #EVENTTIME_TYPE
	 */
	public static final String EVENTTIME = "EventTime";

	/**
	 * Type indicator of the EventId.
	 * @see #getType
	 */
	public static final String EVENTID_TYPE = "String";

	/**
	 * Type indicator of the EventTime.
	 * @see #getType
	 */
	public static final String EVENTTIME_TYPE = "java.util.Date";

	private String _name;
	private String _type;
	private String _value;
	private NSRecord _nsr;

	/**
	 * Annotation constructor. Creates an annotation to a given namespace 
	 * record.
	 * @param nsr  Namespace record from which the Annotation is taken.
	 * @param name Name of the Annotation.
	 */
	public Annotation(NSRecord nsr, String name) {
		_nsr = nsr;
		_name = name;

		EventDescription ed = null;
		if (nsr != null) {
			ed = nsr.getEventDescription();
		}

		// Only EventId and EventTime get a type and an initial value; any other name leaves both
		// null. Without a record or its event description, the value also stays null.
		if (EVENTID.equals(name)) {
			_type = EVENTID_TYPE;
			if (ed != null) {
				_value = ed.getEventId();
			}
		}
		if (EVENTTIME.equals(name)) {
			_type = EVENTTIME_TYPE;
			if (ed != null) {
				_value = ed.getEventTime();
			}
		}

	}

	/**
	 * Returns the name identifier of the Annotation.
	 * @see #EVENTID
	 * @see #EVENTTIME
	 * @return The name of the Annotation.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the type of the Annotation. 
	 * @see #EVENTID_TYPE
	 * @see #EVENTTIME_TYPE
	 * @return The type of the Annotation.
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Returns the value of the annotation. 
	 * @return The value of the Annotation.
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * Sets a value to an annotation.
	 * @param data  New value of the annotation.
	 * @throws ServiceException if the record is missing or not publishable, or
	 *         the referenced field is missing or of the wrong type.
	 *
	 * @status private
	 */
	public void setValue(String data) throws ServiceException {
		EventDescription ed = null;
		// The record and its event description are checked before the path is looked up, so an
		// unpublishable record fails even when data is null or blank.
		if (_nsr == null) {
			throw new ServiceException(NSExceptionBundle.class, NSExceptionBundle.ANNOTATION_NSR_NOT_SPECIFIED, "");
		}
		ed = _nsr.getEventDescription();
		if (ed == null) {
			throw new ServiceException(NSExceptionBundle.class, NSExceptionBundle.ANNOTATION_NSR_NOT_PUBLISHABLE, "");
		}

		NSField nsf = findField(data);
		// A blank path counts as null, which clears the annotation and skips the field and type
		// checks. For example, "  " stores null in both the event description and this annotation.
		if (data != null && data.trim().length() == 0) {
			data = null;
		}
		if (nsf == null && data != null) {
			throw new ServiceException(NSExceptionBundle.class, NSExceptionBundle.ANNOTATION_FIELD_NOT_FOUND, "",
					new String[] { _name, data });
		}
		if (EVENTID.equals(_name)) {
			if (data != null) {
				// For EventId, only a field whose type code is 1 is accepted.
				if (nsf.getType() != NSField.FIELD_STRING) {
					throw new ServiceException(NSExceptionBundle.class, NSExceptionBundle.ANNOTATION_FIELD_NOT_VALID,
							"", new String[] { _name, data });
				}
			}
			ed.setEventId(data);
			_value = data;
		}
		if (EVENTTIME.equals(_name)) {
			if (data != null) {
				// For EventTime, the field needs type code 3 together with Java wrapper type 9.
				if (nsf.getType() != NSField.FIELD_OBJECT || nsf.getJavaWrapperType() != NSField.WRAPPER_DATE) {
					throw new ServiceException(NSExceptionBundle.class, NSExceptionBundle.ANNOTATION_FIELD_NOT_VALID,
							"", new String[] { _name, data });
				}
			}
			ed.setEventTime(data);
			_value = data;
		}
	}

	/**
	 * Walks a slash-separated path through the record. "group1/group2/key_id" splits into three
	 * parts, descending through group1 and group2 as records or record references. It returns
	 * whatever the last part names, possibly null. A null path, or a middle part that is
	 * missing or no record, returns null.
	 */
	private NSField findField(String name) {
		NSRecord theRecord = _nsr;
		if (name != null) {
			String[] parts = name.split("/");
			for (int i = 0; i < parts.length; i++) {
				NSField theField = theRecord.getFieldByName(parts[i]);
				if (i == parts.length - 1) {
					return theField;
				}
				if (theField instanceof NSRecord) {
					theRecord = (NSRecord) theField;
				} else if (theField instanceof NSRecordRef) {
					theRecord = ((NSRecordRef) theField).getNSRecord();
				} else {
					return null;
				}
			}
		}
		return null;
	}

}
