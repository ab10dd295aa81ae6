package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A map step that runs its embedded map, or an implicit copy when that map has no steps, once per
 * in-array element and collects each mapped result into the out-array. Cardinality, a condition
 * and the copy mode decide which elements run and how earlier out-array contents are kept.
 */
public class FlowMapForEach extends FlowElement implements MapIf {

	/** FlowMapForEach node specific attribute **/
	public static final String KEY_FOREACH_INARRAY = "in-array";
	public static final String KEY_FOREACH_OUTARRAY = "out-array";
	public static final String KEY_FOREACH_CARDINALITY = "cardinality";
	public static final String KEY_FOREACH_EXCLUDE = "exclude";
	public static final String KEY_FOREACH_CONDITION = "condition";
	public static final String KEY_FOREACH_COPYMODE = "copyMode";
	public static final String KEY_INDEX_PARAM = "$index";

	/** Parsed Path Infos for 'in-array' and 'out-array' **/
	private MapWmPathInfo inarrayPathInfo;
	private MapWmPathInfo outarrayPathInfo;

	/** in-array **/
	private String inarray;
	/** out-array **/
	private String outarray;
	/** cardinality **/
	private String cardinality;
	/** condition **/
	private String condition;
	/** The embedded flow map **/
	private FlowMap flowMap;
	/** The loop length **/
	private int looplen;
	/** The pipeline's in-array **/
	private Object[] pipelineInarray;
	/** The pipeline's out-array (may be merged with the existing out-array) **/
	private Vector<Object> pipelineOutarray;
	/** The out-array found in the pipeline before the loop **/
	private Object[] savedOutarray;
	/** The component type for 'in-array' **/
	private Class<?> inArrayType;
	private int startIndex;

	private List<Cardinality> cardinalityList = new ArrayList<Cardinality>();

	private String copyMode;
	private String parentIndex;
	private FlowMap implicitFlowMap;
	private FlowMapCopy implicitMapCopy;

	/**
	 * Compared case-insensitively by name; a null copy mode counts as MERGE.
	 */
	public enum CopyMode {
		MERGE, APPEND, OVERWRITE
	}

	/**
	 * Create a FlowMapForEach object from a Values object.
	 * 
	 * @param val
	 *            a Values object.
	 */
	public FlowMapForEach(Values val) {
		super(val);
		this.type = "MAPFOREACH";
		addMapNode();
		createImplicitFlowMap();
		setDefaultCopyMode();
	}

	/**
	 * Create a FlowMapForEach object from an IData object.
	 * 
	 * @param val
	 *            an IData object.
	 */
	public FlowMapForEach(IData val) {
		super(val);
		this.type = "MAPFOREACH";
		addMapNode();
		createImplicitFlowMap();
		setDefaultCopyMode();
	}

	/**
	 * Gets the in-array.
	 * 
	 * @return String
	 */
	public String getInarray() {
		return inarray;
	}

	/**
	 * Sets the in-array.
	 * 
	 * @param inarray
	 *            String
	 */
	public void setInarray(String inarray) {
		this.inarray = inarray;
		this.inarrayPathInfo = MapWmPathInfo.create(inarray);
		setImplicitMapCopyFrom();
	}

	/**
	 * Gets the out-array.
	 * 
	 * @return String
	 */
	public String getOutarray() {
		return outarray;
	}

	/**
	 * Sets the out-array.
	 * 
	 * @param outarray
	 *            String
	 */
	public void setOutarray(String outarray) {
		this.outarray = outarray;
		this.outarrayPathInfo = MapWmPathInfo.create(outarray);
		setImplicitMapCopyTo();
	}

	/**
	 * @return the cardinality
	 */
	public String getCardinality() {
		return cardinality;
	}

	/**
	 * @param cardinality
	 *            the cardinality to set
	 */
	public void setCardinality(String cardinality) {
		this.cardinality = cardinality;
	}

	/**
	 * @return the condition
	 */
	public String getCondition() {
		return condition;
	}

	/**
	 * @param condition
	 *            the condition to set
	 */
	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getCopyMode() {
		return copyMode;
	}

	public void setCopyMode(String copyMode) {
		this.copyMode = copyMode;
	}

	/**
	 * Gets the inarray path info.
	 * 
	 * @return MapWmPathInfo
	 */
	public MapWmPathInfo getInarrayPathInfo() {
		return inarrayPathInfo;
	}

