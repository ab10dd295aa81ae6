package com.wm.lang.ns;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.IntEnum;
import com.wm.util.Name;
import com.wm.util.Values;
import com.wm.util.coder.ProtobufUtil;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EventDescription describes the access to a broker-based publish/subscribe 
 * system. It specifies the event type name under which the event will be 
 * published, the time-to-live information which affect when an event might 
 * be discarded if it is not delivered, and the corresponding broker connection
 * alias name.
 * 
 */
public final class EventDescription implements ValuesCodable, IDataPortable, Cloneable {

    /** Constant used to get events that never expire. */
    public static final int FOREVER      = 0;
    /** Constant used to get the default storage type of
        Volatile. @see #getStorageType @see #setStorageType. */
    public static final int VOLATILE     = 0;
    /** Constant used to get the StorageType of Guaranteed. 
        @see #getStorageType @see #setStorageType. */
    public static final int GUARANTEED   = 1;

    /**
     * Maps storage-type names to their ints: "volatile" to VOLATILE and "guaranteed" to
     * GUARANTEED. A lookup with an unknown int falls back to "volatile", and one with an unknown
     * string falls back to VOLATILE.
     */
    private static final IntEnum storageEnum = new IntEnum(VOLATILE);
    private Name        _brokerEventTypeName;
    private int         _timeToLive;
	private int         _storageType;
    private boolean     _clientValidation;
	private IData 		_properties;
    private String      _aliasName;
    private boolean     _useProtoBuf;
    private byte[]      _protoBufDescriptor;
    private String      _eventId;
    private String      _eventTime;

    public static final String KEY_ED_BROKER_EVENT_TYPE_NAME = "brokerEventTypeName";
    public static final String KEY_ED_TIME_TO_LIVE           = "timeToLive";
    public static final String KEY_ED_STORAGE_TYPE           = "storageType";
    public static final String KEY_ED_VALIDATE_ON_IS         = "clientValidation";      
    public static final String KEY_ED_PROPERTIES             = "properties";
    public static final String KEY_ALIAS_NAME                = "aliasName";
    public static final String KEY_ENABLE_PROTOBUF           = "enableProtoBuf";
    public static final String KEY_PROTOBUF_DESCRIPTOR       = "protoBufDescriptor";
    public static final String KEY_DES_EVENTID               = "eventId";
    public static final String KEY_DES_EVENTTIME             = "eventTime";

    
    static {
        storageEnum.addInt("volatile", VOLATILE);
        storageEnum.addInt("guaranteed", GUARANTEED);
    }
    
    
    /**
     * Used only before setFromData or setValues fills the fields. Until then the storage type is
     * VOLATILE, and client validation and protocol buffers are off.
     */
    private EventDescription() {
        _timeToLive = FOREVER; 
    }
    
    /**
     * Instances built through create() start with client validation and protocol buffers on.
     * Instances decoded from IData or Values have protocol buffers off when the enableProtoBuf key
     * is missing.
     */
    private EventDescription(String aliasName, Name brokerEventTypeName, int timeToLive, int storageType) {
        _brokerEventTypeName = brokerEventTypeName;
        _timeToLive = timeToLive;
        _storageType = storageType;
        _clientValidation = true;
        _aliasName = aliasName;
        _useProtoBuf = true;
    }

    /**
     * Creates an EventDescription instance.
     * @param  brokerEventTypeName namespace Name of the event type.
     * @param  timeToLive 		   the time-to-live information of the event 
     *                             type.
     * @param  storageType 		   either volatile or guaranteed.
     * @return The created EventDescription instance or null if 
     *                 brokerEventTypeName is null.
     * @see 						#VOLATILE
     * @see 						#GUARANTEED
     */
    public static EventDescription create(Name brokerEventTypeName,
                    					  int timeToLive,
                    					  int storageType) {
        return create(null, brokerEventTypeName, timeToLive, storageType);
    }


