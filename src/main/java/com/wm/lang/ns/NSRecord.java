package com.wm.lang.ns;

import com.google.protobuf.Descriptors;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.lang.ns.search.DocBody;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <code>NSRecord</code> is a sub-class of <code>NSField</code>
 * that itself can own child fields.
 *
 */
public class NSRecord extends NSField implements UniversalNamedNSNode, Modifiable {

    public static final String TYPE_KEY = "record";
    public static final NSType TYPE = NSType.create(TYPE_KEY);
    
    public static final String NS_EXCEPTION_BUNDLE_BASE_NAME = "com.wm.lang.ns.resources.NSExceptionBundle";

    /**
     * This field is transient, so it is not part of Java serialization, and getValues and
     * getAsData do not save it.
     */
    private transient Object DESEvent = null;
    
    /**
     * Config property that toggles synchronizing access to the field list.
     */
    public static final String  WATT_SERVER_NS_SYNCHRONIZED = "watt.server.ns.synchronized";

    /** Default value of the above config */
    public static final boolean DEFAULT_NS_SYNCHRONIZED = true;

    /** Server config string value for the above config */
    public static final String  DEFAULT_SERVER_CONFIG_NS_SYNCHRONIZED = "false";

    /**
     * This is read once when the class loads, so changing the property later has no effect. When
     * it is true, readers lock the fields list itself, which therefore must not be null.
     */
    static boolean shouldSynchronize = Config.getBooleanProperty(DEFAULT_NS_SYNCHRONIZED, WATT_SERVER_NS_SYNCHRONIZED);
    
    
    TreeMap fieldHash;
    protected ArrayList<NSField> fields;

    boolean closed;
    EventDescription eventDescription;
    boolean expand;
    QName universalName;
    boolean schemaCompliant;
    boolean preserveText;
    boolean namedText;
    boolean leadingText;
    byte modelType;
    EnhancedRecordMap enhMap;
    
    // cache for xml content fields
    public HashMap<String,NSField> localElements;

    // "true" = modifiable record, "false" = non-modifiable
    String modifiable;
    
    // Used for element/attribute name wrapper
    private boolean isElementWrapper;
    private boolean isWrappedElement;
    
    // what kind of record is this?
    public static final byte MODEL_UNORDERED = 0;
    public static final byte MODEL_SEQUENCE = 1;
    public static final byte MODEL_CHOICE = 2;
    public static final byte MODEL_ALL = 3;
    public static final byte MODEL_EMPTY = 4;
    public static final byte MODEL_SIMPLE = 5;
    public static final byte MODEL_TYPEWITHATTRIBUTES = 6;
    public static final byte MODEL_ATTRIBUTES = 7;
    public static final byte MODEL_ANY = 8;
    public static final byte MODEL_ANYATTRIBUTE = 9;
    /**
     * Each name's position equals the matching MODEL_ constant. getModelType, modelTypeName and
     * toString depend on that order.
     */
    public static final String[] modelNames = {
    	"unordered",
        "sequence",
        "choice",
        "all",
        "empty",
        "simple",
        "typeWithAttributes",
        "attributesParent",
        "any",
        "anyAttribute"
       
    };
 
    // mixed content text mode
    public static final String[] textModeNames = {
    	"combine",
    	"preserve",
    	"preserveLeading",
    	"preserveTtrailing"
    };

    // special field names used within record content:
    public static final String  NAME_ATTRIBUTES = "*attributes";
    public static final String  NAME_GROUP = "*group";
    public static final String  NAME_SIMPLE = "*simple";
    public static final String  NAME_ANY = "*any";
    public static final String  NAME_ANYATTRIBUTE = "*anyAttribute";
    public static final String  NAME_SUBS = "*substitution";  
    public static final String  NAME_NAME = "*name";  
    public static final String  NAME_NCNAME = "*ncName"; 
    public static final String  NAME_NAMESPACE = "*namespace"; 
    public static final String  NAME_INSTANCE = "*instance";    
    public static final String  NAME_CONTENT = "*content";
    
    
    NSField currentField;
    
    // field name to position map, built lazily
    HashMap<String, Integer> orderMap = null;

    // keys used when saving and loading the record
    public static final String KEY_NSR_NANO = "nanostamp";
    public static final String KEY_NSR_FIELDS = "rec_fields";
    public static final String KEY_NSR_CLOSED = "rec_closed";
    public static final String KEY_NSR_EVENT_DESCRIPTION = "eventDescription";
    public static final String KEY_NSR_EXPAND = "expand";
    public static final String KEY_NSR_SCHEMA_COMPLIANT = "schemaCompliant";
    public static final String KEY_NSR_PRESERVE_TEXT = "preserveText";
    public static final String KEY_NSR_NAMED_TEXT = "namedText";
    public static final String KEY_NSR_LEADING_TEXT = "leadingText";
    public static final String KEY_NSR_MODEL_TYPE = "modelType";
    public static final String KEY_NSR_ELEMENT_WRAPPER = "elementWrapper";
    public static final String KEY_NSR_WRAPPED_ELEMENT = "wrappedElement";
    public static final String KEY_NSR_SCHEMA_TYPE = "schemaType";
    public static final String KEY_NSR_SCHEMA_REGISTERED = "schemaRegistered";
    public static final String KEY_NSR_ORIGIN_URI = "originURI";
    public static final String KEY_NSR_MODIFIABLE = "modifiable";
    public static final String KEY_NSR_ENABLE_PROTOBUF = "enableProtoBuf";
    public static final String KEY_NSR_PROTOBUF_DESCRIPTOR = "protoBufDescriptor";
    public static final String SEARCH_DELIMITER = "/";
    
    /**
     * Creates a new <code>NSRecord</code> object. Note that this usage
     * is only valid with <code>factory</code> use.
     *
     * @param ns the <code>Namespace</code> that manages the node.
     */
    public NSRecord(Namespace ns) {
        this(ns, null, 0);
    }


    /**
     * Creates a new NSRecord object.
     *
     * @param ns the <code>Namespace</code> that manages the node.
     * @param name the short name of the node.
     * @param dim The dimensional status of the node. 
     */
    public NSRecord(Namespace ns, String name, int dim) {
        // Field type 2 marks this node as a record, which searchField relies on. New records start
        // open and modifiable.
        super(ns, TYPE, name, FIELD_RECORD, dim);
        fields = new ArrayList<NSField>();
        closed = false;
        modifiable = "true";
    }
    NSRecord(Namespace ns,IData values) {
    	super(ns,values);
    }
    NSRecord(Namespace ns,Values values) {
    	super(ns,values);
    }
    NSRecord(Namespace ns, NSType ntype, String fname, int ftype, int dim) {
        super(ns, ntype, fname, ftype, dim);
        fields = new ArrayList<NSField>();
        closed = false;
        modifiable = "true";
    }