	/**
	 * Sets the in-array path info.
	 * 
	 * @param pathInfo
	 *            MapWmPathInfo
	 */
	public void setInarrayPathInfo(MapWmPathInfo pathInfo) {
		inarrayPathInfo = pathInfo;
		inarray = inarrayPathInfo.getPathString();
		setImplicitMapCopyFrom();
	}

	/**
	 * Gets the out-array path info.
	 * 
	 * @return MapWmPathInfo
	 */
	public MapWmPathInfo getOutarrayPathInfo() {
		return outarrayPathInfo;
	}

	/**
	 * Sets the out-array path info.
	 * 
	 * @param pathInfo
	 *            MapWmPathInfo
	 */
	public void setOutarrayPathInfo(MapWmPathInfo pathInfo) {
		outarrayPathInfo = pathInfo;
		outarray = outarrayPathInfo.getPathString();
		setImplicitMapCopyTo();
	}

	/**
	 * Initialize the FlowMapForEach object.
	 * 
	 * @param defaultNS
	 *            a Namespace object.
	 */
	@Override
	public void init(Namespace defaultNS) {
		super.init(defaultNS);
		looplen = 0;
		startIndex = 0;
		pipelineInarray = null;
		pipelineOutarray = null;
		if (implicitFlowMap != null) {
			// Adds the implicit copy when construction could not, because a path was missing then.
			if (implicitFlowMap.getNodeCount() <= 0)
				implicitFlowMap.addNode(implicitMapCopy);
			implicitFlowMap.init(defaultNS);
		}
	}

	/**
	 * Initialize the FlowMapForEach object with a Namespace Context for both
	 * source and target name space records.
	 * 
	 * @param sourceRec
	 *            a NSRecord object.
	 * @param targetRec
	 *            a NSRecord object.
	 */
	@Override
	public void init(NSRecord sourceRec, NSRecord targetRec) {
		// Resets loop state and compiles both paths against the given records, without calling the
		// superclass init.
		looplen = 0;
		startIndex = 0;
		pipelineInarray = null;
		pipelineOutarray = null;
		inarrayPathInfo.compile(sourceRec, true);
		outarrayPathInfo.compile(targetRec, true);
	}

