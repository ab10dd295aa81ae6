/*
 * Describes one REST parameter: its name, where it comes from, its type, description, default
 * value, referenced definition, and its required and array flags. setIData reads these from an
 * IData, falling back to QUERY as the source and STRING as the type, and getIData writes them back
 * under the same keys. The static createIData and createRESTParams convert a whole map of
 * parameters keyed by name to and from a nested IData, which is how RESTOperation stores its
 * parameters.
 */
package com.wm.lang.ns.rsd;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RESTParam implements IDataCodable, Serializable {

	private static final long	serialVersionUID		= 1L;

	public static final String	KEY_NAME				= "name";
	public static final String	KEY_SOURCE				= "source";
	public static final String	KEY_TYPE				= "type";
	public static final String	KEY_FORMAT				= "format";
	public static final String	KEY_DESCRIPTION			= "description";
	public static final String	KEY_IS_REQUIRED			= "isRequired";
	public static final String	KEY_IS_ARRAY			= "isArray";
	public static final String	KEY_DEFAULT_VALUE		= "defaultValue";
	public static final String	KEY_REF_DEFINITION		= "refDefinition";
	
	private String				name;
	private RESTParamSourceType	source;
	private RESTParamType		type;
	private String				description;
	private String				defaultValue;
	private String				referenceDefinition;
	private boolean				isRequired;
	private boolean				isArray;

	/**
	 * isArray starts false, and defaultValue and referenceDefinition start null.
	 */
	public RESTParam(String name, RESTParamSourceType source, RESTParamType type,
			String description, boolean isRequired) {
		super();
		this.name = name;
		this.source = source;
		this.type = type;
		this.description = description;
		this.isRequired = isRequired;
	}

	public RESTParam(IData restParam) {
		super();
		setIData(restParam);
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RESTParamSourceType getSource() {
		return this.source;
	}

	public void setSource(RESTParamSourceType source) {
		this.source = source;
	}
	
	public void setDefaultValue(String defValue) {
		this.defaultValue = defValue;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public void setReferenceDefinition(String definitionName) {
		this.referenceDefinition = definitionName;
	}
	
	public String getReferenceDefinition() {
		return this.referenceDefinition;
	}

	public RESTParamType getType() {
		return this.type;
	}

	public void setType(RESTParamType type) {
		this.type = type;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isRequired() {
		return this.isRequired;
	}

	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}
	
	public boolean isArray() {
		return this.isArray;
	}
	
	public void setArray(boolean isArray) {
		this.isArray = isArray;
	}

	@Override
	public void setIData(IData idata) {
		IDataMap dataMap = new IDataMap(idata);
		this.name = dataMap.getAsNonEmptyString(KEY_NAME);
		// valueOf throws IllegalArgumentException unless the stored text is an exact constant
		// name, e.g. "PATH" works but "path" does not; the same holds for the type below.
		this.source = RESTParamSourceType.valueOf(dataMap.getAsNonEmptyString(KEY_SOURCE, RESTParamSourceType.QUERY.name()));
		String typeStr = dataMap.getAsNonEmptyString(KEY_TYPE, RESTParamType.STRING.name());
		
		
		this.type = RESTParamType.valueOf(typeStr);
		this.description = dataMap.getAsNonEmptyString(KEY_DESCRIPTION);
		// isRequired is read with true as its fallback and isArray with false, so the two flags
		// default differently.
		this.isRequired = dataMap.getAsBoolean(KEY_IS_REQUIRED, true);
		this.isArray = dataMap.getAsBoolean(KEY_IS_ARRAY, false);
		this.defaultValue = dataMap.getAsNonEmptyString(KEY_DEFAULT_VALUE);
		this.referenceDefinition = dataMap.getAsNonEmptyString(KEY_REF_DEFINITION);
	}

	@Override
	public IData getIData() {
		IData idata = IDataFactory.create();
		IDataCursor idcHolder = idata.getCursor();

		idcHolder.insertAfter(KEY_NAME, this.name);
		// A null source is replaced by QUERY on this object itself, so getSource returns QUERY
		// after the first getIData call.
		if (this.source == null) {
			this.source = RESTParamSourceType.valueOf(RESTParamSourceType.QUERY.name());
		}
		idcHolder.insertAfter(KEY_SOURCE, this.source.name());
		// type has no such fallback and must be set; description, default value and reference
		// definition are inserted even when null.
		idcHolder.insertAfter(KEY_TYPE, this.type.name());
		idcHolder.insertAfter(KEY_DESCRIPTION, this.description);
		idcHolder.insertAfter(KEY_IS_REQUIRED, this.isRequired);
		idcHolder.insertAfter(KEY_IS_ARRAY, this.isArray);
		idcHolder.insertAfter(KEY_DEFAULT_VALUE, this.defaultValue);
		idcHolder.insertAfter(KEY_REF_DEFINITION, this.referenceDefinition);

		idcHolder.destroy();
		return idata;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append("Name : ");
		buffer.append(this.name);
		buffer.append(" Source : ");
		buffer.append(this.source);
		buffer.append(" Type : ");
		buffer.append(this.type.name());
		buffer.append(" Format : ");
		// Shows null for types built with one argument, such as STRING or BOOLEAN.
		buffer.append(this.type.getFormat());
		buffer.append(" Description : ");
		buffer.append(this.description);
		buffer.append(" Required : ");
		buffer.append(this.isRequired);
		buffer.append(" Array : ");
		buffer.append(this.isArray);
		buffer.append(" Default Value : ");
		buffer.append(this.defaultValue);
		buffer.append(" Reference Definition : ");
		buffer.append(this.referenceDefinition);
		return buffer.toString();
	}

	/**
	 * Returns null, not an empty IData, when the map is null or empty; RESTOperation.getIData
	 * relies on that to omit its parameters key. Entries are keyed by each parameter's own name,
	 * in the map's iteration order.
	 */
	public static IData createIData(Map<String, RESTParam> parameters) {

		IData parametersIData = null;

		if (parameters != null && parameters.size() > 0) {
			parametersIData = IDataFactory.create();
			IDataCursor parametersIDataCursor = parametersIData.getCursor();
			Collection<RESTParam> params = parameters.values();
			for (RESTParam param : params) {
				parametersIDataCursor.insertAfter(param.getName(), param.getIData());
			}
			parametersIDataCursor.destroy();
		}
		return parametersIData;
	}

	/**
	 * Every value in the IData must itself be an IData, or the cast throws ClassCastException. The
	 * outer key is ignored and each parameter is stored under its own name, so two entries with
	 * the same name leave only the later one, and a null name makes put throw
	 * NullPointerException.
	 */
	public static Map<String, RESTParam> createRESTParams(IData parametersIData) {
		Map<String, RESTParam> parameters = new ConcurrentHashMap<String, RESTParam>();
		if (parametersIData != null) {

			IDataCursor cursor = parametersIData.getCursor();
			while (cursor.next()) {
				RESTParam parameter = new RESTParam((IData) cursor.getValue());
				parameters.put(parameter.getName(), parameter);
			}
			cursor.destroy();
		}

		return parameters;
	}

}