	/**
	 * Factory method to construct a <code>NSRecord</code> instance for the 
	 * provided <code>Namespace</code> instance with the provided IData instance.
	 * This method, effectively an alternate constructor, should be used instead 
	 * of the constructors.
	 *
	 * @param ns The namespace for the returned node.
	 * @param values <code>IData</code> instance that will be used as data
	 * for the returned node.
	 * 
	 */
	public static NSRecord createRecord(Namespace ns, IData values) {
        // Null values give null rather than an empty record.
        return values==null ? null : new NSRecord(ns, values);
    }
	/**
	 * Factory method to construct a <code>NSRecord</code> instance for the
	 * provided <code>Namespace</code> instance with the provided <code>Values</code> instance.
	 * This method should be used instead of the constructor.
	 *
	 * @param ns The namespace for the returned node.
	 * @param values <code>Values</code> instance that will be used as data
	 * for the returned node.
	 */
	public static NSRecord createRecord(Namespace ns, Values values) {
        return values==null ? null : new NSRecord(ns, values);
    }
/**
 * Returns the values used to represent this node.
 *
 * @return Values The <code>Values</code> used to represent this node.
 */
public Values getValues() {

    // A null child leaves a null slot, so positions in the array still match positions in the
    // fields list.
    Values[] fieldList = null;
    if (fields != null) {
        fieldList = new Values[fields.size()];
        int idx = 0;
        for( NSField nsField : fields ) {
            if( nsField != null ) {
                fieldList[idx] = nsField.getValues();
            }
            idx++;
        }
    }
    
    // The nanostamp is taken fresh on every call, and only for records with an event description.
    // False flags are stored as null rather than "false".
    Object[][] props = {
        {"nanostamp", (eventDescription != null ? (Long)System.nanoTime() : null)},
	    {"rec_fields", fieldList},
	    {"rec_closed", (closed ? "true" : null)},
	    {"schemaType", ((schemaTypeName != null) ? schemaTypeName.getValues() : null)},
	    {"eventDescription", ((eventDescription != null) ? eventDescription.getValues() : null)},
	    {"svc_universal_name", ((universalName != null) ? universalName.getValues() : null)},
	    {"schemaRegistered", (schemaRegistered ? "true" : null)},
	    {"schemaCompliant", (schemaCompliant ? "true" : null)},
	    {"elementWrapper", (isElementWrapper ? "true" : null)},
	    {"wrappedElement", (isWrappedElement ? "true" : null)},
	    {"preserveText", (preserveText ? "true" : null)},
	    {"originURI", originURI },
	    {"modifiable", modifiable}
	};
    
    if (enhanced) {
        // Model properties are added only for enhanced records. preserveText then appears a second
        // time, as "true" or "false", after the earlier entry.
        Object[][] modelProps = {
                {"modelType", String.valueOf(modelType)},
                {"preserveText", String.valueOf(preserveText)},
                {"namedText", String.valueOf(namedText)},
                {"leadingText", String.valueOf(leadingText)}
        };
        Object[][] merged = new Object[props.length + modelProps.length][2];
        System.arraycopy(props,        0, merged,  0,            props.length);
        System.arraycopy(modelProps,   0, merged,  props.length, modelProps.length);
        props = merged;
    }
    
    return super.getValues().copyFrom(new Values(props));
    

}

/**
 * Sets the values of this object from the given values.
 * This method should be used when NOT using the <code>NSRecord</code>
 * constructor for an object.
 *
 * @param val The values representing this object that will be used to establish the object's properties.
 */
public void setValues(Values val) {
    super.setValues(val);
    Values temp = val.getValues("svc_universal_name");
    if (temp != null)
    	universalName = QName.create(temp);
    else
    	universalName = null;
    closed = val.getBoolean("rec_closed");
    schemaRegistered = val.getBoolean("schemaRegistered");
    Object fieldsValue = val.get("rec_fields");
    Values schemaType = val.getValues("schemaType");
    Values eventDescriptionValues = val.getValues("eventDescription");
    schemaCompliant = val.getBoolean("schemaCompliant");    
    isElementWrapper =val.getBoolean("elementWrapper");
    isWrappedElement =val.getBoolean("wrappedElement");
    
    preserveText = val.getBoolean("preserveText");
    namedText = val.getBoolean("namedText");
    leadingText = val.getBoolean("leadingText");
    // Every flag is set whether or not its key is present. Absent booleans read as false, and an
    // absent modelType reads as unordered.
    modelType = (byte) val.getInt("modelType", MODEL_UNORDERED);
    originURI = val.getString("originURI");
    // modifiable can end up null here; isModifiable treats null as modifiable.
    modifiable = val.getNonEmptyString("modifiable");

    // A missing list gives an empty field list. A Vector, ArrayList or IData[] is converted; any
    // other value aborts the load with a RuntimeException.
    if (fieldsValue == null || fieldsValue instanceof Vector) {
    	fields = createFields((Vector) fieldsValue);
    } else if (fieldsValue instanceof ArrayList) {
    	fields = createFields((ArrayList) fieldsValue );
    } else if (fieldsValue instanceof IData[]) {
        fields = createFields((IData[]) fieldsValue);
    } else {
        LocalizedExceptionInfo lei = new LocalizedExceptionInfo(NS_EXCEPTION_BUNDLE_BASE_NAME, NSExceptionBundle.UNKNOWN_FIELD_TYPE, null);
        throw new RuntimeException(lei.formatMsgOnly());
    }

    if (schemaType != null)	{
    	schemaTypeName = QName.create(schemaType);
    }

    if (eventDescriptionValues != null)
    	eventDescription = EventDescription.create(eventDescriptionValues);
    
    // Protobuf settings are applied only once the event description exists; records without one
    // ignore them. Absent keys leave the description's own settings unchanged.
    if (eventDescription != null) {
        if (val.containsKey("protoBufDescriptor")) {
            Object pbd = val.get("protoBufDescriptor");
            if (pbd != null && pbd instanceof byte[]) {
                eventDescription.setProtoBufDescriptorBytes((byte[]) pbd);
            }
        }
        if (val.containsKey("enableProtoBuf"))
            eventDescription.setUseProtoBuf(val.getBoolean("enableProtoBuf"));
    }
    // Reset the field hash if anything changed:
    fieldHash = null;
}

/**
 * Returns an <code>IData</code> object that represents this node.
 * This method is normally used when saving the node.
 *
 * @return IData data used to create the node.
 */
public IData getAsData() {
    IData val = super.getAsData();
    IDataCursor ic = val.getCursor();

    IData[] fieldList = null;
    if (fields != null) {
        fieldList = new IData[fields.size()];
        int idx = 0;
        for (NSField nsField : fields) {
            if (nsField != null) {
                fieldList[idx] = nsField.getAsData();
            }
            idx++;
        }
    }
    // The nanostamp and the event description are written only for records that have an event
    // description.
    if (eventDescription != null)
        ic.insertAfter("nanostamp", (Long)System.nanoTime());
    // A null child leaves a null slot, keeping positions aligned with the fields list.
    ic.insertAfter("rec_fields", fieldList);
    ic.insertAfter("rec_closed", (closed ? "true" : null));
    ic.insertAfter("schemaRegistered", (schemaRegistered ? "true" : null));      
    if (schemaTypeName != null) {
    	ic.insertAfter("schemaType", schemaTypeName.getValues());
    }
    if (eventDescription != null)
        ic.insertAfter("eventDescription", eventDescription.getValues());
    if (originURI != null)
    	ic.insertAfter("originURI", originURI);
    if (modifiable != null)
    	ic.insertAfter("modifiable", modifiable);
    ic.insertAfter("schemaCompliant", (schemaCompliant ? "true" : null));
    ic.insertAfter("elementWrapper", (isElementWrapper ? "true" : null));
	ic.insertAfter("wrappedElement", (isWrappedElement ? "true" : null));
    // Model keys are saved only for enhanced records, so a plain record loads back as unordered
    // unless the key comes from elsewhere.
    if (enhanced) {
        ic.insertAfter("modelType", String.valueOf(modelType));
        ic.insertAfter("preserveText", (preserveText ? "true" : null));
        ic.insertAfter("namedText", (namedText ? "true" : null));
        ic.insertAfter("leadingText", (leadingText ? "true" : null));
    }
    
    if (universalName != null)
    	ic.insertAfter("svc_universal_name", universalName.getAsData());
    
    ic.destroy();
    return val;
}

/**
 * Sets the <code>IData</code>, which should represent a NSRecord this object.
 * This method should be used when NOT using the <code>NSRecord</code>
 * constructor for an object.
 *
 * @param val  an <code>IData</code> object used to convert the node.
 */
   public void setFromData(IData val) {
	   super.setFromData(val);

	   IDataCursor ic = val.getCursor();
	   // Unlike setValues, each flag here changes only when its key is present, so absent keys
	   // keep the current values.
	   if (ic.first("rec_closed"))
		   closed = IDataUtil.getBoolean(ic);
       Object fieldsValue = IDataUtil.get(ic, "rec_fields");
       IData schemaType = (IData) IDataUtil.get(ic, "schemaType");
       IData eventDescriptionData = (IData) IDataUtil.get(ic, "eventDescription");
	   if (fieldsValue == null || fieldsValue instanceof Vector) {
	   	   fields = createFields((Vector) fieldsValue);
	   } else if (fieldsValue instanceof ArrayList) {
		   fields = createFields((ArrayList) fieldsValue);
	   } else if (fieldsValue instanceof IData[]) {
		   fields = createFields((IData[]) fieldsValue);
	   } else if (fieldsValue instanceof Object[]) {
		   fields = createFields((Object[]) fieldsValue);
	   } else {
		   LocalizedExceptionInfo info = new LocalizedExceptionInfo(NSExceptionBundle.class, NSExceptionBundle.UNKNOWN_FIELD_TYPE,null);
		   throw new RuntimeException(info.formatMsgOnly());
	   }

       if (schemaType != null) {
       	schemaTypeName = QName.create(schemaType);
       }
	   
       if (eventDescriptionData != null) {
    	  eventDescription = EventDescription.create(eventDescriptionData);
       }

       if (ic.first("schemaRegistered")) {
    	   schemaRegistered = IDataUtil.getBoolean(ic);
       }

	   if (ic.first("schemaCompliant")) {
		   schemaCompliant = IDataUtil.getBoolean(ic);
	   }
	   if (ic.first("elementWrapper")) {
		   isElementWrapper = IDataUtil.getBoolean(ic);
	   }
	   if (ic.first("wrappedElement")) {
		   isWrappedElement = IDataUtil.getBoolean(ic);
	   }
	   if (ic.first("preserveText")) {
          preserveText = IDataUtil.getBoolean(ic);
       }
	   if (ic.first("namedText")) {
          namedText = IDataUtil.getBoolean(ic);
       }
	   if (ic.first("leadingText")) {
          leadingText = IDataUtil.getBoolean(ic);
       }
	   if (ic.first("originURI")) {
          originURI = IDataUtil.getString(ic);
       }
	   // A missing modifiable key resets the record to modifiable.
	   if (ic.first("modifiable")) {
          modifiable = IDataUtil.getNonEmptyString(ic, "modifiable");
          
          
       } else
    	   modifiable = "true";
	   if (ic.first("modelType")) {
          modelType = (byte) IDataUtil.getInt(ic, MODEL_UNORDERED);
       }
       IData temp = (IData) IDataUtil.get(ic, "svc_universal_name");
       if (temp != null)
    	   universalName = QName.create(temp);
       else
    	   universalName = null;
       if (eventDescription != null) {
           if (ic.first("protoBufDescriptor")) {
               Object pbd = IDataUtil.get(ic, "protoBufDescriptor");
               if (pbd instanceof byte[])
                   eventDescription.setProtoBufDescriptorBytes((byte[]) pbd);
           }
           if (ic.first("enableProtoBuf"))
               eventDescription.setUseProtoBuf(IDataUtil.getBoolean(ic));
       }
       ic.destroy();
       // Reset the hash if anything changed:
       fieldHash = null;
   }
   public boolean isDisableProtoBuf() {
       // Without an event description, protobuf counts as disabled.
       return !isUseProtoBuf();
   }
   public boolean isUseProtoBuf() {
       if (eventDescription == null)
           return false;
       return eventDescription.isUseProtoBuf();
   }
   public void setDisableProtoBuf(boolean disable) {
       setUseProtoBuf(!disable);
   }
   public void setUseProtoBuf(boolean use) {
       // Without an event description, the setting is dropped.
       if (eventDescription != null)
           eventDescription.setUseProtoBuf(use);
   }