	@Override
	public void invoke(FlowState state) {
		FlowMap forEachMap = null;
		boolean isImplictCopy = false;

		IData pipeline = state.getPipeline();
		// Read before the loop writes $index, so the cleanup at the end removes $index when no
		// enclosing loop had set it, and otherwise restores the enclosing loop's value.
		IDataCursor pc = pipeline.getCursor();
		parentIndex = IDataUtil.getString(pc, KEY_INDEX_PARAM);
		pc.destroy();
		pipelineInarray = null;
		savedOutarray = null;

		try {

			// An embedded map with no steps falls back to the implicit map, which copies each
			// in-array element to the out-array path.
			if (flowMap != null && flowMap.getNodeCount() != 0) {
				forEachMap = flowMap;
			} else {
				forEachMap = implicitFlowMap;
				isImplictCopy = true;
			}

			Object o = IDataWmPathProcessor.getNode(pipeline,
					inarrayPathInfo.getPathItems());
			// No in-array: log and return, leaving the pipeline and any out-array untouched.
			if (o == null) {
				if (JournalLogger.isLogEnabled(23, 50, 6)) {
					Object[] params = new Object[2];
					params[0] = outarrayPathInfo.getPathDisplayString();
					params[1] = inarrayPathInfo.getPathDisplayString();
					JournalLogger.log(23, 50, 6, params);
				}
				return;
			}

			Class<? extends Object> inArrayClass = o.getClass();
			inArrayType = inArrayClass.getComponentType();

			// must be an array type. we may possibly loose source data type.
			if ((inArrayType == null) || !inArrayClass.isArray()) {
				if (JournalLogger.isLogEnabled(24, 50, 6)) {
					JournalLogger.log(24, 50, 6,
							inarrayPathInfo.getPathDisplayString());
				}
				return;
			}

			pipelineInarray = (Object[]) o;
			int inArrayLen = pipelineInarray.length;
			looplen = inArrayLen;
			pipelineOutarray = new Vector<Object>();
			startIndex = 0;
			int outArryLen = 0;

			Object op = IDataWmPathProcessor.getNode(pipeline,
					outarrayPathInfo.getPathItems());
			// if out array is already present in IS
			if ((op != null) && op.getClass().isArray()) {
				Object[] saved = (Object[]) op;

				// check the length
				if (saved.length != inArrayLen) {
					if (JournalLogger.isLogEnabled(25, 50, 7)) {
						JournalLogger.log(25, 50, 7,
								outarrayPathInfo.getPathDisplayString(),
								inarrayPathInfo.getPathDisplayString());
					}
				}
				savedOutarray = saved;

				// based on merge mode put elements of outarray in vector
				if (copyMode == null)
					copyMode = CopyMode.MERGE.name();

				if (CopyMode.APPEND.name().equalsIgnoreCase(copyMode)
						|| CopyMode.MERGE.name().equalsIgnoreCase(copyMode)) {
					// APPEND keeps every saved element and writes after them: saved [a,b] with a
					// 3-element in-array gives [a,b,x,y,z]. MERGE keeps them but writes each
					// element's result at its own index, replacing in place. Any other mode keeps
					// nothing, so the result holds only mapped elements.
					for (Object oo : saved) {
						// save the old out-array so unspecified
						// indexes are not overrided
						pipelineOutarray.add(oo);
						if (CopyMode.APPEND.name().equalsIgnoreCase(copyMode)) {
							startIndex++;
						}
					}

					int outArrayLen = saved.length;

					/**
					 * When merging with an explicit map into a shorter
					 * existing out-array, loop only over its length.
					 **/
					if (!isImplictCopy
							&& CopyMode.MERGE.name().equalsIgnoreCase(copyMode)
							&& outArrayLen > 0 && inArrayLen > outArrayLen) {
						// Example: 5 in-array elements and a 3-element out-array run 3 times. With
						// the implicit copy all 5 run, and elements 3 and 4 are appended.
						looplen = outArrayLen;
					}
				}
				// The saved elements now live in pipelineOutarray. The out-array path is cleared
				// next, so each iteration starts without it.
				outArryLen = pipelineOutarray.size();
				// now clear out array as we'll be rebuilding it
				IDataWmPathProcessor.putNode(pipeline, null,
						outarrayPathInfo.getPathItems());
			}

			// Invoke the embedded map for each element.
			for (int i = 0; i < looplen; i++) {
				/**
				 * If cardinality is defined and we dont find this particular
				 * index to loop.. just skip this loop run.
				 **/
				if (!continoueThisIteration(pipeline, i)) {
					continue;
				}
				// update in-array
				IDataWmPathProcessor.putNode(pipeline, pipelineInarray[i],
						inarrayPathInfo.getPathItems());

				/**
				 * In merge mode, this element's result goes to its own slot
				 * (appended once past the list). Put the existing out-array
				 * element there into the pipeline so the map updates it.
				 */
				if (CopyMode.MERGE.name().equalsIgnoreCase(copyMode)) {
					startIndex = Math.min(i, pipelineOutarray.size());
					// Only slots within the saved elements are seeded; a null saved element
					// leaves the out-array path empty for that iteration.
					if (outArryLen > startIndex) {
						Object value = pipelineOutarray.get(startIndex);
						if (value != null) {
							IDataWmPathProcessor.putNode(pipeline, value,
									outarrayPathInfo.getPathItems());
						}
					}
				}

				if (applyCondition(pipeline)) {

					// update metadata for $index param
					IDataCursor cursor = pipeline.getCursor();
					// $index is set only after the condition passed, so the condition sees the
					// value left by the previous iteration or an outer loop.
					if (cursor.first(KEY_INDEX_PARAM)) {
						cursor.setValue(String.valueOf(i));
					} else {
						cursor.insertAfter(KEY_INDEX_PARAM, String.valueOf(i));
					}
					cursor.destroy();

					forEachMap.invoke(state);
					updateOutArray(pipeline);
				} else {
					// a seeded element the condition skipped is not carried into the next iteration
					IDataWmPathProcessor.putNode(pipeline, null,
							outarrayPathInfo.getPathItems());
				}
			}

			// restore in-array
			if (pipelineInarray != null) {
				IDataWmPathProcessor.putNode(pipeline, pipelineInarray,
						inarrayPathInfo.getPathItems());
			}

			// update out-array
			if (pipelineOutarray != null && pipelineOutarray.size() > 0) {
				IDataWmPathProcessor.putNode(pipeline,
						stronglyType(pipelineOutarray, null,
								inArrayType), outarrayPathInfo.getPathItems());
			}

			// remove $index from pipeline, or restore the parent loop's
			IDataCursor cursor = pipeline.getCursor();
			if (cursor.first(KEY_INDEX_PARAM)) {
				if (parentIndex == null) {
					cursor.delete();
				} else {
					cursor.setValue(parentIndex);
				}
			}
			cursor.destroy();

		} catch (Exception e) {
			// Exceptions end the loop and fail the step, with the in-array, the out-array found
			// before the loop and $index put back. Details are logged only when journal logging
			// is enabled.
			if (JournalLogger.isLogEnabled(22, 50, 6)) {
				Object[] o = { e.getMessage(), outarray, inarray };
				JournalLogger.log(22, 50, 6, o);
				MapError mpe = MapError.create(pipeline);
				if( mpe != null )
				    mpe.logError("For Each", e.getMessage()+"  out-array="+outarray+"  in-array="+inarray );
			}
			if (pipelineInarray != null) {
				IDataWmPathProcessor.putNode(pipeline, pipelineInarray, inarrayPathInfo.getPathItems());
				IDataWmPathProcessor.putNode(pipeline, savedOutarray, outarrayPathInfo.getPathItems());
			}
			IDataCursor cursor = pipeline.getCursor();
			if (parentIndex != null) {
				IDataUtil.put(cursor, KEY_INDEX_PARAM, parentIndex);
			} else if (cursor.first(KEY_INDEX_PARAM)) {
				cursor.delete();
			}
			cursor.destroy();
			throw e;
		}

	}