    /**
     * Creates an EventDescription instance with a connection alias name.
     * @param  aliasName           the alias name of the connection used to
     *                             publish the event. null if using the default
     *                             connection.
     * @param  brokerEventTypeName the namespace Name of the event type.
     * @param  timeToLive          the time-to-live information of the event 
     *                             type.
     * @param  storageType         either volatile or guaranteed.
     * @return The created EventDescription instance or null if 
     *                 brokerEventTypeName is null.
     * @see 					#VOLATILE
     * @see 					#GUARANTEED
     */
    public static EventDescription create(String aliasName, Name brokerEventTypeName,
                        				  int timeToLive, int storageType) {
        if (brokerEventTypeName == null)
            return null;
            
        /* empty aliasName is supported */
        return new EventDescription(aliasName, brokerEventTypeName, timeToLive, storageType);
    }

    /**
     * Creates an EventDescription instance with properties.
     * @param  brokerEventTypeName namespace Name of the event type.
     * @param  timeToLive 		   the time-to-live information of the event 
     *                             type.
     * @param  storageType 		   either volatile or guaranteed.
     * @param  properties          an IData document containing events element
     *                             properties.
     * @return The created EventDescription instance or null if 
     *                 brokerEventTypeName is null.
     * @see 					#VOLATILE
     * @see 					#GUARANTEED
     */
    public static EventDescription create(Name brokerEventTypeName,
					  				      int timeToLive,
				    					  int storageType,
				    					  IData properties) {
        EventDescription ed = create(brokerEventTypeName,timeToLive,storageType);
        // A null event type name stops here, so properties are never set on a missing instance.
        if (ed == null)
            return null;
        ed.setProperties(properties);
        return ed;
    }
    
    /**
     * Creates an EventDescription instance from an IData object.
     * @param data An IData representation of the EventDescription.
     * @return The created EventDescription instance.
     */
    public static EventDescription create(IData data) {
        // Never returns null, unlike the name-based factories.
        EventDescription ed = new EventDescription();
        ed.setFromData(data);    
        return ed;
    }

    /**
     * Creates an EventDescription instance from a Values object.
     * @param val Values representation of the EventDescription.
     * @return The created EventDescription instance.
     */
    public static EventDescription create(Values val) {
        EventDescription ed = new EventDescription();
        ed.setValues(val);    
        return ed;
    }

    /**
     * Get the namespace Name of the broker-based event type associated 
     * with this event description.
     * @return The namespace Name of the broker-based event type.
     **/
    public Name getBrokerEventTypeName() {
        return _brokerEventTypeName;
    }

    /**
     * Gets the event ID, if any, assigned to this event.
     * @return Event ID.
     */
    public String getEventId() {
        return _eventId;
    }

    /**
     * Gets the timestamp, if any, assigned to this event.
     * @return Event time.
     */
    public String getEventTime() {
        return _eventTime;
    }

    /**
     * Gets the maximum time that can elapse from the time the event is
     * published until the time it is delivered.
     * @return The time-to-live information.
     **/
    public int getTimeToLive() {
        return _timeToLive;
    }

    /**
     * Gets the storage type of this Event type. 
     * @return The storage type of the event type. 
     * @see 		#VOLATILE
     * @see 		#GUARANTEED
     */
    public int getStorageType() {
		return _storageType;
    }

	/**
	 * Gets the properties of this extended event element. 
	 *
	 * @return The properties 
	 */
	public IData getProperties() 
	{
		return _properties;
	}

	/**
     * Get the connection alias name to be used to publish this Event type's
     * instance.
     * @return The connection alias name or null if the default connection is
     * to be used.
     *
     * @status private
     **/
    public String getConnectionAliasName() {
        return _aliasName;
    }

    /**
     * Gets the validation status of the broker-based event type associated 
     * with this event description.
     * @return True to validate this broker-based event type on the invoking
     *             server during publishing.
     **/
    public boolean isClientValidation() {
        return _clientValidation;
    }
    
    /**
     * Sets the time-to-live information for this event type
     * instance. 
     * @param  timeToLive Time-to-live information. Available options
     *                    are <code>FOREVER</code> which specifies the event 
     *                    never expires or any positive integer.
     * @see               #FOREVER
     **/
    public void setTimeToLive(int timeToLive) {
        _timeToLive = timeToLive;
    }

    /**
     * Sets the guarantee delivery mode of this event type. 
     * @param storageType either<code>VOLATILE</code> (the default) or 
     *                    <code>GUARANTEED</code>.
     */
    public void setStorageType(int storageType) {
		_storageType = storageType;
    }