   public void setProtoBufDescriptorBytes(byte[] pbd) {
       if (eventDescription != null) {
           eventDescription.setProtoBufDescriptorBytes(pbd);
       }
   }

   public byte[] getProtoBufDescriptorBytes() {
       if (eventDescription != null) {
           return eventDescription.getProtoBufDescriptorBytes();
       }
       return null;
   }
   public Descriptors.Descriptor getProtoBufDescriptor() {
       String pbname = (getNSName()!=null) ? getNSName().toString() : "";
       // Only valid for records with an event description. An unnamed record passes an empty name.
       return eventDescription.getProtoBufDescriptor(pbname);
   }
   public boolean isProtobuf() {
       if (eventDescription == null) {
           return false;
       }
       // Both descriptor bytes and the use flag are needed.
       return eventDescription.getProtoBufDescriptorBytes() != null && isUseProtoBuf();
   }

   /**
     * Creates a list of NSFields from the provided array of <code>IData</code>
     * objects.
     *
     * @param values  Array of <code>IData</code> objects that convert to NSFields.
     * @return The converted fields.
     */
    private ArrayList<NSField> createFields(IData[] values) {
        if (values == null) {
            return new ArrayList<NSField>();
        }
        // Entries that NSField.create turns into null are dropped, so the result can be shorter
        // than the input. Each kept field gets this record as its parent.
        ArrayList<NSField> result = new ArrayList<NSField>(values.length);
        for( IData idata : values ) {
        	NSField field = NSField.create(this.ns,idata);
            if (field != null) {
            	field.setParent(this);
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Creates a list of NSFields from the <code>IData</code> elements of the provided array.
     *
     * @param array  Array whose <code>IData</code> elements convert to NSFields.
     * @return The converted fields.
     */
    private ArrayList<NSField> createFields(Object[] array) {
        if (array == null) {
            return new ArrayList<NSField>();
        }
        ArrayList<NSField> result = new ArrayList<NSField>(array.length);
        // Entries that are not IData are skipped.
        for (Object item : array) {
        	NSField field = null;
        	if (item instanceof IData)
                field = NSField.create(this.ns,(IData)item);

            if (field != null) {
            	field.setParent(this);
                result.add(field);
            }
        }
        return result;
    }
    
    /**
     * Creates a list of NSFields from the provided vector of IData
     * objects.
     *
     * @param values  Vector of IData objects that convert to NSFields.
     * @return The converted list.  The returned list may not be as large
     * as the original vector.  This is because a field may resolve to null
     * and thus not be needed to be added to the new list.
     */
    private ArrayList<NSField> createFields(Vector values) {
        if (values == null) {
            return new ArrayList<NSField>();
        }
        int vSize = values.size();
        ArrayList<NSField> result = new ArrayList<NSField>(vSize);

        for (int i=0; i<vSize; i++) {
        	Object item = values.get(i);
        	NSField field = null;
        	if (item instanceof IData)
                field = NSField.create(this.ns, (IData)item);

            if (field != null) {
            	field.setParent(this);
                result.add(field);
            }
        }
        return result;
    }
    
    /**
     * Creates a list of NSFields from the provided list of IData
     * objects.
     *
     * @param values  List of IData objects that convert to NSFields.
     * @return The converted list.  The returned list may not be as large
     * as the original list.  This is because a field may resolve to null
     * and thus not be needed to be added to the new list.
     */
    private ArrayList<NSField> createFields(ArrayList values) {
        if (values == null) {
            return new ArrayList<NSField>();
        }
        int vSize = values.size();
        ArrayList<NSField> result = new ArrayList<NSField>(vSize);

        for (int i=0; i<vSize; i++) {
        	Object item = values.get(i);
        	NSField field = null;
        	if (item instanceof IData)
                field = NSField.create(this.ns, (IData)item);

            if (field != null) {
            	field.setParent(this);
                result.add(field);
            }
        }
        return result; 
    }

    private synchronized void createFieldHash() {
    	if (fields == null) {
    		fieldHash = new TreeMap();
    		return;
    	}
        int fSize = fields.size();
        // build the map locally and publish it only when complete:
        TreeMap myFieldHash = new TreeMap();
        // Walking from the last field to the first lets earlier fields overwrite later ones, so
        // for a repeated name the map keeps the first occurrence. That is the same field the
        // linear scan in getFieldByNameUnsynchronized returns. For [a:String, b, a:Record] the
        // entry for "a" is the String field.
        for (int i=fSize-1; i >= 0; i--) {
           NSField fld = fields.get(i);
           myFieldHash.put(fld.getName(), fld);
        }
        // The map is filled in a local variable and assigned only when complete. A concurrent
        // reader therefore sees either null, and builds its own, or a full map, never a partly
        // filled one.
        fieldHash = myFieldHash;

    }


    /**
     * Returns the <code>String</code> array of options.
     * 
     * @return String[] null always
     */
    public String[] getStringOptions() {
        return null;
    }

    /** 
     * Returns the <code>IData</code> array of options.
     * 
     * @return IData[] array of any options.
     */
    public IData[] getValueOptions() {
        // Options stored as anything other than an IData[] read as null.
        return (options instanceof IData[]) ? (IData[])options : null;
    } 

public NSField[] getFieldNodes() {
	if (shouldSynchronize) {
		synchronized ( fields ) {
			return getFields();
		}
	}
	return getFields();
}
/**
 * Returns an array of child fields of this node or null if this node
 * does not have any child fields.
 *
 * @return  NSField[]  array of NSField objects.
 */
public NSField[] getFields() {
    // An element wrapper holds the wrapped record as its first field and reports that record's
    // fields, so field 0 must be an NSRecord. getActualFields does not delegate and returns the
    // wrapper's own list.
    if (isElementWrapper) {
        NSRecord r = (NSRecord)fields.get(0);
        return r.getFields();
    }
	return (fields == null) ? null : fields.toArray(new NSField[fields.size()]);
}

/**
 * Returns an array of all child fields of this node including the hidden ones.
 *
 * @return  NSField[]  array of NSField objects.
 */
public NSField[] getActualFields() {
    return (fields == null) ? null : fields.toArray(new NSField[fields.size()]);
}

public int getFieldCount() {
	if (shouldSynchronize) {
		synchronized ( fields ) {
			return getFieldCountUnsychronized();
		}
	}
	return getFieldCountUnsychronized();
}
	
	private int getFieldCountUnsychronized(){
        // A wrapper reports the wrapped record's count; getActualFieldCount counts the wrapper's
        // own list.
        if (isElementWrapper) {
            NSRecord r = (NSRecord)fields.get(0);
            return r.getFieldCount();
        }
		return (fields == null) ? 0 : fields.size();
	}

/**
 * Returns the number of all child fields, including hidden ones.
 */
public int getActualFieldCount() {
    if (shouldSynchronize) {
        synchronized ( fields ) {
            return getActualFieldCountUnsychronized();
        }
    }
    return getActualFieldCountUnsychronized();
}

    private int getActualFieldCountUnsychronized(){
        return (fields == null) ? 0 : fields.size();
    }
    
	/**
	 * Locates a field that is a direct child of this node by name.
	 * 
	 * @param name The name of the field that will be located.
	 * @return NSField The located field or <code>null</code> if not found.
	 */
	public NSField getFieldByName(String name) {
		if (isElementWrapper) {
			// delegate to target record
			NSRecord r = (NSRecord)fields.get(0);
			return r.getFieldByName(name);
		}
		else {
			// With synchronization on, the lookup scans the list under its lock; with it off, it
			// uses the cached name map. Both return the first field with the name.
			if (shouldSynchronize) {
				synchronized ( fields ) {
					return getFieldByNameUnsynchronized(name);
				}
			}
			return getFieldByNameHash(name);
		}
	}
	
    /**
     * Returns the predefined event id and event time annotations.
     * 
     * @return predefined annotations
     */
    public Annotation[] getAnnotations() {
        return new Annotation[]{ new Annotation(this,"EventId"),
                                 new Annotation(this,"EventTime") };
    }

	/**
	 * Returns the cached DES event object.
	 */
    public Object getCachedDESEvent() {
        return DESEvent;
    }
    
    public void setCachedDESEvent(Object event) {
        DESEvent = event;
    }
    
	/**
	 * Linear lookup by name; call while holding the lock on <code>fields</code>.
	 */
	private NSField getFieldByNameUnsynchronized(String name) {
		if (fields == null)
			return null;

		int iSize = fields.size(); 
		for (int i = 0; i < iSize; i++) {
			NSField nsf = fields.get(i);
			String nm = nsf.getName();
			if (nm != null && nm.equals(name))
				return nsf;
		}
		return null;
	}
	/**
	 * Lookup by name through the lazily built field hash.
	 */
	private NSField getFieldByNameHash(String name) {
		if (fieldHash == null) {
			createFieldHash();
		}
		return (NSField)fieldHash.get(name);
	}


/**
 * Locates all fields that are a direct child of this node and have the given name.
 * 
 * @param name The name of the fields that will be located.
 * @return NSField[] The located fields or <code>null</code> if not found.
 */
public NSField[] getFieldsByName(String name) {
	ArrayList v;
	if (shouldSynchronize) {
		synchronized ( fields ) {
			v = getFieldsByNameUnsynchronized(name);
		}
	} else {
		v = getFieldsByNameUnsynchronized(name);
	}
    // Returns null, not an empty array, when nothing matches.
    return (v == null || v.isEmpty()) ? null : (NSField[])v.toArray(new NSField[v.size()]);
}

    /**
     * Collects the direct child fields with the given name;
     * call while holding the lock on <code>fields</code>.
     */
    private ArrayList getFieldsByNameUnsynchronized(String name) {
        if (fields == null || fields.isEmpty())
            return null;
        
        if (isElementWrapper) {
            NSRecord r = (NSRecord)fields.get(0);
            return r.getFieldsByNameUnsynchronized(name);
            
        }
        ArrayList v = new ArrayList(fields.size());
        int iSize = fields.size(); 
        for (int i = 0; i < iSize; i++) {
            NSField nsf = fields.get(i);
            String nm = nsf.getName();
            if (nm != null && nm.equals(name))
                v.add(nsf);
        }
        return v;
    }

/**
 * Returns an value indicating the record is explicitly sealed so callers
 * cannot add additional fields.
 *
 * @return true, the record field set has been closed, false the record field set has not been closed.
 */
public boolean isClosed() { return closed; }

/**
 * Returns whether the record is marked as schema compliant.
 */
public boolean isSchemaCompliant() { return schemaCompliant; }

/**
 * Returns a value indicating whether the record contains mixed (or preserved) content.
 * Mixed content is generally used when the content of the record includes both text 
 * and fields.
 *
 * @return true if this record contains mixed content, false otherwise.
 */
public boolean isPreserveText() { return preserveText;}

/**
 * Returns a value indicating whether the record contains mixed content;
 * for an element wrapper the wrapped record is checked.
 * 
 * @return true if this record contains mixed content, false otherwise.
 */
public boolean isMixedText() {
    if (isElementWrapper) {
        NSRecord r = (NSRecord)fields.get(0);
        return r.isPreserveText();
    }
    return isPreserveText();        
}


public boolean isAbstract() {
    if (isElementWrapper) {
        NSRecord r = (NSRecord)fields.get(0);
        return r.isNamedText();        
    }
    return isNamedText();
}

/**
 * Returns the value of the namedText flag.
 *
 * @return true if the namedText flag is set, false otherwise.
 */
public boolean isNamedText() { return namedText;}

/**
 * Returns a value indicating whether the mixed content begins with a text field.
 *
 * @return true if this record contains mixed content begins with a text field, false otherwise.
 */
public boolean isLeadingText() { return leadingText;}

public byte modelType() {
    if (isElementWrapper) {
        NSRecord r = (NSRecord)fields.get(0);
        // A reference answers through its own modelType(). For a plain wrapped record, the stored
        // byte is read directly.
        if (r instanceof NSRecordRef)
            return r.modelType();
        return r.modelType;   
    }
    return modelType;
}
public byte role() {
    if (isElementWrapper) {
        NSRecord r = (NSRecord)fields.get(0);
        return r.role();
    }   
    return super.role();
}
public String modelTypeName () {
    // Model types outside 0 to 9 throw ArrayIndexOutOfBoundsException here.
    return modelNames[modelType()];
}
public static int getModelType(String name) {
    // This returns the position in modelNames; for example, "choice" gives 2. An unknown name or
    // null gives -1.
    int mod =  -1;
    for (String s : modelNames) {
        mod++;
        if (s.equals(name)) {
            return mod;
        }
    }
    return -1;
}
public boolean isCanonicalModelType () {
    String modelTypeName = modelTypeName();
    // every model type other than unordered is canonical
    return  (modelTypeName != null) && 
            !(modelTypeName.equals(modelNames[MODEL_UNORDERED]));
}

/**
 * Returns the field that was recorded as currently selected.
 *
 * @return the current field.
 */
public NSField getSelectedField() {
    return currentField;
}

/**
 * Returns the enhanced record map, creating it on first use.
 */
public synchronized EnhancedRecordMap getEnhancedRecordMap() {
    if (enhMap == null) {
        enhMap = new EnhancedRecordMap(this);
    }
    return enhMap;
}
/**
 * Returns a map from field name to field position; built lazily for XML records only.
 * @return the field order map, or null for non-XML records.
 */
 public synchronized HashMap<String, Integer> getFieldOrderMap() {
     // The map is built once and then returned as it is.
     if (orderMap != null) 
         return orderMap;
     
     if (!isXml())
         return null;
     
     
         orderMap = new HashMap<String, Integer>();
         int index =0;
         // Positions follow getFields, so a wrapper maps the wrapped record's fields. A repeated
         // name keeps its last position.
         for (NSField f : getFields()) {
             orderMap.put(f.getName(), index++);
         }         
     
     return orderMap;
 }
	/**
	 * Sets the options for this node.
	 *
	 * @param val  Array of <code>IData</code> objects that will be added to this node's options list.
	 */
	public void setValueOptions(IData[] val) {
		this.options = val;
	}

	/**
	 * Adds a new field to this record.
	 * @param name name of field
	 * @param type type of field
	 * @return Field
	 */
	public NSField addField(String name, int type, int dim) {
		return addField(name,type,dim,null);
	}

	/**
	 * Adds a new field to this record.
	 * @param name name of field
	 * @param type type of field
	 * @return Field
	 */
	public NSField addField(String name, int type, int dim, String nsname) {
		NSField field = createField(name,type,dim,nsname);
		return addField(field);
	}

	/**
	 * Creates a new field but does not add it to the record.
     * @param name name of field
     * @param type type of field
     * @return Field
	 */
	public NSField createField(String name, int type, int dim, String nsname) {
		return NSRecordUtil.createField(name,type,dim,getNamespace(),nsname);
	}
	
	/**
	 * Adds a field to this record.
	 * 
	 * @param field The field to be added to this Record.
	 * @return NSField The added field or null if the field was unable to be added.
	 */
    public NSField addField(NSField field) {
        synchronized ( fields ) {
    		if (field == null) { return null; }
    		if (enhanced) { field.setEnhanced(true); }
    		field.setParent(this);
    		if (fields == null)
    			fields = new ArrayList<NSField>();
    		
        	fields.add(field);
        	// Every change to the list drops the name map, so the next hashed lookup rebuilds it
        	// from the current fields.
        	fieldHash = null;
    	
    		return field;
    	}
    }

	/**
	 * Adds a field to this record at a given index.
	 * 
	 * @param field The field to be added to this Record.
	 * @param index The index of newly added field
	 * @return NSField The added field or null if the field was unable to be added.
	 */
	public NSField insertFieldAt(NSField field, int index) {
        synchronized ( fields ) {
    		if (field == null) { return null; }
    		field.setParent(this);
    		if (fields == null)
    			fields = new ArrayList<NSField>();
    		
    		fields.add(index, field);
    		fieldHash = null;
    	
    		return field;
    	}
    }

	

	/**
	 * Removes a field from this record.
	 * 
	 * @param field The field to be removed from this Record.
	 */
	public void removeField(NSField field) {
		if (fields != null) {
     	   synchronized ( fields ) {
    		fields.remove(field);
    		fieldHash = null;
    	   }
        }
	}

    public void removeAllFields() {
        if (fields != null) {
           synchronized ( fields ) {
            fields.clear();
            fieldHash = null;
           }
        }
    }

	public void orderField (NSField field, int index) {
		if (fields != null) {
     	   synchronized ( fields ) {
    		   try {
					int idx = fields.indexOf(field);
					if (idx >= 0) {
						// orderField takes an offset relative to the current position. Example: in
						// [A,B,C,D], moving A by +2 inserts at 2, giving [A,B,A,C,D], then removes
						// index 0, leaving [B,A,C,D]. Moving D by -2 inserts at 1, then removes
						// the old copy now at 4, leaving [A,D,B,C]. An offset of 0 changes
						// nothing.
						int newIdx = idx + index;
						if (newIdx > idx) {
							// The insert comes before the removal. A target outside the list
							// therefore throws before anything changes, and the catch below
							// returns with the list untouched.
							fields.add(newIdx,field);
							fields.remove(idx);
						} else if (newIdx < idx) {
							fields.add(newIdx,field);
							// The copy was inserted ahead of the original, which pushed the
							// original to idx + 1.
							fields.remove(idx + 1);
						}
					}
    		   } catch (Exception e) {
    		   		return;
    		   }
				
    		}
        }
	}
    
	/**
	 * Set the closed property for the record. Once closed, the record
	 * field set cannot be operated on by callers.
	 * 
	 * @param isClosed If true, the record is explicitly sealed so callers cannot add or remove fields.
	 */
	public void setClosed(boolean isClosed) {
		this.closed = isClosed;
	}
/**
 * Marks the record as schema compliant.
 */

public void setSchemaCompliant(boolean value) { schemaCompliant = value;}

	/**
	 * Set the preserveText property for the record. If true, then the record
	 * is treated as mixed content. Mixed content is generally used when the content
	 * of the record includes both text and fields.
	 * 
	 * @param value If true, the record is mixed content.  Defaults to false.
	 */
	public void setPreserveText(boolean value) { preserveText = value;}

	/** 
	 * Set the mixedText property for the record. If true, then the record
	 * is treated as mixed content.
     * 
	 * @param value If true, the record is mixed content.  Defaults to false.
	 */
	public void setMixedText(boolean value) {preserveText = value;}
	
    /** 
     * Set the isAbstract property for the record; stored in the namedText flag.
     * 
     * @param value If true, the record is abstract.
     */
    public void setAbstract(boolean value) {namedText = value;}
 
	/**
	 * Set the namedText property for the record.
     * 
	 * @param value the namedText flag.  Defaults to false.
	 */
	public void setNamedText(boolean value) {namedText = value;}

	/**
	 * Set the leadingText property for the record. If true, and preserveText is set true, then
	 * the mixed content begins with a text field.
	 * 
	 * @param value If true, and preserveText is true,  the mixed content begins with 
	 * a text field.  Defaults to false.
	 */
	public void setLeadingText(boolean value) {leadingText = value;}

	/**
	 * Set the model type for the record. 
	 * 
     * 
	 * @param type  the model type.  Defaults to unordered.
	 */
	public void setModelType(int type) {

	    if (!isXml() && (modelType != type)) {
	    	if ((fields != null) && (fields.isEmpty() == false)) {
	    		// changing the model type of a non-XML record drops its fields
		    	fields = new ArrayList<NSField>();
	    	}
	    }
		modelType = (byte)type;
		// Any model other than unordered makes the record enhanced. That adds the model properties
		// to getValues and getAsData, and marks fields added later with addField as enhanced.
		enhanced = modelType != MODEL_UNORDERED;
	}
    /**
     * Sets the XML namespace. An element record (role 1) takes its element name as universal
     * name and a type record (role 3) its type name as schema type name, under which
     * SchemaDoctypeRegistry lists them when they are registered.
     */
    public void setXmlNamespaceFromString(String xmlns) {
        super.setXmlNamespaceFromString(xmlns);
        if (role == 1) {
            setUniversalName(getQName());
        } else if (role == 3) {
            setSchemaTypeName(getQName());
        }
    }
    public void setWrapper(boolean value) {
        isElementWrapper = value;
    }
    public void setWrapped(boolean value) {
        isWrappedElement = value;
    }

	/**
	 * Records the field currently selected.
	 */
	public void setSelectedField(NSField field) {
	    currentField = field;
	}



public static NSField createFromSample(Object value) {
    return NSRecordUtil.createFromSample(null, value, null);
}

public static NSField createFromSample(Object o, String name) {
    return NSRecordUtil.createFromSample(null, o, name);
}

public static NSField createFromSample(Namespace ns, Object o, String name) {
    return NSRecordUtil.createFromSample(ns, o, name);
}
	/**
	 * Moves a field to a specific place in the list of fields.
	 * 
	 * @param field The field that will have its placement changed.
	 * @param index The 0 based index position where the given field should be placed.
	 */
	    public void reorderField (NSField field, int index) {
	        if (fields != null) {
	           synchronized ( fields ) {
	               try {
	                    int idx = fields.indexOf(field);
	                    // reorderField takes an absolute index into the final list. In [A,B,C,D],
	                    // moving A to 2 removes A, giving [B,C,D], then inserts it at 2, giving
	                    // [B,C,A,D]. An index equal to the current position, or at or past the
	                    // size, leaves the list unchanged.
	                    if (idx > -1 && idx != index && index < fields.size()) {
	                            fields.remove(idx);
	                            fields.add(index, field);
	                    }
	               } catch (Exception e) {
	                        // ignored
	               }
	                
	            }
	        }
	    }

	public NSField findFromPath (String path) {
	    return NSRecordWmPathProcessor.get(this, path);
	}

	/**
	 * Merges the fields of a record into another record.
	 * 
	 * @param record The record that will be processed for merging. The 
	 * fields from this record will be merged into the record this 
	 * method is called on.
	 */
	public void mergeRecord(NSRecord record) {
	    NSRecordUtil.mergeRecord(record,this);
	}

	/**
	 * Merges the specified path into this NSRecord.
     *
	 * @param fieldPath the path specifying the field to merge.
	 * @param ns the namespace
	 */
	public void mergePath(String fieldPath, Namespace ns) {
		mergePath(this, fieldPath, ns);
	}
	
	/**
	 * Acquires a field by name, type, and dimension.
	 * 
	 * @param name The name of the field that will be located.
	 * @param type The type of the field that will be located (see <code>getType</code>
	 * for valid type integers).
	 * @param dim The dimension of the field that will be located.
	 * @return NSField The located field or <code>null</code> if not found.
	 */
	public NSField getField(String name, int type, int dim) {
	    if (shouldSynchronize) {
	        synchronized ( fields ) {
	            return getFieldUnsychronized(name, type, dim);
	        }
	    }
	    return getFieldHash(name, type, dim);
		
	}
	
    /**
     * Linear lookup by name, type and dimension;
     * call while holding the lock on <code>fields</code>.
     */
    private NSField getFieldUnsychronized(String name, int type, int dim) {
        if (fields == null)
            return null;

        int iSize = fields.size(); 
        for (int i = 0; i < iSize; i++) {
            NSField field = fields.get(i);
            String nm = field.getName();
            if (nm != null && nm.equals(name) && (type == field.getType()) && (dim == field.getDimensions())) {
                return field;
            }
        }

        return null;
    }
    
    /**
     * Lookup through the field hash, falling back to a linear search
     * when the hashed field has a different type or dimension.
     */
    private NSField getFieldHash(String name, int type, int dim) {
        if (fields == null)
            return null;
        NSField field = getFieldByNameHash(name);
        if (field == null) {
        	return null;
        }
        // The hash holds only the first field of each name. When that field differs in type or
        // dimension, a later field with the same name may still match, which is why the linear
        // scan below is needed.
        if ((type == field.getType()) && (dim == field.getDimensions())) {
        	return field;
        }
        return getFieldUnsychronized(name, type, dim);
	}
	

	/**
	 * Returns the specified index of the field that is a direct
	 * child of this node or null if such a field is not available.
	 *
	 * @param index  The index of field requested
	 * @return NSField field at specified index
	 */
    public NSField getField(int index) {
        if (isElementWrapper) {
            NSRecord r = (NSRecord)fields.get(0);
            return r.getField(index);
        }
        NSField field = null;
        // An index outside the list gives null instead of throwing.
        if (fields != null && index >= 0 && index < fields.size())
            field = fields.get(index);
        return field;
    }
   public NSField getActualField(int index) {
       NSField field = null;
        if (fields != null && index >= 0 && index < fields.size())
            field = fields.get(index);
        return field;
    }
    /**
     * Removes the field at the specified index from this record.
     * Indexes outside the field list are ignored.
     * 
     * @param index Index of the field to remove.
     */
    public void removeField(int index) {
        if (fields != null) {
           synchronized ( fields ) {
                if (index >= 0 && index < fields.size()) {
                    fields.remove(index);
                    fieldHash = null;
                }
               
            }
        }
    }

    
	/**
	 * Merges a single field into the given record.
	 * 
	 * @param record the record to merge into
	 * @param field Field to be merged into the record
	 */
	public static void mergeField(NSRecord record, NSField field) {
	    mergeField(record, field, record);
	}
	private static void mergeField(NSRecord record, NSField field, NSRecord possibleRecursiveRecord) {
	    NSRecordUtil.mergeField(field,record,possibleRecursiveRecord);
	}  
	
	/**
     * Deletes the given field (or record) based on the specified path.
     * 
     * @param path                      The path specifying the field to delete.
     */

    public static void deletePath (NSRecord record, String path) {
        NSRecordWmPathProcessor.delete(record, path);
    }

    public static void mergePath (NSRecord record, String path, Namespace ns) {
        NSRecordWmPathProcessor.create(record, path);
    }

    /**
     * Gets the specified (potential) field (or record) based on the specified path.
     * 
     * @param path                      The path specifying the field to retrieve.
     */
    public static NSField findFromPath (NSRecord record, String path) {
        return NSRecordWmPathProcessor.get(record, path);
    }

    public NSField findFromPathName (String path) {
        return NSRecordWmPathProcessor.getByPathName(this, path);
    }


    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append(super.toString());
        sb.append("}[M=")
            .append(NSRecord.modelNames[this.modelType])
            .append(']')
            .append(this.fields);
        return sb.toString();
    }


	/**
	 * Returns a clone of this object.
	 * 
	 * @return Object The clone.
	 */
	public Object clone() {
	    NSRecord clone = (NSRecord) super.clone();
	    if (fields != null)
	    	if ( shouldSynchronize ) {
		    	synchronized ( fields ) {
			    	// Shallow copy: the list is new, but its child fields are the same objects as
			    	// the original's and still name the original as their parent.
			    	clone.fields = (ArrayList) fields.clone();
		    	}
	    	}
	    	else {
	    		clone.fields = (ArrayList) fields.clone();
	    	}
		// The event description is cloned, so protobuf settings changed on the copy do not reach
		// the original.
		if (eventDescription != null) {
		    clone.eventDescription = (EventDescription)eventDescription.clone();
		}
		return clone;
	}

	/**
	 * Returns a deep clone of this object.
	 * 
	 * @return Object The deep clone.
	 */
	public Object deepClone() {
		return deepClone(new HashMap<NSName,NSRecord>(), false);
	}
	
	/**
	 * Returns a deep clone of this object.
	 * 
	 * @return Object The deep clone.
	 */
	public Object deepClone(boolean cloneContentType) {
		return deepClone(new HashMap<NSName,NSRecord>(), cloneContentType);
	}
	
	/**
	 * Returns a deep clone of this object.
	 * 
	 * @param  stack A map of already cloned NSRecords to handle circular references.
	 * @return Object The deep clone.
	 */
    protected NSRecord deepClone(HashMap<NSName,NSRecord> stack, boolean cloneContentType) {
                
        NSName nsname = getNSName();
        
        if (nsname != null && stack.containsKey(nsname) == true)
            return stack.get(nsname);

        // clone() gives the copy its own ArrayList, so removeAllFields below clears only the
        // copy's list. Without that copy, the original record would lose its fields.
        NSRecord clone = (NSRecord)clone();
        // The clone is recorded before its children are cloned. A child that refers back to this
        // record by name then receives this same clone, and the recursion ends. Unnamed records
        // are never recorded and are cloned each time they are met.
        if (nsname != null)
            stack.put(nsname,clone);
        
        int count = getActualFieldCount();
        if (count == 0) {
            return clone;
        }
        
        clone.removeAllFields();
        
        for (int i = 0; i < count; i++) {
            NSField field = getActualField(i);
            if (field instanceof NSRecord) {
                field = ((NSRecord)field).deepClone(stack, cloneContentType);
            }
            else if (cloneContentType) {
            	// Non-record children use the full deepClone only when content types are to be
            	// cloned; otherwise they use fastDeepClone.
            	field = (NSField) field.deepClone();
            }
            else {
            	field = (NSField) field.fastDeepClone();
            }
            // addField makes the clone the parent of each copied child and marks the child
            // enhanced when the clone is enhanced.
            clone.addField(field);
        }
        return clone;
    }

	/**
	 * Returns a deep clone of this object that is intended to be used for developer
	 * operations such as copying in the developer tools. This implementation
	 * of deep clone should not be used for general cloning as it does not handle
	 * recursive references.
	 * 
	 * @return Object The deep clone.
	 */
	public NSRecord deepCloneForDeveloper() {
	    NSRecord clone = (NSRecord) clone();
	    
	    int count = getActualFieldCount();
	    if (count == 0)
	        return clone;
	    
	    clone.removeAllFields();
	    
	    for (int i = 0; i < count; i++) {
	        NSField field = getActualField(i);
	        if (field instanceof NSRecord)
	            field = ((NSRecord)field).deepCloneForDeveloper();
	        else 
	            field = (NSField) field.fastClone();
	        clone.addField(field);
	    }
	    
	    return clone;
	}

	/**
	 * Returns a value indicating whether this NSRecord object is the same
	 * as that of the passed-in NSRecord object.
	 * 
	 * @param   anotherRecord The NSRecord for checking.
	 */
	public boolean isIdenticalTo(NSRecord anotherRecord) {
		if (anotherRecord == null)
			return false;
		// This compares NSName references, not their contents. A record without a name is never
		// identical to anything, not even itself.
		return (getNSName() != null && getNSName() == anotherRecord.getNSName());
	}
	

	/**
	 * Sets the schema type name. 
	 * 
	 * @param schemaTypeName the name of the schema type to be referenced.
	 */
		private QName schemaTypeName;
		public void setSchemaTypeName(QName schemaTypeName) {
			this.schemaTypeName = schemaTypeName;
		}

	/**
	 * Returns the schema type name. 
	 * 
	 * @return schemaTypeName
	 */
		public QName getSchemaTypeName() {
			return schemaTypeName;
		}

	    
	/**
	 * Sets the schema registered status. 
	 * 
	 * @param value the schema registered status
	 */
		private boolean schemaRegistered;
		public void setSchemaRegistered(boolean value) {
			schemaRegistered = value;
		}

	/**
	 * Returns the schema registered status. 
	 * 
	 * @return schemaRegistered
	 */
		public boolean isSchemaRegistered() {
			return schemaRegistered;
		}
	
	/**
	 * Returns true if the record is a wrapper for an element name
	 * @return true if the record is an ElementWrapper
	 */
	public boolean isWrapper(){
	    return isElementWrapper;
	}  

	public boolean isWrapped(){
	    return isWrappedElement;
	}  
    public HashMap<String,NSField> getLocalElements() {
        if (isElementWrapper) {
            NSRecord r = (NSRecord)fields.get(0);
            return r.getLocalElements();
        }
        // The map is cached after the first build.
        if (localElements != null)
            return localElements;
        // Records that are not XML content get null, and nothing is cached for them.
        if (!isXmlContent)
            return null;
        localElements = new HashMap();
        addLocalElements(this);
        return localElements;
    }
    private void addLocalElements(NSRecord r) {
        NSField[] fields = r.getFields();
        // Role 1 fields are keyed by partial name. Role 7 records are flattened into the same map,
        // so a repeated name keeps the last one found.
        for (NSField f : fields) {
            if (f.role() == 1)
                localElements.put(f.getPartialName(),f);
            else if (f.role() == 7)
                addLocalElements((NSRecord)f);
        }
    }
    
    /**
     * Returns the original uri for this record.
     * @return the original uri for this record.
     */
    public String getOriginURI() {
        return originURI;
    }

    /**
     * Saves the original uri for this record.
     * @param originURI the original uri for this record.
     */
    public void setOriginURI(String originURI) {
        this.originURI = originURI;
    }

    /**
     * Returns true if the record's modifiable value is unset or "true". 
     * 
     * @return true if the record is modifiable.
     */
    public boolean isModifiable() {
        // Any string other than "true", such as "false", makes the record non-modifiable.
        return modifiable == null || modifiable.equals("true");
    }

    /**
     * Set the modifiable field on the record.
     * @param modifiable boolean value of the field to be set on the record
     */
    public void setModifiable(boolean modifiable) {
        this.modifiable = Boolean.toString(modifiable);
    }
    
    //
    // The following methods implement the UniversalNamedNSNode interface
    //
    
	/**
	 * Returns the universal name aka uid for this node.
	 */
    public QName getUniversalName() {
    	return universalName;
    }      
    
    
	/**
	 * Sets the universal name aka uid for this node.
	 */
    public void setUniversalName(QName qname) {
		universalName = qname;
    }   
    
	/**
	* Returns whether the universal name for this node is valid.
	* Valid means that the universal name is currently not used 
	* elsewhere.
	* @return boolean true if valid, false otherwise.
	*/
	public boolean validateUniversalName(){
		boolean valid = true;
		QName universalName = getUniversalName();
		if(universalName != null){
			if(UIDRegistry.find(universalName) != null) {
				valid = false;
			}
            else if(universalName.getNamespace() != null){
                // Besides the UID registry, an existing node at the name built from the universal
                // name's namespace and NCName also makes it invalid.
                NSName name = NSName.create(universalName.getNamespace(), universalName.getNCName());
                if(getNamespace().nodeExists(name)){
                    valid = false;
                }
            }
		}		
		return valid;
	}     
   
	@SuppressWarnings("unchecked")
    public SearchResult search(SearchCondition searchCondition) {
		SearchResult result = buildSearchResult();
		String searchString = searchCondition.getSearchString();
		SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();
        switch (searchStringType) {
        case NODE:
            result.addResult(searchNodeName(searchString));
            break;
        case FIELD:
            Collection<String> paths = searchField(searchString);
            for (String path : paths) {
                result.addResult(new Item(new DocBody(), path));
            }
            break;	
        // BOTH lists the node-name result before the field paths.
        case BOTH:
            result.addResult(searchNodeName(searchString));
            Collection<String> pathsBoth = searchField(searchString);
            for (String path : pathsBoth) {
                result.addResult(new Item(new DocBody(), path));
            }
            break;
        default:
            break;
        }
		return result;
	}
	
	public SearchResult searchForPath(SearchCondition searchCondition, Namespace ns) {
	    SearchResult result = buildSearchResult();
        String wmPath = searchCondition.getSearchString();
        String parentRef = null;
        WmPathItem[] pathItems = WmPathInfo.parsePath(wmPath);
        // The first path item names the root document and is used only to filter results by their
        // root record. The remaining items form the path searched within this record.
        if (pathItems[0].getNSName() != null && (!pathItems[0].getNSName().isEmpty())) {
            parentRef = pathItems[0].getNSName();
        }
        StringBuilder newWmPath = new StringBuilder();
        for (int i = 1; i < pathItems.length; i++) {
            newWmPath.append(pathItems[i].toString());
        }
        Collection<String> paths = searchPath(newWmPath.toString(), null, parentRef);
        for (String path : paths) {
            result.addResult(new Item(new DocBody(), path));
        }
        // Returns null rather than an empty result when nothing is found.
        if (result.getItems().isEmpty()) {
            return null;
        }
        return result;
	}


	public Collection<String> searchField(String searchString) {
	    Collection<String> items = new LinkedList<String>();
		if (null == this.fields) {
			return items;
		}
		for( NSField field : this.fields ){
		    if (SearchUtil.matches(searchString, field.getName())) {
		        items.add(field.getPath());
		    }
		    // Type 2 is the field type the constructor passes for records. Such fields are
		    // searched depth first, so their matches follow the record's own path.
		    if (field.getType() == FIELD_RECORD) {
		        items.addAll(((NSRecord)field).searchField(searchString));
		    }
		}
	    return items;
	}
	
    public Collection<String> searchPath(String wmPath, String parentPath, String rootRef) {
        Collection<String> items = new LinkedList<String>();
        NSField foundField = NSRecordWmPathProcessor.get(this, wmPath);
        if (foundField != null) {
            NSRecord rootRecord = foundField.getRootRecord();
            if (rootRecord != null) {
                // An unnamed root record, or a null rootRef, accepts any match.
                if (rootRecord.getNSName() == null || rootRef == null
                        || rootRecord.getNSName().getFullName().equals(rootRef)) {
                    String localPath = WmPathInfo.createPath(foundField);
                    if (parentPath != null && !parentPath.isEmpty()) {
                        localPath = parentPath + localPath;
                    }
                    items.add(localPath);
                }
            }
        }
        return items;
    }

    public Collection<String> searchFieldInRecordRef(String wmPath, NSRecordRef nsRecordRef, String parentPath,
            String rootRef) {
        Collection<String> items = new LinkedList<String>();
        nsRecordRef.getFields();
        items.addAll(nsRecordRef.getNSRecord().searchPath(wmPath, parentPath, rootRef));
        return items;
    }

    public String createSubPath(String absolutePath) {
        WmPathItem thisItem = new WmPathItem("DummyDoc", nsName == null ? null : nsName.fullName, -1, -1, -1, FIELD_RECORDREF, 0);
        return thisItem.toString() + absolutePath;
    }

	public boolean isPublishable() {
	    return eventDescription != null;
	}
	
	public EventDescription getEventDescription() {
	    return eventDescription;
	}

	public boolean isClientValidation() {
	    // Only valid for publishable records, the ones with an event description.
	    return eventDescription.isClientValidation();
	}
	
    public void setExpanded(boolean expand){
        this.expand = expand;
    }
    
    public boolean isExpanded()
    {
        return expand;
    }    

   /**
    * Registers this record with the event type registry when publishable,
    * with the schema doctype registry when schema registered or when it has a role,
    * and its universal name with the UID registry.
    */
   public boolean register() {
       if (isPublishable()) {
           EventTypeRegistry.current().register(this);
       }
       if (isSchemaRegistered()) {
           SchemaDoctypeRegistry.register(this);
       }
       if (role != 0) {
           SchemaDoctypeRegistry.register(this);
       }
       return registerUUID();
   }

   /**
    * Registers the universal name of this record with the global registry.
    * @return true if registered, false otherwise or on error.
    */
   public boolean registerUUID() {
       try {
           return UIDRegistry.register(getUniversalName(), getNSName());
       } catch (Exception e) {
           // Any exception from the registry is reported as a failed registration instead of being
           // thrown.
           return false;
       }
   }

   /**
    * Reverses the registrations made by {@link #register()}.
    */
   public boolean unregister() {
       if (isPublishable()) {
           EventTypeRegistry.current().unregister(this);
       }
       if (isSchemaRegistered()) {
           SchemaDoctypeRegistry.unregister(this);
       }
       if (role != 0) {
           SchemaDoctypeRegistry.unregister(this);
       }
       return unregisterUUID();
   }
   /**
    * Unregisters the universal name of this record from the global registry
    * if it is registered to this record.
    * @return false if the universal name is registered to another node.
    */
   public boolean unregisterUUID() {
       QName uid = getUniversalName();
       if (uid != null) {
           NSName other = UIDRegistry.find(uid);
           if (other != null) {
               // Only the owning node may remove the mapping. A universal name held by another
               // node is left in place and reported.
               if (other.equals(getNSName())) {
                   return UIDRegistry.unregister(uid);
               }
               // The property defaults to true, which logs an error; when it is false, the
               // conflict is logged only at debug level.
               if (Config.getBooleanProperty(true, "watt.server.ns.logErrorsOnRegisteringMultipleDocTypesForAUniversalName")) {
                   JournalLogger.logError(4, 81,
                                   new Object[]{uid.toString(), other.toString(), getNSName().toString()});
               } else {
                   JournalLogger.logDebugPlus(3, 4, 81,
                                   new Object[]{uid.toString(), other.toString(), getNSName().toString()});
               }
               return false;
           }
       }
       // A record with no universal name, or one that nobody holds, counts as success.
       return true;
   }

   
   
   /*
    Searching for field names in a NSRecord
   */
   
   /**
    * Get all nodes found for the requested string
    * @param test
    * @param isCase
    * @param isWholeWord
    * @param includeStart
    * @return the found fields or null if none
    */
     public NSField[] findAll(String test, boolean isCase, boolean isWholeWord, boolean includeStart){
         ArrayList nodes = new ArrayList();
         NSField found = find(test, null, isCase, isWholeWord, includeStart);
         // includeStart applies to the first call only. Each later call resumes after the previous
         // match. Matches are collected in walk order.
         while (found != null) {
             nodes.add(found);
             found = find(test, found, isCase, isWholeWord, false);
         }
         return (nodes.isEmpty()) ? null : (NSField[])nodes.toArray(new NSField[nodes.size()]);
     }
     /**
      * Get the field node found
      * @param test : String 
      * @param start : node from where the search begins
      * @param isCase : boolean
      * @param isWholeWord : boolean
      * @param includeStart : boolean
      * @return the found field or null
      */
     

     public NSField find(String test, NSField start, boolean isCase, boolean isWholeWord, boolean includeStart){
         
         if (test == null) {
             return null;
         }
         
         // The text is uppercased once here. test() uppercases each field name the same way, so
         // both sides use the default locale.
         if (!isCase) {
             test = test.toUpperCase(Locale.getDefault());
         }
         // The search text is split on "/". The last token is matched against field names, and the
         // earlier tokens against the field's ancestors. For "a/b/c", a field matching "c" counts
         // only if its parent matches "b" and its grandparent matches "a".
         String[] tokens = getTokens(test);
         test = tokens[tokens.length-1];
         
         if (start == null) {
             start = this;
         }
         if (includeStart) {
             if (test(start.getName(), test, isCase, isWholeWord)) {
                 if (tokens.length == 1) {
                     return start;
                 }
                 if (checkPath(start, tokens, isCase, isWholeWord)) {
                     return start;
                 }
             }
         } 
         NSField fndField;
         while (true) {
             fndField = find(test, start, isCase, isWholeWord);
             if (fndField == null) {
                 return null;
             }
             if (tokens.length == 1) {
                 return fndField;
             }
             // Continuing from the rejected match keeps the walk moving forward, so each candidate
             // is tested once.
             start = fndField;
             if (checkPath(fndField, tokens, isCase, isWholeWord)) {
                 return fndField;
             }
         }
     }

   boolean checkPath(NSField fndField, String[] tokens, boolean isCase, boolean isWholeWord) {
       NSRecord rec;
       String testName;
       for (int i = tokens.length-2; i >= 0; i--) {
           rec = fndField.getParentRecord();
           // More tokens than ancestors: the path cannot match.
           if (rec == null) {
               return false;
           }
           testName = rec.getName();
           // An unnamed record directly under a reference is matched by the reference's name
           // instead.
           if (testName == null && rec.getParentRecord() instanceof NSRecordRef) {
               testName = rec.getParentRecord().getName();
           }
           if (!test(testName, tokens[i], isCase, isWholeWord)) {
               return false;
           }
           fndField = rec;
       }
       return true;
   }

   String[] getTokens(String text) {
       String[] tokens;
       // A lone "/" would give no tokens from StringTokenizer, and find reads
       // tokens[tokens.length-1]. It is therefore kept as a one-token search.
       if (text.equals(SEARCH_DELIMITER)) {
           tokens = new String[1];
           tokens[0] = text;
           return tokens;
       }
       StringTokenizer tknzr = new StringTokenizer(text, SEARCH_DELIMITER);
       tokens = new String[tknzr.countTokens()];
       int i = 0;
       while (tknzr.hasMoreTokens()) {
           tokens[i] = tknzr.nextToken();
           i++;
       }
       return tokens;
   }

     NSField find(String test, NSField start, boolean isCase, boolean isWholeWord){
         String compare;
         HashMap recurs = null;
         // The map is needed only when the record can reach itself through references. Otherwise
         // no target can occur twice on one path.
         if (isRecursive()) {
             recurs = new HashMap();
             // This record and the targets of the references above start are on the descent path
             // already, also when the search resumes from a field found inside a reference.
             if (getNSName() != null) {
                 recurs.put(getNSName().getFullName(), getPath());
             }
             for (NSRecord rec = start.getParentRecord(); rec != null; rec = rec.getParentRecord()) {
                 if (rec instanceof NSRecordRef) {
                     recurs.put(((NSRecordRef)rec).getTargetName().getFullName(), rec.getPath());
                 }
             }
         }
         while (true) {
         // The walk is depth-first in document order: first a record's first child, else the next
         // sibling, else the next sibling of the nearest ancestor that has one.
         start = getNextField(start, recurs);
         if (start == null) {
             return null;
         }
         compare = start.getName();
         if (test(compare, test, isCase, isWholeWord)) {
             return start;
         }
          
         }      
     }
     private NSField getNextField(NSField current, HashMap recurs) {
         // The walk descends into a copy of the referenced record whose parent is this reference,
         // so the fields found there have paths through the reference while the record itself
         // keeps its own parent. Climbing back out of the copy then passes through the reference,
         // where getNextRecurs removes its target from recurs.
         if (current instanceof NSRecordRef) {
             if (recurs != null) {
             String refName = ((NSRecordRef)current).getTargetName().getFullName();
             // recurs holds the targets of the references on the current descent path. Entering
             // one of them again would repeat the same subtree, so that reference is treated as a
             // leaf and the walk moves on to its next sibling.
             if (recurs.containsKey(refName)) {
                 return getNextRecurs(current, recurs);
             }
             recurs.put(refName, current.getPath());
             }
             NSRecord copy = (NSRecord)((NSRecordRef)current).getNSRecord().deepClone();
             copy.setParent((NSRecord)current);
             current = copy;
         }
         if (current instanceof NSRecord) {
             NSRecord currentRec = (NSRecord)current;
             NSField next = currentRec.getActualField(0);
             if (next != null) {
                 return next;
             }
         }
         return getNextRecurs(current, recurs);
     }
     private NSField getNextRecurs(NSField current, HashMap recurs) { 
         NSRecord parent = current.getParentRecord();
         if (parent == null) {
             return null;
         }
         // if this is an NSRecordRef, remove from recurser
         if (parent instanceof NSRecordRef) {
             // Leaving a reference ends its descent, so its target may be entered again from
             // another branch.
             if (recurs != null) {
                 String refName = ((NSRecordRef)parent).getTargetName().getFullName();
                 recurs.remove(refName);
             }
             return getNextRecurs(parent, recurs);
         }
         // This is the position after current among the parent's fields, hidden ones included.
         // getActualField returns null past the end, which sends the climb one level up.
         int count = parent.indexOfField(current) + 1;
         NSField next = parent.getActualField(count);
         if (next != null) {
             return next;
         }
         return getNextRecurs(parent, recurs);
     }
     boolean test(String compare, String test, boolean isCase, boolean isWholeWord) {
         if (compare == null) 
             return false;
         if (!isCase) {
             compare = compare.toUpperCase(Locale.getDefault());
         }
         // Without whole-word matching, any substring counts. When isCase is false, the caller has
         // already uppercased test.
         if (!isWholeWord) {
             return compare.indexOf(test) >= 0;
         }
         return test.equals(compare);
     }
     public int indexOfField(NSField field) {
         return fields.indexOf(field);
     }
     public boolean isRecursive() {
         HashSet<String> found = new HashSet();
         HashSet<String> alreadyChecked = new HashSet();
         NSName thisName = this.getNSName();
         if (thisName != null) {
             found.add(thisName.getFullName());
         }
         return checkRecur(found, alreadyChecked, this);
       
     }
     /**
      * found holds the reference targets on the current path, starting with this record's own
      * name. alreadyChecked holds targets whose subtree was walked without finding a cycle, so
      * each target is explored at most once.
      */
     static boolean checkRecur(HashSet<String> found, HashSet<String> alreadyChecked, NSRecord rec) {
         
         NSField[] fields = rec.getActualFields();
         
         // Only reference fields are followed here; inline child records are not descended into.
         for (NSField f : fields) {
             if (f instanceof NSRecordRef) {
                 NSRecordRef rr = (NSRecordRef)f;
                 String name = rr.getTargetName().getFullName();
                 if (found.contains(name)) {
                     return true;
                 }
                 if (!alreadyChecked.contains(name)) {
                     found.add(name);
                        if (checkRecur(found, alreadyChecked, rr)) {
                            return true;
                        }
                     // Backtracking: the target leaves the path once its subtree is done, and it
                     // is remembered as free of cycles.
                     found.remove(name); 
                     alreadyChecked.add(name);
                 }
             }
         }
         return false;
     }

}