	/**
	 * An empty condition or one that fails to parse lets the element through; only an expression
	 * evaluating to false skips it.
	 */
	private boolean applyCondition(IData pipeline) {
		if (!Strings.isEmpty(condition)) {
			try {
				if (ExpressionEvaluator.evalToBoolean(condition, pipeline)) {
					return true;
				} else {
					return false;
				}
			} catch (MalformedExpressionException e) {
				return true;

			}
		}
		return true;
	}

	@Override
	public Values getValues() {
		Object[][] o = { { KEY_FOREACH_INARRAY, inarray },
				{ KEY_FOREACH_OUTARRAY, outarray },
				{ KEY_FOREACH_CARDINALITY, cardinality },
				{ KEY_FOREACH_CONDITION, condition },
				{ KEY_FOREACH_COPYMODE, copyMode } };
		return super.getValues().copyFrom(new Values(o));
	}

	@Override
	public void setValues(Values val) {
		if (val == null) {
			return;
		}
		super.setValues(val);

		// Empty or missing values keep the current field, except copyMode, which falls back to
		// MERGE.
		String inarray = val.getString(KEY_FOREACH_INARRAY);
		if (!Strings.isEmpty(inarray)) {
			setInarray(inarray);
		}

		String outarray = val.getString(KEY_FOREACH_OUTARRAY);
		if (!Strings.isEmpty(outarray)) {
			setOutarray(outarray);
		}

		String cardinality = val.getString(KEY_FOREACH_CARDINALITY);
		if (!Strings.isEmpty(cardinality)) {
			this.cardinality = cardinality;
		}

		String condition = val.getString(KEY_FOREACH_CONDITION);
		if (!Strings.isEmpty(condition)) {
			this.condition = condition;
		}

		String copyMode = val.getString(KEY_FOREACH_COPYMODE);
		if (!Strings.isEmpty(copyMode)) {
			this.copyMode = copyMode;
		} else {
			this.copyMode = CopyMode.MERGE.name();
		}
	}

	@Override
	public IData getAsData() {
		IData result = super.getAsData();
		IDataCursor ic = result.getCursor();
		if (inarray != null) {
			IDataUtil.put(ic, KEY_FOREACH_INARRAY, inarray);
		}
		if (outarray != null) {
			IDataUtil.put(ic, KEY_FOREACH_OUTARRAY, outarray);
		}
		if (cardinality != null) {
			IDataUtil.put(ic, KEY_FOREACH_CARDINALITY, cardinality);
		}
		if (condition != null) {
			IDataUtil.put(ic, KEY_FOREACH_CONDITION, condition);
		}
		if (copyMode != null) {
			IDataUtil.put(ic, KEY_FOREACH_COPYMODE, copyMode);
		}
		ic.destroy();
		return result;
	}