    /**
     * Sets the client validation status of this event type. 
     * @param  clientValidation True to enable client side
     * 			   validation of this event type prior publishing. 
     */
    public void setClientValidation(boolean clientValidation) {
        _clientValidation = clientValidation;
    }

	/**
	 * Sets the properties for this event element.
	 *
	 * @param properties   IData object containing the properties.
   	 */
	public void setProperties(IData properties) {
		_properties = properties;
	}

    /**
     * Sets the event ID for this event type.
     * @param eventId  event ID.	
     */
	public void setEventId(String eventId) {
		_eventId = eventId;
	}

    /**
     * Sets the event timestamp for this event type.
     * @param eventTime  timestamp of event.	
     */
	public void setEventTime(String eventTime) {
		_eventTime = eventTime;
	}

    /**
     * Sets the connection alias name to be used to publish this Event 
     * Type's instance.
     * @param  aliasName Connection alias name or null if the default 
     *                   connection is to be used.
     *
     * @status private
     **/
    public void setConnectionAliasName(String aliasName) {
        _aliasName = aliasName;
    }

    /**
     * Sets the broker-based event type namespace Name.
     * @param  typeName brokerEventTypeName -- namespace Name for the event.
     */
    public void setBrokerEventTypeName(Name typeName) {
        _brokerEventTypeName = typeName;
    }

    /**
     * Sets whether to use ProtocolBuffer to encode/decode events for this broker client.
     * @param use Event codec to use 
     */    
    public void setUseProtoBuf(boolean use) {
        _useProtoBuf = use;
    }
    
    /**
     * Gets whether to use ProtocolBuffer to encode/decode events for this broker client.
     * @return The event codec to use.
     */
    public boolean isUseProtoBuf() {
        return _useProtoBuf;
    }
    
    /**
     * Sets the serialized bytes for the FileDescriptorSet to be used by protocol buffer codec    
     * @param pbd Serialized bytes of the FileDescriptorSet  
     */
    public void setProtoBufDescriptorBytes(byte[] pbd) {
        _protoBufDescriptor = pbd;
    }
    
    /**
     * Gets the serialized bytes for the FileDescriptorSet to be used by protocol buffer codec
     * @return The serialized bytes of the FileDescriptorSet.
     */
    public byte[] getProtoBufDescriptorBytes() {
        return _protoBufDescriptor;
    }
    
