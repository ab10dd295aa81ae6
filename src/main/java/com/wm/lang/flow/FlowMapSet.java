/*
 * Assigns a fixed value to one pipeline field. It holds the target path, the value and its
 * declared type, and flags for overwrite, variable substitution and global variables. Settings are
 * saved and loaded through getValues/setValues, where the value is XML text (optionally Base64),
 * and through getAsData/setFromData, where the value is stored as an object. init compiles the
 * path and builds the MapSet that set later uses, so set does nothing until init has run and a
 * value exists. The search methods look for a pattern or path in the field path and in strings
 * inside the value.
 */
package com.wm.lang.flow;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.FlowBody;
import com.wm.lang.ns.search.Item;
import com.wm.lang.ns.search.SearchData;
import com.wm.lang.ns.search.SearchUtil;
import com.wm.util.Base64;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class FlowMapSet extends FlowElement implements MapIf { 
    public static final String FIELD = "field";
    public static final String VALUE = "value";
    public static final String IS_STRING = "isString";
    public static final String ENCODING_BASE64 = "b64";
    public static final String ENCODING_XML_VALUES = "XMLValues";

	static final String XMLHEADER = "<?xml version=\"1.0\"?>\n\n";
    static final String XMLUTF8HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";
	
    /**
     * Shared by getValues and setValues: getValues builds a new one whenever data is present,
     * while setValues builds one only if none exists yet.
     */
    XMLCoder coder;
	String field;
	/**
	 * Chooses the XML header and byte decoding in setValues and addXMLHeader. Both writers set it
	 * to true; both readers derive it from the mapseti18n key.
	 */
	boolean sourceIsUTF8 = false;
	String position;
	String encoding;
	boolean overwrite;
	boolean variables;
	boolean globalVariables;
	String className;
	/**
	 * Declared type of data: isValid compares it with the path's type and dimension, and
	 * getReportable reads its password hint.
	 */
	NSField dtype;
	/**
	 * The value to assign; the search methods handle String, String[], IData and IData[] forms.
	 */
	Object data;
	
	public static final String KEY_RULE_FIELD = "field";
	public static final String KEY_RULE_OVERWRITE = "overwrite";
	public static final String KEY_RULE_VARIABLES = "variables";
	public static final String KEY_RULE_GLOBAL_VARIABLES = "globalVariables";
	public static final String KEY_RULE_CLASSNAME = "className";
	public static final String KEY_RULE_DATA = "data";
	public static final String KEY_RULE_DENC = "d_enc";
	public static final String KEY_RULE_I18N = "mapseti18n";
	public static final String KEY_RULE_POSITION = "fieldPosition";
	
	public static final String POSITION_SOURCE = "source";
	public static final String POSITION_TARGET = "target";
	
	/**
	 * Built by init, and null before init or when field does not parse, which makes set a no-op.
	 */
	MapSet mapSet;
	/**
	 * Parsed form of field, filled by setField, by init, and lazily by getParsedPath.
	 */
	MapWmPathInfo mapPath;
	
	public boolean isGlobalVariables(){
		return globalVariables;
	}
	public void setGlobalVariables(boolean globalVariable){
		globalVariables = globalVariable;
	}
	
	public FlowMapSet(Values val){
		super(val);
		type = "MAPSET";
	}
	
	public FlowMapSet(IData data){
		super(data);
		type = "MAPSET";
	}
	
	/**
	 * Only an IData[] value gets per-element deep copies; any other value stays as the superclass
	 * clone holds it. An IOException is printed and the clone is returned without the copied
	 * array.
	 */
	public Object deepClone() {
		FlowMapSet clonedFlowMapSet = (FlowMapSet)super.deepClone();
		try {			
			if(!(data instanceof IData[])) {
				return clonedFlowMapSet;
			}		
			IData[] localData = (IData[])data;
			IData[] clonedDataArray = new IData[localData.length];
			for(int i=0; i < localData.length; i++) {
				clonedDataArray[i] = IDataUtil.deepClone(localData[i]);
			}
			clonedFlowMapSet.setInput(clonedDataArray);
		} catch (IOException x) {
			System.err.println(x);
		}	
		return clonedFlowMapSet;
	}
	
	/**
	 * Always throws; the element is applied through set by its caller rather than run as a step.
	 */
	public void invoke(FlowState state) {
		throw new RuntimeException("Cannot invoke " + getFlowType() + " elements");
	}
	
	public boolean hasNodes() {
		return false;
	}
	
	public String getField() {
		return field;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public boolean isOverwrite() {
		return overwrite;
	}
	
	public boolean isVariables() {
		return variables;
	}
	
	public String getClassName() {
		return className;
	}
	
	public Object getInput() {
		return data;
	}
	
	public NSField getInputType() {
		return dtype;
	}
	
	public String getFieldPosition() {
	    return position;
	}
	
	public void setEncoding( String encode ) {
		encoding = encode;
	}
	
	public void setOverwrite( boolean b ) {
		overwrite = b;
	}
	
	public void setVariables( boolean b ) {
		variables = b;
	}
	
	public void setClassName( String name ) {
		className = name;
	}
	
	public void setInput( Object data ) {
		this.data = data;
	}
	
	public void setInputType( NSField dtype ) {
		this.dtype = dtype;
	}
	
	public void setFieldPosition(String position) {
	    this.position = position;
	}
	
	/**
	 * field is stored before parsing, so on an illegal path the exception leaves field holding the
	 * new text and mapPath null.
	 */
	public void setField( String field ) {
		this.field = field;

		mapPath = MapWmPathInfo.create( field );

		if ( mapPath == null )
			throw new IllegalArgumentException( "Illegal path: " + field );
	}
	
	/**
	 * Builds the path text from name, type and dimension, then parses it as above.
	 */
	public void setField(String name, int type, int dim ) {
		setField( WmPathInfo.getPath(name, type, dim) );
	}
	
	public void setField( String[] names, int[] types, int[] dims ) {
		setField( WmPathInfo.getPath(names, types, dims) );
	}
	
	/**
	 * Serializes every setting as a string: booleans become "true"/"false", and a null encoding is
	 * first changed to XMLValues on this object.
	 */
	public Values getValues() {
		Values parData = super.getValues();
				
		// Output is always written as UTF-8 text and marked with the mapseti18n hint, so the flag
		// matches what is saved.
		sourceIsUTF8 = true;
		parData.put( KEY_RULE_FIELD, field );
		
		if(encoding == null)
			encoding = ENCODING_XML_VALUES;
		parData.put(KEY_RULE_DENC, encoding);
		parData.put( KEY_RULE_OVERWRITE, overwrite ? "true" : "false");
        parData.put( KEY_RULE_VARIABLES, variables ? "true" : "false" );
        parData.put(KEY_RULE_GLOBAL_VARIABLES, globalVariables ? "true" : "false");
        if ( className != null )
            parData.put( KEY_RULE_CLASSNAME, className );
        
        if(position != null)
            parData.put(KEY_RULE_POSITION, position);
		
		if (data != null) {
		    // The value and its type go under the keys "xml" and "type", the same keys setValues
		    // reads back.
		    Object[][] in = {{"xml", data}, {"type", dtype}};
			// The saved text is read as UTF-8, so a coder setValues built for other data is not reused.
			coder = new XMLCoder(true);
			// No XML header is written; setValues adds one with addXMLHeader before decoding.
			coder.setUseXMLHeader(false);
			if (encoding.equals( ENCODING_BASE64 )) {
				try {
					// Base64 form: coder bytes are Base64-encoded into text; on error the data key
					// is left out and the exception is only logged.
					byte[] encData = coder.encodeToBytes(new Values(in));
					parData.put( KEY_RULE_DATA, new String(Base64.encode(encData), "UTF8") );
				}
				catch (Exception e) {
					JournalLogger.log( 13, 49, 4, e );
				}
			}
			else if (encoding.equals( ENCODING_XML_VALUES )) {
				try {
					// XMLValues form: the coder output bytes are stored directly as UTF-8 text.
					ByteOutputBuffer  os = new ByteOutputBuffer();
					coder.encode(os, new Values( in ));
					byte[] encData = os.toByteArray();
					parData.put( KEY_RULE_DATA, new String(encData, "UTF8"));
				}
				catch (Exception e) {
					JournalLogger.log( 13, 49, 4, e );
				}
			}
			else {
				// Any other encoding name is logged and no data key is written.
				JournalLogger.log( 12, 49, 4, encoding );
			}
		}
		
		// add a hint to indicate this node has been I18N localized
		parData.put(KEY_RULE_I18N, "true");
		
		// The entries built here are copied onto a second result from super.getValues(), so the
		// returned object holds the superclass keys plus these.
		return super.getValues().copyFrom(parData);
	}
	
	/**
	 * Null input leaves the element unchanged.
	 */
	public void setValues( Values val ) {
		if ( val == null )
			return;
		
		super.setValues(val);
		
		field = val.getString(KEY_RULE_FIELD);
		encoding = val.getString(KEY_RULE_DENC);
		if(encoding == null)
			encoding = ENCODING_XML_VALUES;
		String str = val.getString(KEY_RULE_OVERWRITE);		
		// overwrite and variables default to true: only the exact text "false" turns them off, so
		// an absent key gives true.
		overwrite = (str == null || !str.equals("false"))?true:false;
		str = val.getString( KEY_RULE_VARIABLES );		
		variables = ( str == null || !str.equals("false"))?true:false;
		str = val.getString( KEY_RULE_GLOBAL_VARIABLES );
        // globalVariables is the opposite: only the exact text "true" sets it. Example: both keys
        // absent gives overwrite true, globalVariables false.
        globalVariables = "true".equals(str) ? true : false;
		className = val.getString( KEY_RULE_CLASSNAME );
		position = val.getString(KEY_RULE_POSITION);
		str = val.getString( KEY_RULE_I18N);
		// A missing hint also counts as UTF-8; data written by getValues always carries "true".
		sourceIsUTF8 = (str == null || !str.equals("false"))?true:false;		
		
		String raw = val.getString( KEY_RULE_DATA );
		// Without a data key, the earlier value and type are kept.
		if ( raw == null) 
			return;
		Values decData = null;
		// A coder left by an earlier call is reused; otherwise one is built with the UTF-8 setting
		// current at that moment.
		if(coder == null) {
			// The coder takes its UTF-8 setting from sourceIsUTF8 as computed just above.
			coder = new XMLCoder(sourceIsUTF8);
			coder.setUseXMLHeader(false);
		}
		if (encoding.equals( ENCODING_BASE64 )) {
			try {
				if(sourceIsUTF8) {
					// UTF-8 source: Base64 text decodes straight to a UTF-8 string. Otherwise
					// Base64.decode is used and the bytes use the net encoding, or the file
					// encoding when the net encoding is UTF8.
					raw = addXMLHeader(Base64.decodeUTF8(raw));					
					decData = coder.decodeFromBytes(raw.getBytes("UTF8"));
				} else {
					raw = addXMLHeader(Base64.decode(raw));
					if(!EncUtil.getNetEncoding().equals("UTF8"))					
						decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getNetEncoding()));
					else
						decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getFileEncoding()));
				}
				// data is assigned before dtype is built, so a failure in NSField.create leaves
				// the new value with the old type. Any exception here is only logged.
				data = decData.get("xml");
				dtype = NSField.create(null, decData.getValues("type"));				
			}
			catch (Exception e) {
				JournalLogger.log( 13, 49, 4, e );
			}
		}
		else if (encoding.equals( ENCODING_XML_VALUES )) {
			try {				
				// A header is added because getValues writes none; byte encoding then follows the
				// same UTF-8 or net/file-encoding choice as the Base64 branch.
				raw = addXMLHeader(raw);	
				if(sourceIsUTF8) 					
					decData = coder.decodeFromBytes(raw.getBytes("UTF8"));
				else {
					if(!EncUtil.getNetEncoding().equals("UTF8"))					
						decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getNetEncoding()));
					else
						decData = coder.decodeFromBytes(raw.getBytes(EncUtil.getFileEncoding()));
				}
				data = decData.get("xml");
				dtype = NSField.create(null, decData.getValues("type"));
			}
			catch (Exception e) {
				JournalLogger.log( 13, 49, 4, e );
			}
		}
		else {
			// An unknown encoding is logged and the value and type stay as they were.
			JournalLogger.log( 12, 49, 4, encoding );
		}
	}
	
	/**
	 * Writes the same keys as getValues, but data goes in as the object itself with no XML or
	 * Base64 step, and the declared type is not stored.
	 */
	public IData getAsData() {
		IData parData = super.getAsData();
		IDataCursor ic = parData.getCursor();
		
		sourceIsUTF8 = true;
		IDataUtil.put(ic, KEY_RULE_FIELD, field);
		
		if(encoding == null)
			encoding = ENCODING_XML_VALUES;
		IDataUtil.put(ic, KEY_RULE_DENC, encoding);
		IDataUtil.put(ic, KEY_RULE_OVERWRITE, overwrite ? "true" : "false");
		IDataUtil.put(ic, KEY_RULE_VARIABLES, variables ? "true" : "false");
		IDataUtil.put(ic, KEY_RULE_GLOBAL_VARIABLES, globalVariables ? "true" : "false");
	    if( className != null )
	            IDataUtil.put(ic, KEY_RULE_CLASSNAME, className);
		if(position != null)
		    IDataUtil.put(ic, KEY_RULE_POSITION, position);
		if (data != null) {
		    IDataUtil.put(ic, KEY_RULE_DATA, data);
		}
		
		// add a hint to indicate this node has been I18N localized
		IDataUtil.put(ic, KEY_RULE_I18N, "true");
		// The cursor is released only after all writes.
		ic.destroy();
		
		return parData;
	}
	
	/**
	 * Applies the same defaults as setValues: overwrite and variables true unless "false",
	 * globalVariables only on "true". dtype is not touched.
	 */
	public void setFromData( IData val ) {
		if (val == null)
			return;
		
		super.setFromData(val);
		
		IDataCursor ic = val.getCursor();
		
		field = IDataUtil.getString(ic, KEY_RULE_FIELD);
		encoding = IDataUtil.getString(ic, KEY_RULE_DENC);
		if(encoding == null)
			encoding = ENCODING_XML_VALUES;
		String str = IDataUtil.getString(ic, KEY_RULE_OVERWRITE);		
		overwrite = (str == null || !str.equals("false"))?true:false;
		str = IDataUtil.getString(ic, KEY_RULE_VARIABLES);
		variables = ( str == null || !str.equals("false"))?true:false;
		str = IDataUtil.getString(ic, KEY_RULE_GLOBAL_VARIABLES);
        globalVariables = "true".equals(str) ? true : false;
		className = IDataUtil.getString(ic, KEY_RULE_CLASSNAME);
		position = IDataUtil.getString(ic, KEY_RULE_POSITION);
		str = IDataUtil.getString(ic, KEY_RULE_I18N);
		sourceIsUTF8 = (str == null || !str.equals("false"))?true:false;		
		
		// data becomes whatever the key holds, taken without decoding, unlike setValues, which
		// decodes text.
		data = IDataUtil.get(ic, KEY_RULE_DATA);
		ic.destroy();
	}
	
	/**
	 * Uses the pipeline as both the target and the source of the mapping.
	 */
	public void set( IData pipeline, FlowState fs ) {
		set( pipeline, pipeline, fs );
	}
	
	/**
	 * Same as above, with no FlowState.
	 */
	public void set( IData pipeline ) {
		set( pipeline, pipeline, null );
	}

	/**
	 * Does nothing unless init created mapSet and a value is present.
	 */
	public void set( IData pipeline, IData source, FlowState fs ) {
		if ( mapSet == null || data == null )
			return;
		
		try {
			mapSet.set( pipeline, source, fs );

			// After a successful set, a MapError attached to the pipeline records this field's
			// path ID as the last field handled.
			MapError mapError = MapError.create( pipeline );
			if ( mapError != null )
				mapError.logLastField(getParsedPath().getPathID());
		}
		catch (Exception e) {
			// Exceptions are not rethrown; they are logged and reported to MapError only when that
			// log level is enabled, so otherwise a failed set leaves no trace.
			if ( JournalLogger.isLogEnabled( 5, 50, 7 ) ) {
				JournalLogger.log( 5, 50, 7, e.getMessage(), field );

				MapError mapError = MapError.create( pipeline );
				if ( mapError != null )
					mapError.logError( "Set", e.getMessage() + "  field=" + field);
			}
		}
	}
	
	/**
	 * Re-parses field on each call. With a declared type, the path's type and dimension must both
	 * match; for example, path dimension 1 against dtype dimension 0 gives false. Without a type,
	 * the value is checked against the path's data item; with neither, the result is true.
	 */
	public boolean isValid() {
		MapWmPathInfo mapPath = MapWmPathInfo.create(field);
		if (dtype != null) {
			return (mapPath.getDataType() == dtype.getType() &&
				    mapPath.getDataDimension() == dtype.getDimensions());
		}
		if (data != null) {
			return MapWmPathUtil.dataCheck(data, mapPath.getDataPathItem(), null);
		}
		return true;
	}
	
	/**
	 * Null text or text already starting with "<?xml" is returned unchanged. Otherwise
	 * "<Values>..." becomes XMLUTF8HEADER plus that text when sourceIsUTF8, else XMLHEADER plus
	 * it.
	 */
	protected String addXMLHeader(String data) {
		if(data == null || data.startsWith("<?xml")) {
			return data;
		}
		if(sourceIsUTF8) {
			return XMLUTF8HEADER + data;
		} else {
			return XMLHEADER + data;
		}		
	}
	
	/**
	 * Re-parses field, attaches className and compiles the path against target. MapSet receives
	 * the flags by value, so changing overwrite or variables afterwards has no effect on set until
	 * init runs again.
	 */
	public void init( NSRecord source, NSRecord target ) {
        mapPath = MapWmPathInfo.create( field );
        if ( mapPath != null ) {
        	mapPath.setClassName(className);
        	mapPath.compile( target );
        	mapSet = new MapSet(data, variables, globalVariables, overwrite, mapPath);
        }
        else {
        	mapSet = null;
        }
    }
	/**
	 * Caches the parse of field; returns null when field is null and nothing was parsed earlier.
	 */
	public MapWmPathInfo getParsedPath() {
		if ( mapPath != null )
			return mapPath;

		if ( field != null ) {
			mapPath = MapWmPathInfo.create( field );

			return mapPath;
		}

		return null;
	}
	
	/**
	 * Builds display data: the flags, the value, a field definition and, for scalar strings, the
	 * password hint.
	 */
	public Values getReportable() {
        Values reportableData = new Values();
        reportableData.put( KEY_RULE_FIELD, field );
        reportableData.put( KEY_RULE_OVERWRITE, overwrite ? "true" : "false" );
        reportableData.put( KEY_RULE_VARIABLES, variables ? "true" : "false" );
        reportableData.put( KEY_RULE_GLOBAL_VARIABLES, globalVariables ? "true" : "false" );
        reportableData.put( KEY_RULE_DATA, data );
        
        boolean isScalarString = false;
        MapWmPathInfo parsedPath = getParsedPath();
        NSRecord root = new NSRecord(null);
        // The field definition is built into an empty root record from the path text, but only
        // when the path parses.
        NSField rootField = parsedPath != null ? NSRecordWmPathProcessor.create(root, field) : null;
        if (root.getFields() != null && root.getFields().length > 0) {
        	Values aField = null;
        	if (rootField != null) {
        		aField = rootField.getReportable();
        	} else {
        		// Falls back to the root's first field when create returned none.
        		aField = root.getFields()[0].getReportable();
        	}
        	
        	// The type of the first path item decides whether the definition is a record
        	// reference; for one, only ref_name is set, from the node part of its NS name.
        	int fieldType = parsedPath.getTypeInfo()[0];
        	if (fieldType == NSField.FIELD_RECORDREF) {
        		aField.put("field_type", "recref");
        		// separate ns node in top level field defn
				String refNSName = parsedPath.getPathItems()[0].getNSName();
				NSName refName = NSName.create(refNSName);
				// just only set ref_name, not ns_name
				aField.put("ref_name", refName != null ? refName.getNodeName() : null);
        	}
        	reportableData.put("field", aField);
        }
    	// Scalar string means type String with dimension 0. Only then is field_password copied
    	// from dtype's hints, and it stays null without hints.
    	isScalarString = (parsedPath != null && parsedPath.getDataType() == NSField.FIELD_STRING && parsedPath.getDataDimension() == 0);
        reportableData.put( IS_STRING, isScalarString ? "true" : "false" );
        if ( isScalarString ) {
        	String isPassword = null;
        	if (dtype != null && dtype.getHints() != null) {
            	IDataCursor ic = dtype.getHints().getCursor();
            	isPassword = (String)IDataUtil.get( ic, "field_password" );
            	ic.destroy();
        	}
            reportableData.put( "field_password", isPassword );
        }
        return super.getReportable().copyFrom(reportableData);
    }
	@Override
	public void regexSearchCurrent(String searchString, Collection<Item> list) {
		String fieldName = mapPath.getDataName();
		if (SearchUtil.matches(searchString, fieldName)) {
			String flowPath = ((FlowPathInfo) FlowPathInfo.current()).createPath(this, FIELD, mapPath.path);
			list.add(new Item(new FlowBody(), flowPath));
			return;
		}
		// search value in input
		Object data = getInput();
		if (data instanceof String) {
			regexSearchInDataValue((String) data, searchString, list);
		} else if (data instanceof String[]) {
			for (String dataVal : (String[]) data) {
				regexSearchInDataValue(dataVal, searchString, list);
			}
		} else if (data instanceof IData) {
			regexSearchInIData((IData) data, searchString, list);
		} else if (data instanceof IData[]) {
			for (IData dataArr : (IData[]) data) {
				regexSearchInIData(dataArr, searchString, list);
			}
		}
	}
	
	/**
	 * Walks every entry recursively. A key match records the element's whole field path, not the
	 * key's path. String values are scanned for path expressions.
	 */
	private void regexSearchInIData(IData data, String searchString, Collection<Item> list) {
		IDataMap dataMap = new IDataMap(data);
		dataMap.values();
		
		Set<Map.Entry<String, Object>> entrySet = dataMap.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// search key
			if (SearchUtil.matches(searchString, key)) {
				String flowPath = ((FlowPathInfo) FlowPathInfo.current()).createPath(this, FIELD, field);
				list.add(new Item(new FlowBody(), flowPath));
			}
			
			// search value
			if (value instanceof String) {
				regexSearchInDataValue((String) value, searchString, list);
			} else if (value instanceof String[]) {
				for (String dataVal : (String[]) value) {
					regexSearchInDataValue(dataVal, searchString, list);
				}
			} else if (value instanceof IData) {
				regexSearchInIData((IData) value, searchString, list);
			} else if (value instanceof IData[]) {
				for (IData dataArr : (IData[]) value) {
					regexSearchInIData(dataArr, searchString, list);
				}
			}
		}
	}
	
	/**
	 * Extracts path expressions from the string and adds one item for each that matches the
	 * pattern.
	 */
	private void regexSearchInDataValue(String data, String searchString, Collection<Item> list) {
		List<String> valuePaths = SearchUtil.getPathFromExpression(data, false);
		list.addAll(valuePaths.stream()
			.filter(valuePath -> SearchUtil.matches(searchString, valuePath))
			.map(valuePath -> new Item(new FlowBody(),
					((FlowPathInfo) FlowPathInfo.current()).createPath(this, FIELD, valuePath) )).collect(Collectors.toList()));
	}
	
	@Override
	public void exactSearchCurrent(SearchData searchData) {
		String fieldName = SearchUtil.pathMatcher(mapPath.path, searchData.getSearchPath(), searchData.getLoopArrays());
		if (!Strings.isEmpty(fieldName)) {
			searchData.getList().add(new Item(new FlowBody(), ((FlowPathInfo) FlowPathInfo.current()).createPath(this, FIELD, fieldName)));
		} else if (!(getInput() instanceof String)) {
			// search field in input
			WmPathItem[] searchPathItems = WmPathInfo.parsePath(searchData.getSearchPath());
			// searchpath is deeper than map path: look up the remaining items of the searchpath in the input
			if (!Strings.isEmpty(SearchUtil.pathMatcher(searchData.getSearchPath(), mapPath.path, searchData.getLoopArrays()))) {
				WmPathItem[] mapPathItem = WmPathInfo.parsePath(mapPath.path);
				WmPathItem[] filteredPathItem = Arrays.copyOfRange(searchPathItems, mapPathItem.length, searchPathItems.length);
				IData data = null;
				if (getInput() instanceof IData) {
					data = (IData)getInput();
					recursiveSearchInIData(data, filteredPathItem, searchData);
				} else if (getInput() instanceof IData[]) {
					IData[] dataArr = (IData[])getInput();
					Arrays.asList(dataArr).forEach(dataItem -> recursiveSearchInIData(dataItem, filteredPathItem, searchData));
				}
			}
		}
		// search path in input
		Object data = getInput();
		if (data instanceof String) {
			exactSearchInDataValue((String) data, searchData);
		} else if (data instanceof String[]) {
			for (String dataVal : (String[]) data) {
				exactSearchInDataValue(dataVal, searchData);
			}
		} else if (data instanceof IData) {
			pathSearchInIData((IData) data, searchData);
		} else if (data instanceof IData[]) {
			for (IData dataArr : (IData[]) data) {
				pathSearchInIData(dataArr, searchData);
			}
		}
		
	}
	
	/**
	 * The reported path is the map path followed by each leftover item.
	 */
	private void recursiveSearchInIData(IData data, WmPathItem[] filteredPathItem, SearchData searchData) {
		// path for flow node
		StringBuilder sb = new StringBuilder(mapPath.path);
		for (WmPathItem foundPathItem : filteredPathItem) {
			sb.append(foundPathItem.toString());
		}
		boolean found = false;
		// Each item is looked up in the current record, descending into a found IData or the first
		// element of an IData[]. found is reset per item, so only the last lookup decides whether
		// an item is added.
		for (WmPathItem foundPathItem : filteredPathItem) {
			found = false;
			Object obj = IDataWmPathProcessor.getNode(data, foundPathItem.toString());
			if (obj != null) {
				found = true;
				if (obj instanceof IData) {
					data = (IData)obj;
				} else if (obj instanceof IData[]) {
					data = ((IData[]) obj)[0];
				}
			}
		}
		if (found) {
			searchData.getList().add(new Item(new FlowBody(), ((FlowPathInfo) FlowPathInfo.current()).createPath(this, FIELD, sb.toString())));
		}
	}
	
	/**
	 * Only values are searched here; keys are not compared with the search path.
	 */
	private void pathSearchInIData(IData data, SearchData searchData) {
		IDataMap dataMap = new IDataMap(data);
				
		Set<Map.Entry<String, Object>> entrySet = dataMap.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			Object value = entry.getValue();
			
			// search value
			if (value instanceof String) {
				exactSearchInDataValue((String) value, searchData);
			} else if (value instanceof String[]) {
				for (String dataVal : (String[]) value) {
					exactSearchInDataValue(dataVal, searchData);
				}
			} else if (value instanceof IData) {
				pathSearchInIData((IData) value, searchData);
			} else if (value instanceof IData[]) {
				for (IData dataArr : (IData[]) value) {
					pathSearchInIData(dataArr, searchData);
				}
			}
		}
	}
	
	/**
	 * Keeps only the expressions that SearchUtil.matchExpressions, given the search path and
	 * service signature, turns into a non-empty result.
	 */
	private void exactSearchInDataValue(String data, SearchData searchData) {
		List<String> paths = SearchUtil.getPathFromExpression(data, false);
		searchData.getList().addAll(paths.stream()
			.filter(path -> !Strings.isEmpty(SearchUtil.matchExpressions(path, searchData.getSearchPath(), searchData.getSvcSignature())))
			.map(path -> new Item(new FlowBody(),
					((FlowPathInfo) FlowPathInfo.current()).createPath(this, FIELD, path) ))
			.collect(Collectors.toList()));
	}
}