	@Override
	public void setFromData(IData val) {
		if (val == null) {
			return;
		}
		super.setFromData(val);
		IDataCursor ic = val.getCursor();

		// A present key overwrites its field; copyMode falls back to MERGE only when its key is
		// absent.
		if (ic.first(KEY_FOREACH_INARRAY)) {
			setInarray(IDataUtil.getString(ic));
		}

		if (ic.first(KEY_FOREACH_OUTARRAY)) {
			setOutarray(IDataUtil.getString(ic));
		}

		if (ic.first(KEY_FOREACH_CARDINALITY)) {
			this.cardinality = IDataUtil.getString(ic);
		}
		if (ic.first(KEY_FOREACH_CONDITION)) {
			this.condition = IDataUtil.getString(ic);
		}
		if (ic.first(KEY_FOREACH_COPYMODE)) {
			this.copyMode = IDataUtil.getString(ic);
		} else {
			this.copyMode = CopyMode.MERGE.name();
		}
		ic.destroy();
	}

	public FlowMap getFlowMap() {
		return flowMap;
	}

	@Override
	public boolean isValid() {
		return isValid(inarray, outarray);
	}

	/**
	 * Validates whether the 'from' path can be mapped to 'to' path
	 * 
	 * @param pathFrom
	 *            String
	 * @param pathTo
	 *            String
	 * @return boolean
	 */
	public static boolean isValid(String pathFrom, String pathTo) {
		return getValidation(pathFrom, pathTo) == null;
	}

	/**
	 * Checks whether From and To are valid paths for a foreach statement.
	 * Returns a descriptive error message if they are not valid.
	 * 
	 * @param from
	 *            the source path
	 * @param to
	 *            the target path
	 * @return the error message, or null if the paths are valid
	 */
	public static String getValidation(String from, String to) {
		MapWmPathInfo fromPath = MapWmPathInfo.create(from);
		MapWmPathInfo toPath = MapWmPathInfo.create(to);
		return getValidation(fromPath, toPath);
	}

	/**
	 * Validates whether the 'from' path can be mapped to 'to' path
	 * 
	 * @param fromPath
	 *            MapWmPathInfo
	 * @param toPath
	 *            MapWmPathInfo
	 * @return the error message, or null if the paths are valid
	 */
	public static String getValidation(MapWmPathInfo fromPath,
			MapWmPathInfo toPath) {
		// must be valid source/target info
		if (fromPath == null) {
			return new LocalizedExceptionInfo(
					FlowExceptionBundle.class.getName(),
					FlowExceptionBundle.INVALID_SOURCE_PATH,
					FlowExceptionBundle.class.getClassLoader())
					.formatMsgOnly(Locale.getDefault());
		}

		if (toPath == null) {
			return new LocalizedExceptionInfo(
					FlowExceptionBundle.class.getName(),
					FlowExceptionBundle.INVALID_TARGET_PATH,
					FlowExceptionBundle.class.getClassLoader())
					.formatMsgOnly(Locale.getDefault());
		}

		int fromDim = fromPath.getPathDimension();
		int toDim = toPath.getPathDimension();

		// Both paths must have dimension 1.
		if (fromDim != 1) {
			return new LocalizedExceptionInfo(
					FlowExceptionBundle.class.getName(),
					FlowExceptionBundle.INVALID_SOURCE_PATH,
					FlowExceptionBundle.class.getClassLoader())
					.formatMsgOnly(Locale.getDefault());
		}

		if (toDim != 1) {
			return new LocalizedExceptionInfo(
					FlowExceptionBundle.class.getName(),
					FlowExceptionBundle.INVALID_TARGET_PATH,
					FlowExceptionBundle.class.getClassLoader())
					.formatMsgOnly(Locale.getDefault());
		}

		int fromType = fromPath.getPathType();
		int toType = toPath.getPathType();

		// This will pass for scalar->scalar, blob->blob, rec->rec, scalar array
		// -> scalar array, rec array -> rec array
		if (fromType == toType) {
			return null;
		}

		if (((fromType == 5) && (toType == NSField.FIELD_STRING))
				|| ((toType == 5) && (fromType == NSField.FIELD_STRING))) {
			return null;
		}

		// If the TO type is an object(3) then can pretty much go from anything
		// to an object
		if (toType == NSField.FIELD_OBJECT) {
			return null;
		}

		// If the FROM type is an object, can pretty much go from an object to
		// anything
		if (fromType == NSField.FIELD_OBJECT) {
			return null;
		}

		// If both are record types then OK
		if (NSField.isRecordType(fromType) && NSField.isRecordType(toType)) {
			return null;
		}

		String[] args = { fromPath.getPathDisplayString(),
				toPath.getPathDisplayString() };
		return new LocalizedExceptionInfo(FlowExceptionBundle.class.getName(),
				FlowExceptionBundle.CANNOT_CREATE_FOREACH, args,
				FlowExceptionBundle.class.getClassLoader())
				.formatMsgOnly(Locale.getDefault());

	}