    /**
     * Gets the protocol buffer Descriptor instance corresponding to the specified name
     * @param descName Descriptor name, matched against the full or simple message name
     * @return Protocol buffer descriptor instance, or null if none matches.
     * @throws RuntimeException if the descriptor bytes do not parse or a file does not build.
     */
    public Descriptors.Descriptor getProtoBufDescriptor(String descName) {
        
        Descriptors.Descriptor desc = null;
        // encode IS style to format used by descriptor
        descName = ProtobufUtil.encodeISName(descName); 
        // The descriptor bytes are parsed again on every call. With no bytes set, the result is
        // always null.
        if(_protoBufDescriptor != null) {
            try {
                DescriptorProtos.FileDescriptorSet descriptorSet = DescriptorProtos.FileDescriptorSet.parseFrom(_protoBufDescriptor);
                // A set written with its imports lists each imported file before the files that
                // import it, so each file is built on the files it imports, built before it. Bytes
                // that do not parse, or a file that does not build, fail the call.
                Map<String, Descriptors.FileDescriptor> built = new HashMap<>();
                for (DescriptorProtos.FileDescriptorProto fdp : descriptorSet.getFileList()) {
                    List<Descriptors.FileDescriptor> deps = new ArrayList<>();
                    for (String dep : fdp.getDependencyList())
                        if (built.containsKey(dep))
                            deps.add(built.get(dep));
                    Descriptors.FileDescriptor fd = Descriptors.FileDescriptor.buildFrom(fdp, deps.toArray(new Descriptors.FileDescriptor[0]));  
                    built.put(fdp.getName(), fd);
                    // Only top-level message types are searched. Each is matched by its full name,
                    // such as "pkg.Order", or by its simple name, "Order".
                    for(Descriptors.Descriptor descriptor: fd.getMessageTypes()) {
                        if(descName.equals(descriptor.getFullName()) ||
                           descName.equals(descriptor.getName())) {
                            desc = descriptor;
                            // The break leaves only the inner loop, so a match in a later file
                            // replaces one found in an earlier file.
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return desc;
    }
    
    // IDataPortable interface implementation ---------------------------------
    /**
     * Returns this EventDescription as IData.
     * @return The IData representation.
     */
    public IData getAsData() {
		// Requires a non-null broker event type name, since its toString() is called. The storage
		// type goes out as its name, and time-to-live and client validation go out as strings. The
		// enableProtoBuf entry is a boxed Boolean, and the descriptor is the raw byte array.
		Object[][] o = {
				{KEY_ED_BROKER_EVENT_TYPE_NAME, _brokerEventTypeName.toString()},
				{KEY_ED_TIME_TO_LIVE, Integer.toString(_timeToLive)},
				{KEY_ED_STORAGE_TYPE, storageEnum.getString(_storageType, "volatile")},
				{KEY_ED_VALIDATE_ON_IS, Boolean.toString(_clientValidation)},
                {KEY_ED_PROPERTIES, _properties},
                {KEY_ALIAS_NAME, _aliasName},
                {KEY_ENABLE_PROTOBUF, _useProtoBuf},
                {KEY_PROTOBUF_DESCRIPTOR, _protoBufDescriptor},
                {KEY_DES_EVENTID, _eventId},
                {KEY_DES_EVENTTIME, _eventTime}
        };
        return IDataFactory.create(o);
    }
    
    /**
     * Initializes EventDescription from the given IData.
     * @param  data IData representation of the EventDescription.
     */
    public void setFromData(IData data) {
		IDataCursor cursor = data.getCursor();
		_brokerEventTypeName = Name.create(IDataUtil.getString( cursor, KEY_ED_BROKER_EVENT_TYPE_NAME));
        try {
		    // A missing or non-numeric timeToLive makes parseInt throw NumberFormatException, so
		    // "abc" or an absent key becomes FOREVER (0).
		    _timeToLive = Integer.parseInt(IDataUtil.getString( cursor, KEY_ED_TIME_TO_LIVE));
        } catch (NumberFormatException nx) {
            _timeToLive = FOREVER;
        }
		_storageType = storageEnum.getInt(IDataUtil.getString( cursor, KEY_ED_STORAGE_TYPE), VOLATILE);
		_properties = IDataUtil.getIData(cursor, KEY_ED_PROPERTIES);
        String s = IDataUtil.getString(cursor, KEY_ED_VALIDATE_ON_IS); 
		// Client validation is on when the value is missing, empty or exactly "true". Values such
		// as "false", "TRUE" or "yes" turn it off.
		_clientValidation = s == null || s.length() < 1 || s.equals("true");
        _aliasName = IDataUtil.getString(cursor, KEY_ALIAS_NAME);
        _eventId = IDataUtil.getString(cursor, KEY_DES_EVENTID);
        _eventTime = IDataUtil.getString(cursor, KEY_DES_EVENTTIME);
        // An absent flag turns protocol buffers off, even though create() turns them on.
        if(cursor.first(KEY_ENABLE_PROTOBUF)) {
            _useProtoBuf = IDataUtil.getBoolean(cursor, KEY_ENABLE_PROTOBUF);
        } else {
            _useProtoBuf = false;
        }
        
        Object pbd = IDataUtil.get(cursor, KEY_PROTOBUF_DESCRIPTOR);
        // Only a byte array is kept as the descriptor; any other stored type clears it.
        if(pbd != null && pbd instanceof byte[]) {
            _protoBufDescriptor = (byte[])pbd;
        } else {
            _protoBufDescriptor = null;
        }
		cursor.destroy();		
        
	}
    
    // Values interface implementation ----------------------------------------
    /**
     * Initializes EventDescription from the given Values.
     * @param  values Values representation of the EventDescription.
     */
    public void setValues(Values values) {
		// Mirrors setFromData for the Values form, with the same defaults: FOREVER for a bad
		// time-to-live, VOLATILE for an unknown storage type, and false when enableProtoBuf is
		// absent.
		_brokerEventTypeName = Name.create( values.getString(KEY_ED_BROKER_EVENT_TYPE_NAME));
        try {
		    _timeToLive = Integer.parseInt(values.getString(KEY_ED_TIME_TO_LIVE));
        } catch (NumberFormatException nx) {
            _timeToLive = FOREVER;
        }
        String s = values.getString(KEY_ED_VALIDATE_ON_IS); 
		_clientValidation = s == null || s.length() < 1 || s.equals("true");
		_storageType = storageEnum.getInt(values.getString(KEY_ED_STORAGE_TYPE), VOLATILE);
		// The properties entry is cast to IData, so any other stored type throws
		// ClassCastException.
		_properties = (IData)values.get(KEY_ED_PROPERTIES);
        _aliasName = values.getString(KEY_ALIAS_NAME);
        _eventId = values.getString(KEY_DES_EVENTID);
        _eventTime = values.getString(KEY_DES_EVENTTIME);

        if(values.containsKey(KEY_ENABLE_PROTOBUF)) {
            _useProtoBuf = values.getBoolean(KEY_ENABLE_PROTOBUF);
        } else {
            _useProtoBuf = false;
        }

        Object pbd = values.get(KEY_PROTOBUF_DESCRIPTOR);
        if(pbd != null && pbd instanceof byte[]) {
            _protoBufDescriptor = (byte[])pbd;
        } else {
            _protoBufDescriptor = null;
        }        
	}
    
    /**
     * Returns this EventDescription as Values.
     * @return The Values representation.
     */
    public Values getValues() {
 		// Same layout and non-null name requirement as getAsData, so the result can be read back
 		// by setValues.
 		Object[][] o = {
				{KEY_ED_BROKER_EVENT_TYPE_NAME, _brokerEventTypeName.toString()},
				{KEY_ED_TIME_TO_LIVE, Integer.toString(_timeToLive)},
				{KEY_ED_STORAGE_TYPE, storageEnum.getString(_storageType, "volatile")},
				{KEY_ED_VALIDATE_ON_IS, Boolean.toString(_clientValidation)},
                {KEY_ED_PROPERTIES, _properties },
                {KEY_ALIAS_NAME, _aliasName},
                {KEY_ENABLE_PROTOBUF, _useProtoBuf},
                {KEY_PROTOBUF_DESCRIPTOR, _protoBufDescriptor},
                {KEY_DES_EVENTID, _eventId},
                {KEY_DES_EVENTTIME, _eventTime}
		};
        return new Values(o);
    }
    
    // Cloneable interface implementation -------------------------------------
    /**
     * Creates and returns a copy of this EventDescription, with a deep copy
     * of its properties when they can be cloned.
     *
     * @return The copy, or null if cloning is not supported.
     */
    public Object clone() {
		try { 
            // super.clone() copies fields shallowly, so the descriptor byte array and the Name are
            // shared with the original. Only the properties get a deep copy.
            EventDescription ed = (EventDescription) super.clone(); 
            if (_properties != null) {
                try {
                    // If the deep copy fails, the exception is ignored and the copy keeps sharing
                    // the original properties object.
                    ed.setProperties(IDataUtil.deepClone(_properties));
                } catch (Exception ec) { }
            }
            return ed;
		} catch (CloneNotSupportedException ce) {
            // Not reached, since the class implements Cloneable.
            return null;
		}
    }
    
    // Object interface implementation ----------------------------------------
    /**
     * This allows you to view a representation of the EventDescription, 
     * to be used for debugging purposes.
     * @return A printable string representing the contents of the 
     *     EventDescription.
     **/
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("aliasName=");
        sb.append(_aliasName);
        sb.append("eventTypeName=");
        sb.append(getBrokerEventTypeName());
        sb.append(", storageType=");
        sb.append(storageEnum.getString(_storageType, "volatile"));
        sb.append(", clientValidation=");
        sb.append(Boolean.toString(_clientValidation));
        sb.append(", timeToLive=");
        sb.append(Integer.toString(_timeToLive));
        sb.append(", useProtoBuf=");
        sb.append(Boolean.toString(_useProtoBuf));

        sb.append(", protoBufDescriptor=");
        // Appends the byte array's default string form, not its contents.
        sb.append(_protoBufDescriptor);

        sb.append(", eventId=");
        sb.append(_eventId);

        sb.append(", eventTime=");
        sb.append(_eventTime);
 
       return sb.toString();
    }

}