	@Override
	public Values getReportable() {
		Values reportable = super.getReportable();
		if (!Strings.isEmpty(inarray)) {
			reportable.put(KEY_FOREACH_INARRAY, inarray);
		}
		if (!Strings.isEmpty(outarray)) {
			reportable.put(KEY_FOREACH_OUTARRAY, outarray);
		}
		if (!Strings.isEmpty(condition)) {
			reportable.put(KEY_FOREACH_CONDITION, condition);
		}
		if (!Strings.isEmpty(copyMode)) {
			reportable.put(KEY_FOREACH_COPYMODE, copyMode);
		}
		if (!Strings.isEmpty(cardinality)) {
			reportable.put(KEY_FOREACH_CARDINALITY, cardinality);
		}
		return reportable;
	}

	/**
	 * The first child becomes the embedded map only if it is a FlowMap. With no children an empty
	 * map is added. Any other first child leaves flowMap null, and invoke uses the implicit copy.
	 */
	private void addMapNode() {
		FlowElement[] flowNodes = getMapNode();

		if (flowNodes != null && flowNodes.length > 0) {
			if (flowNodes[0] instanceof FlowMap) {
				flowMap = (FlowMap) flowNodes[0];
			}
		} else {
			flowMap = new FlowMap(new Values());
			insertNodeAt(flowMap, -1);
		}
	}

	private FlowElement[] getMapNode() {
		if (nodes == null) {
			return null;
		}
		FlowElement[] e = new FlowElement[nodes.size()];
		nodes.toArray(e);
		return e;
	}

	/**
	 * The copy step is added only when both paths are known; otherwise init adds it later. The
	 * path setters keep its from and to in step.
	 */
	private void createImplicitFlowMap() {
		FlowMap map = new FlowMap(null);
		FlowMapCopy fmc = new FlowMapCopy(null);
		fmc.setName("ImplicitMapCopy");
		if (inarray != null && outarray != null) {
			fmc.setMapTo(outarray);
			fmc.setMapFrom(inarray);
			map.addNode(fmc);
		}
		implicitMapCopy = fmc;
		implicitFlowMap = map;
	}

	/**
	 * Take the mapped results of a ForEach and convert it to a strongly typed
	 * array.
	 * 
	 * @param outarray
	 *            An array of mapped values to be converted to a strongly typed
	 *            array.
	 * @param saved
	 *            The saved values from the out-array from the pipeline (may be
	 *            null).
	 * @param defaultType
	 *            Default type to default to if all else fails.
	 * @return Converted array of strongly typed objects.
	 */
	private static Object stronglyType(Vector<Object> outarray, Object[] saved,
			Class<?> defaultType) {
		if (outarray == null) {
			return null;
		}

		Object[] collect = null;
		// invoke always passes null for saved, so its call takes the else branch.
		if (saved != null) {
			if (outarray.size() <= saved.length) {
				collect = saved;
				int len = outarray.size();
				for (int i = 0; i < len; i++) {
					Object o = outarray.elementAt(i);
					// OVERWRITE mode can change the type
					if (o != null && o.getClass() == collect[i].getClass()) {
						collect[i] = outarray.elementAt(i);
					}
				}
			} else {
				int len = outarray.size();
				collect = new Object[len];
				outarray.copyInto(collect);
				len = saved.length;
				for (int i = 0; i < len; i++) {
					if (collect[i] == null) {
						collect[i] = saved[i];
					}
				}
			}
		} else {
			collect = new Object[outarray.size()];
			outarray.copyInto(collect);
		}

		// The result's component type is the one class shared by every non-null element. Mixed
		// classes that are all IData give IData[]; other mixes fall back to the in-array component
		// type. An all-null or empty list also gives IData[], since isIData stays true.
		Class<?> type = null;
		boolean isIData = true;
		boolean mixed = false;
		int len = collect.length;
		for (int i = 0; i < len; i++) {
			Object o = collect[i];
			if (o != null) {
				Class<?> c = o.getClass();
				if (c != null && !mixed) {
					if (type == null) {
						type = c;
					} else if (type != c) {
						type = null;
						mixed = true;
					}
				}

				if (isIData) {
					isIData = o instanceof IData;
				}
			}
		}

		Object result = null;
		if (type == null && isIData) {
			// mixed IData implementations become a plain IData array
			result = new IData[len];
		} else {
			if (type == null) {
				type = defaultType;
			}
			result = Array.newInstance(type, len);
		}

		for (int j = 0; j < len; j++) {
			Array.set(result, j, collect[j]);
		}

		return result;
	}

	private boolean continoueThisIteration(IData pipeline, int currentIndex) {

		// If no cardinality defined.. simply return
		if (Strings.isEmpty(cardinality)) {
			return true;
		}

		// If cardinality is available parse it in the list of cardinalities.
		if (!Strings.isEmpty(cardinality)) {
			// The list is parsed on first use and rebuilt only while empty, so it keeps the first
			// parse after a later setCardinality. If every entry is dropped, it is re-parsed each
			// iteration and no index is accepted.
			if (cardinalityList.isEmpty()) {
				processCardinality();
			}

			// now asssess current index with the list
			boolean isIndexPresent = false;
			for (Cardinality c : cardinalityList) {
				if (c.validateIndex(currentIndex)) {
					isIndexPresent = true;
					break;
				}
			}

			if (isIndexPresent) {
				return true;
			} else {
				return false;
			}

		}
		return true;
	}

	/**
	 * Parse cardinality values into individual array elements
	 */
	private void processCardinality() {
		// Entries are comma separated. "2-5" gives Cardinality(2, 5) and "3" gives Cardinality(-1,
		// 3). An entry starting with '-', such as "-3", takes the single-value branch. A range
		// with a non-numeric bound is dropped silently, but a non-numeric single value throws
		// NumberFormatException, which fails the step in invoke's catch.
		String[] cardinalityArray = cardinality.split(",");
		Cardinality c = null;
		int lowerIndex = -1;
		int upperIndex = -1;
		for (String s : cardinalityArray) {
			s = s.trim();
			if (s.indexOf("-") > 0) {
				String[] range = s.split("-");
				try {
					lowerIndex = Integer.parseInt(range[0].trim());
					upperIndex = Integer.parseInt(range[1].trim());
					c = new Cardinality(lowerIndex, upperIndex);
					cardinalityList.add(c);
				} catch (NumberFormatException e) {
				}
			} else {
				lowerIndex = -1;
				upperIndex = Integer.parseInt(s);
				c = new Cardinality(lowerIndex, upperIndex);
				cardinalityList.add(c);
			}
		}
	}

	/**
	 * Writes this iteration's result at startIndex, and advances startIndex only when something
	 * was mapped, so outside merge mode skipped or empty iterations leave no slot. The element at
	 * startIndex, null or not, is replaced.
	 */
	private void updateOutArray(IData pipeline) {
		Object o = IDataWmPathProcessor.getNode(pipeline,
				outarrayPathInfo.getPathItems());
		// nothing was mapped for this element
		if (o == null) {
			return;
		}

		if (startIndex < pipelineOutarray.size()) {
			pipelineOutarray.remove(startIndex);
		}

		pipelineOutarray.add(startIndex, MapUtil.cloneData(o));
		// now clear out array as we'll be rebuilding it
		IDataWmPathProcessor.putNode(pipeline, null,
				outarrayPathInfo.getPathItems());
		startIndex++;

	}
	
	private void setDefaultCopyMode() {
		if (copyMode == null)
			copyMode = CopyMode.MERGE.name();
	}

	private void setImplicitMapCopyFrom() {
		if (implicitMapCopy != null)
			implicitMapCopy.setMapFrom(inarray);

	}

	private void setImplicitMapCopyTo() {
		if (implicitMapCopy != null)
			implicitMapCopy.setMapTo(outarray);
	}

}
