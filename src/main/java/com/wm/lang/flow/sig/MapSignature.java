/*
 * Works out how a flow map step changes the pipeline schema. From the incoming signature it adds
 * the fields that the map's copy, set, delete, invoke and for-each children read (source side),
 * removes the fields deleted by delete maps, and adds the fields they write (target side).
 * addSignature is the entry point: it chooses the selected path (nodeSelected) or the pass-through
 * path (nodeNotSelected, then populateForEachFields). Gathered paths are split into positioned and
 * unpositioned lists and then built by createFields, and for-each children are walked recursively
 * with their enclosing array path. isDeleteLeft decides whether a delete with no field position
 * acts on the source side or the target side.
 */
package com.wm.lang.flow.sig;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapForEach;
import com.wm.lang.flow.FlowMapInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.MapCompiler;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.flow.WmPathItemProcessor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordWmPathProcessor;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The <code>MapSignature</code> class computes the pipeline signature for a flow map node.
 * @see com.wm.lang.ns.Namespace
 *
 */
public class MapSignature extends Signature {
  // Properties
  boolean isDeleteLeft = true;
  // Constructors
  public MapSignature(FlowMap node, Namespace namespace) {
    super(node, namespace);
  }
  // Operations
  public void setDeleteLeft(boolean bFlag) {
    // Takes effect on later calls only: addSourceField, addTargetField, computeOutput,
    // nodeNotSelected and computeForEachOutput read the flag each time they run.
    isDeleteLeft = bFlag;
  }
  public void addSignature(NSSignature sig, FlowElement selected) {
    // Same as the three-argument form with delay false, so the work is done on the signature that
    // createScope returns.
    addSignature(sig, selected, false);
  }
  public void addSignature(NSSignature sig, FlowElement selected, boolean delay) {
    if (sig == null) return;
    // done is the inherited flag that the compute methods test. A disabled node is still processed
    // when it is the selected one.
    done = (this.node == selected);
    if (this.node.isEnabled() == false && done == false) return;
    NSSignature s = null;
    // Without delay the work happens on the signature from createScope and is later passed to
    // recoverScope. With delay, sig itself is changed in place and recoverScope is skipped.
    if (delay == false) {
      s = createScope(sig);
    }
    else {
      s = sig;
    }
    if (done) {
      // For the selected node the computed input and output are copied back onto the caller's sig.
      nodeSelected(s);
      sig.setInput(s.getInput());
      sig.setOutput(s.getOutput());
    }
    else {
      nodeNotSelected(s);
      // nodeNotSelected has already replaced s's input with the map's result, so
      // populateForEachFields starts from that result.
      populateForEachFields(s);
      if (delay == false) {
        recoverScope(sig.getInput(), s.getInput());
      }
    }

    // Any top-level $index field is stripped from both sides of the caller's sig, whichever branch
    // ran.
    removeForEachIndexField(sig.getInput());
    removeForEachIndexField(sig.getOutput());
  }


  void nodeSelected(NSSignature sig) {
    if(node.isEnabled() == false && done == false) return;
    NSRecord input = sig.getInput();
    // The input gets source fields on a deep clone so that it stays a separate record from the
    // output, which computeOutput builds by changing the original input record.
    com.wm.lang.ns.NSRecord in = computeInput(input.deepCloneForDeveloper());
    NSRecord out = computeOutput(input);
    sig.setInput(in);
    sig.setOutput(out);
  }

  void nodeNotSelected(NSSignature sig) {
    if(node.isEnabled() == false && done == false) return;
    // With delete-left off, computeOutput skips deletes, so they run here after target fields
    // exist and can also remove fields that the map just wrote.
    NSRecord in = computeOutput(sig.getInput());
    if (isDeleteLeft == false) {
      removeDeleteMaps(in, node);
    }
    sig.setInput(in);
  }

  NSRecord computeInput(NSRecord in) {
    if(node.isEnabled() == false && done == false) return in;
    addSourceFields(in);
    return in;
  }

  NSRecord computeOutput(NSRecord in) {
    if(node.isEnabled() == false && done == false) return in;
    // Steps run in a fixed order: source fields, then (with delete-left) deletes, then target
    // fields. With delete-left on, a field that is both deleted and set still appears in the
    // output because targets are added last.
    NSRecord out = computeInput(in);
    if (isDeleteLeft == true) {
      removeDeleteMaps(out, node);
    }
    addTargetFields(out);
    return out;
  }

  private void removeDeleteMaps(NSRecord out, FlowElement node)
  {
	  removeDeleteMaps(out, node, null);
  }
  
  /**
   * Applies this map's deletes, then recurses into each for-each child's inner map so that nested
   * deletes are applied too.
   */
  private void removeDeleteMaps(NSRecord out, FlowElement node, MapWmPathInfo forEachPathInfo) {
    removeFields(out, node, forEachPathInfo);
    FlowMapForEach[] nodes = ((FlowMap)node).getForEachMaps();
    if (nodes != null) {
      for (int i = 0; i < nodes.length; i++) {
    	FlowMap forEachMap = nodes[i].getFlowMap();
    	MapWmPathInfo loopPathInfo;
    	if(forEachPathInfo != null)
    	{
    		// Inside an enclosing loop the child's out-array path is rebuilt from its string and
    		// takes its leading dimensions from the enclosing loop path. At top level the child's
    		// own parsed out-array path is used.
    		MapWmPathInfo outArray = getMapWmPathInfo(nodes[i].getOutarray());
    		loopPathInfo = increaseArrayPathDimension(outArray, forEachPathInfo);
    	}
    	else
    	{    		
    	    loopPathInfo = nodes[i].getOutarrayPathInfo();
    	}
        removeDeleteMaps(out, forEachMap, loopPathInfo);
      }
    }
  }

  private void removeFields(NSRecord out, FlowElement node, MapWmPathInfo forEachPathInfo) {
    FlowMapDelete[] deletes = ((FlowMap)node).getDeleteMaps();
    if (deletes != null) {
      for (int i = 0; i < deletes.length; i++) {
        MapWmPathInfo path;
        if(forEachPathInfo != null)
        {
        	// The path of the destination array needs to be accounted here due to the 
        	// potential multiple nestings of for each map
        	path = ((FlowMapDelete)deletes[i].deepClone()).getParsedPath();
    		path = increaseArrayPathDimension(path, forEachPathInfo);    		    		
        }
        else
        {
        	path = deletes[i].getParsedPath();
        }
        // A delete whose parsed path is null is skipped instead of failing.
        if (path != null) {
          NSRecordWmPathProcessor.delete(out, path.getPathItems());
        }
      }
    }
  }

  void addTargetFields(NSRecord pipeline) {
    FlowElement[] nodes = ((FlowMap)node).getNodes();
    if (nodes == null || nodes.length == 0) return;
    // The target record is what each collected path is compiled against in addField to find its
    // absolute position.
    NSRecord out = ((FlowMap)node).getTarget(namespace);

    // Paths with an absolute position go in sort, keyed by their int[] position. Arrays hash by
    // identity, so two paths with equal positions never overwrite each other. Paths without a
    // position go in rest.
    Hashtable sort = new Hashtable();
    Vector rest = new Vector();
    for (int i = 0; i < nodes.length; i++) {
      addTargetField(nodes[i], out, sort, rest);
    }

    Object[] sorted = null;
    if (sort.isEmpty() == false) {
      sorted = MapCompiler.lazySort(sort);
    }
    // Unpositioned paths are created first, then positioned ones in the order that lazySort
    // returns.
    createFields(pipeline, rest, sorted);    
    
    // Now create any named array elements along the way
    for ( int i = 0; i < nodes.length; i++ )
    	if ( nodes[i] instanceof FlowMapSet )
    	{
    		FlowMapSet mapSet = (FlowMapSet)nodes[i];
    		// Set maps that are not marked as source also get addFieldsFromData on the target
    		// pipeline. addSourceFields handles the source-marked ones.
    		if ( "source".equals(mapSet.getFieldPosition()) == false )
    			addFieldsFromData( pipeline, mapSet );
    	}    	
  }

  private void addTargetField(FlowElement node, NSRecord out, Hashtable sort, Vector rest) {
	  addTargetField(node, out, sort, rest, null);
  }
  
  /**
   * Sorts one child into the target-side lists. forEachOutArrayPath is the array path of the
   * enclosing for-each loops, or null at top level.
   */
  private void addTargetField(FlowElement node, NSRecord out, Hashtable sort, Vector rest, MapWmPathInfo forEachOutArrayPath) {
    MapWmPathInfo path = null;
    if (node instanceof FlowMapCopy) {
      path = getMapWmPathInfo(((FlowMapCopy)node).getMapTo());
      if(forEachOutArrayPath != null)
      {
    	  path = increaseArrayPathDimension(path, forEachOutArrayPath);
      }
      addField(sort, rest, path, out);
    }
    else if (node instanceof FlowMapSet) {
      FlowMapSet set = (FlowMapSet)node;
      // A set marked as source only reads a field, so it contributes no target field.
      if ("source".equals(set.getFieldPosition())) return;
      path = getMapWmPathInfo(set.getField());
      if(forEachOutArrayPath != null)
      {
    	  path = increaseArrayPathDimension(path, forEachOutArrayPath);
      }
      addField(sort, rest, path, out);
    }
    else if (node instanceof FlowMapDelete) {
      FlowMapDelete delete = (FlowMapDelete)node;
      // A delete counts on the target side when it is marked target, or when it has no position
      // and delete-left is off.
      if ((delete.getFieldPosition() == null && isDeleteLeft == false) || "target".equals(delete.getFieldPosition())) {
        path = getMapWmPathInfo(delete.getField());
        if(forEachOutArrayPath != null)
        {
      	  path = increaseArrayPathDimension(path, forEachOutArrayPath);
        }
        addField(sort, rest, path, out);
      }
      else return;
    }
    else if (node instanceof FlowMapInvoke) {
      // Unlike the source side, a disabled invoke contributes no target fields. Only copy maps in
      // the invoke's output map are taken into account.
      if(node.isEnabled() == false) return;
      FlowMap output_map = ((FlowMapInvoke)node).getOutputMap();
      FlowElement[] maps = output_map.getNodes();
      if (maps == null) return;
      for (int j = 0; j < maps.length; j++) {
        if (maps[j] instanceof FlowMapCopy) {
          path = getMapWmPathInfo(((FlowMapCopy)maps[j]).getMapTo());
          if(forEachOutArrayPath != null)
          {
        	  path = increaseArrayPathDimension(path, forEachOutArrayPath);
          }
          addField(sort, rest, path, out);
        }
      }
    }
    else if(node instanceof FlowMapForEach)
    {
    	FlowMapForEach forEach = (FlowMapForEach)node;
    	MapWmPathInfo tempPath = getMapWmPathInfo(forEach.getOutarray());
    	if(forEachOutArrayPath != null)
    	{
    		// For a nested loop, this loop's out-array path takes its leading dimensions from the
    		// enclosing path and then becomes the enclosing path for its own children.
    		forEachOutArrayPath = increaseArrayPathDimension(tempPath, forEachOutArrayPath);
    	}
    	else
    	{
    		forEachOutArrayPath = tempPath;
    	}
    	// The out-array path itself is added as a target field before the loop's inner fields.
    	addField(sort, rest, forEachOutArrayPath, out);
    	FlowMap internalMap = ((FlowMapForEach) node).getFlowMap();
    	FlowElement[] maps = internalMap.getNodes();
    	if (maps == null) return;
    	for( int j = 0; j< maps.length; j++)
    	{
    		// Each inner child is deep-cloned before the recursive call, so the loop's own
    		// children are not passed in directly.
    		FlowElement ele = (FlowElement)maps[j].deepClone();    		
    		addTargetField(ele, out, sort, rest, forEachOutArrayPath);
    	}    	
    }
  }

  void addSourceFields(NSRecord pipeline) {
    FlowElement[] nodes = ((FlowMap)node).getNodes();
    if (nodes == null || nodes.length == 0) return;
    // Source-side paths are compiled against the map's source record.
    NSRecord in = ((FlowMap)node).getSource(namespace);

    Hashtable sort = new Hashtable();
    Vector rest = new Vector();

    for (int i = 0; i < nodes.length; i++) {
      addSourceField(nodes[i], in, sort, rest);
    }

    Object[] sorted = null;
    if (sort.isEmpty() == false) {
      sorted = MapCompiler.lazySort(sort);
    }
    createFields(pipeline, rest, sorted);
    
    // Now create any named array elements along the way
    for ( int i=0; i<nodes.length; i++ )
    	if ( nodes[i] instanceof FlowMapSet )
    	{
    		FlowMapSet mapSet = (FlowMapSet)nodes[i];
    		if ( "source".equals( mapSet.getFieldPosition()))    		
    			addFieldsFromData( pipeline, mapSet );
    	}    	
  }

  private void addSourceField(FlowElement node, NSRecord in, Hashtable sort, Vector rest) {
	  addSourceField(node, in, sort, rest, null);
  }
  /**
   * Mirrors addTargetField for the read side: copy sources, sets marked as source, source-side
   * deletes, invoke input copies and for-each in-arrays.
   */
  private void addSourceField(FlowElement node, NSRecord in, Hashtable sort, Vector rest, MapWmPathInfo forEachInArrayPath) {
    MapWmPathInfo path = null;
    if (node instanceof FlowMapCopy) {
      path = getMapWmPathInfo(((FlowMapCopy)node).getMapFrom());
      if(forEachInArrayPath != null)
      {
    	  path = increaseArrayPathDimension(path, forEachInArrayPath);
      }
      addField(sort, rest, path, in);
    }
    else if (node instanceof FlowMapSet) {
      FlowMapSet set = (FlowMapSet)node;
      if (!("source".equals(set.getFieldPosition()))) return;
      path = getMapWmPathInfo(set.getField());
      if(forEachInArrayPath != null)
      {
    	  path = increaseArrayPathDimension(path, forEachInArrayPath);
      }
      addField(sort, rest, path, in);
    }
    else if (node instanceof FlowMapDelete) {
      FlowMapDelete delete = (FlowMapDelete)node;
      // A delete counts on the source side when it is marked source, or when it has no position
      // and delete-left is on.
      if ((delete.getFieldPosition() == null && isDeleteLeft) || "source".equals(delete.getFieldPosition())) {
        path = getMapWmPathInfo(delete.getField());
        if(forEachInArrayPath != null)
        {
        	path = increaseArrayPathDimension(path, forEachInArrayPath);
        }
        
        addField(sort, rest, path, in);
      }
      else return;
    }
    else if (node instanceof FlowMapInvoke) {
      // The invoke's enabled state is not checked here, so its input-map copies are collected even
      // when it is disabled.
      FlowMap map = ((FlowMapInvoke)node).getInputMap();
      FlowElement[] maps = map.getNodes();
      if (maps == null) return;
      for (int j = 0; j < maps.length; j++) {
        if (maps[j] instanceof FlowMapCopy) {
          path = getMapWmPathInfo(((FlowMapCopy)maps[j]).getMapFrom());
          if(forEachInArrayPath != null)
          {
        	  path = increaseArrayPathDimension(path, forEachInArrayPath);
          }
          addField(sort, rest, path, in);
        }
      }
    }
    else if(node instanceof FlowMapForEach)
    {
    	FlowMapForEach forEach = (FlowMapForEach)node;
    	// The in-array path of the loop is added as a source field, and it also adjusts the
    	// dimensions of every path inside the loop.
    	MapWmPathInfo tempPath = getMapWmPathInfo(forEach.getInarray());
    	if(forEachInArrayPath != null)
    	{
    		forEachInArrayPath = increaseArrayPathDimension(tempPath, forEachInArrayPath);
    	}
    	else
    	{
    		forEachInArrayPath = tempPath;
    	}
    	addField(sort, rest, forEachInArrayPath, in);
    	FlowMap internalMap = ((FlowMapForEach) node).getFlowMap();
    	FlowElement[] maps = internalMap.getNodes();
    	if (maps == null) return;
    	for( int j = 0; j< maps.length; j++)
    	{
    		FlowElement ele = (FlowElement)maps[j].deepClone();
    		addSourceField(ele, in, sort, rest, forEachInArrayPath);
    	}    	
    }
  }
  
  /**
   * Copies the node dimensions of the leading items of <code>arrayPath</code>
   * onto the matching leading items of <code>pathInfo</code>.
   *
   * @param pathInfo the path to adjust in place
   * @param arrayPath the enclosing array path
   * @return <code>pathInfo</code>
   */
  private MapWmPathInfo increaseArrayPathDimension(MapWmPathInfo pathInfo, MapWmPathInfo arrayPath)
  {
	  if(pathInfo == null || arrayPath == null)
	  {		  
		  return pathInfo;
	  }
	  
	  WmPathItem[] pathItems = pathInfo.getPathItems();
	  WmPathItem[] arrayPathItems = arrayPath.getPathItems();
	  
	  int arrayPathItemsSize = arrayPathItems.length;
	  int pathItemsSize = pathItems.length;
	  
	  // Only runs when the enclosing path is non-empty and strictly shorter. Example: an array
	  // path [orders] with dimension 1 and a path [orders, id] gives orders dimension 1 in the
	  // returned path, while id is left unchanged.
	  if(arrayPathItemsSize > 0 && pathItemsSize > arrayPathItemsSize)
	  {		  
		  for(int i = 0; i < arrayPathItemsSize; i++)
		  {
			  // Items are compared by name one position at a time; a position whose name differs
			  // keeps its own dimension.
			  if(pathItems[i].getName().equals(arrayPathItems[i].getName()))
			  {
				  pathItems[i].setNodeDimension(arrayPathItems[i].getNodeDimension());
			  }			  
		  }
	  }	  
	  return pathInfo;	  
  }

  void createFields(NSRecord pipeline, Vector rest, Object[] sort) {
    if (rest != null && rest.isEmpty() == false) {
      int len = rest.size();
      for (int i = 0; i < len; i++) {
        MapWmPathInfo info = (MapWmPathInfo)rest.elementAt(i);
        // Unpositioned paths are created in one call with no position handling.
        NSRecordWmPathProcessor.create(pipeline, info.getPathItems());
      }
    }
    if (sort == null) return;
    for (int i = 0; i < sort.length; i++) {
      MapWmPathInfo info = (MapWmPathInfo)sort[i];
      WmPathItemProcessor[] procs = info.getItemProcessors();
      NSRecord parent = pipeline;
      // Positioned paths are walked one item at a time. An existing field is reused, a missing one
      // is created at its positional item, and the walk descends only through records. Example:
      // for a/b/c where b is a String, the walk stops at b and c is never created.
      for (int j = 0; j < procs.length; j++) {
        NSField find = NSRecordWmPathProcessor.get(parent, procs[j].getPathItem());
        if (find == null) {
          find = NSRecordWmPathProcessor.create(parent, procs[j].getPosPathItem());
        }
        if (find instanceof NSRecord) {
          parent = (NSRecord)find;
        }
        else {
          break;
        }
      }
    }
  }

  void addField(Map order, List nonorder, MapWmPathInfo path, NSRecord schema) {
    if (path == null) return;
    // Compiling against schema is what supplies the absolute position. A null position sends the
    // path to the unordered list.
    path.compile(schema);
    int[] pos = path.getAbsPosition();
    if (pos != null) {
      order.put(pos, path);
    }
    else {
      nonorder.add(path);
    }
  }

  MapWmPathInfo getMapWmPathInfo(String path) {
    return path != null ? MapWmPathInfo.create(path) : null;
  }

  /**
   * Changes both records. Each pipe field that matches a sig field by name, type and dimensions is
   * removed from pipe, and the remaining pipe fields are appended to sig. Example: pipe {a String,
   * b Record} and sig {a String} leave b added to sig. An empty or null pipe changes nothing.
   */
  public static void mergeSchema(NSRecord pipe, NSRecord sig) {
    if (sig == null || pipe == null) return;
    if (pipe.getFieldCount() < 1) return;
    NSField[] fields = sig.getFieldNodes();
    for (int i = 0; i < fields.length; i++) {
      NSField find = pipe.getFieldByName(fields[i].getName());
      if (find != null && find.getType() == fields[i].getType()
        && find.getDimensions() == fields[i].getDimensions()) {
        pipe.removeField(find);
      }
    }
    if (pipe.getFieldCount() < 1) return;
    fields = pipe.getFieldNodes();
    for (int i = 0; i < fields.length; i++) {
      sig.addField(fields[i]);
    }
  }

  void addBindVarElements(Vector bindVars, IData[] vars, String parentPath) {
    int j;
    for ( j=0; j<vars.length; j++ )
    {
      IDataCursor c = vars[j].getCursor();
      String    resultType = c.first( "resultType") ? (String)c.getValue() : null;
      int          dim = 0;
      // indexOf must be greater than zero, so brackets only count after a type name. "String[][]"
      // gives dimension 2 and "String[]" gives 1.
      if      ( resultType.indexOf( "[][]" ) > 0 ) dim = 2;
      else if ( resultType.indexOf( "[]"   ) > 0 ) dim = 1;
      int          type = NSField.FIELD_STRING;
      // The type is chosen by prefix. Anything other than Object or Record becomes a String field.
      if      ( resultType.startsWith( "Object" ) ) type = NSField.FIELD_OBJECT;
      else if ( resultType.startsWith( "Record" ) ) type = NSField.FIELD_RECORD;
      String    name = c.first("name")   ? (String)c.getValue() : null;

      // Each variable's path extends its parent's path, so nested fields found under the fields
      // key recurse with this path as their prefix.
      String    path = parentPath + WmPathInfo.getPath( name, type, dim );
		bindVars.add( path );

      IData[] fields = c.first( "fields" ) ? (IData[])c.getValue() : null;
      c.destroy();
      if ( fields != null )
      {
        addBindVarElements( bindVars, fields, path );
      }
    }
  }

  public NSRecord getBindVars() {
    // Returns null when the map has no child nodes.
    if (node.getNodeCount() < 1) return null;

    Vector variables = new Vector();
    Vector regions   = new Vector();
    FlowElement[] nodes = node.getNodes();
    if (nodes != null) {
      for (int i = 0; i < nodes.length; i++) {
        if (nodes[i] instanceof FlowMapSet) {
          Object data = ((FlowMapSet)nodes[i]).getInput();
          String field = ((FlowMapSet)nodes[i]).getField();
          if ( (field !=null) && (field.length() > 0) )
          {
            MapWmPathInfo fieldPath = MapWmPathInfo.create(field);
            if ( fieldPath != null )
            {
              // Only the first name of the set map's field path is compared with fields or
              // regions.
              String[] names = fieldPath.getPathInfo();
              field = names[0];
            }
          }
          if ("fields".equals(field) && data instanceof IData[]) {
            // Only the first element of the input array is checked for the required keys. If it
            // has them, the whole array is accepted.
            if (((IData[])data).length > 0) {
              IData var = ((IData[])data)[0];
              if ( var != null )
              {
                IDataCursor c = var.getCursor();
                if (  c.first( "name" ) &&
                      c.first( "resultType" ) &&
                      c.first( "queryType" ) &&
                      c.first( "query" ) &&
                      c.first( "onnull" )  )
                {
                  // A variable entry needs all of name, resultType, queryType, query and onnull to
                  // be present for its array to be collected.
                  variables.add(data);
                }
                c.destroy();
              }
            }
          }
          else if ( "regions".equals(field) && data instanceof IData[] && ((IData[])data).length > 0 )
          {
            IData var = ((IData[])data)[0];
            if ( var != null )
            {
              IDataCursor c = var.getCursor();
              if (  c.first("name") &&
            		c.first("start") &&
            		c.first("end")  )
              {
            	regions.add( data );
              }
              c.destroy();
            }
          }
        }
      }
    }

    int i, j;
    Vector	bindVars = new Vector();
    if ( variables.isEmpty() == false)
    {
      for ( i=0; i<variables.size(); i++ )
      {
        IData[] vars = (IData[])variables.elementAt(i);
        addBindVarElements( bindVars, vars, "" );
      }
    }

    if ( regions.isEmpty() == false)
    {
      for ( i=0; i<regions.size(); i++ )
      {
        IData[] vars = (IData[])regions.elementAt(i);
        for ( j=0; j<vars.length; j++ )
        {
          IDataCursor c = vars[j].getCursor();
          // A region is only added when its name value is a String. The path built from it uses a
          // fixed suffix.
          Object name = c.first("name") ? c.getValue() : null;
          if ( name instanceof String )
          {
        	String path = "/" + (String)name + ";3;0";
        	bindVars.add(path);
          }
          c.destroy();
        }
      }
    }

    // Returns null when no variables or regions produced a path. Otherwise every collected path
    // string is created in a new record.
    if ( bindVars.isEmpty() ) return null;

    NSRecord out = new NSRecord(namespace);
    for ( i=0; i<bindVars.size(); i++ )
    {
      NSRecordWmPathProcessor.create( out, (String)bindVars.elementAt(i) );
    }
    return out;
  }

  private void populateForEachFields(NSSignature sig)
  {
    NSRecord input = sig.getInput();
    // Works on a deep clone of the input so that the resulting input and output are separate
    // records, as in nodeSelected.
    com.wm.lang.ns.NSRecord in = computeForEachInput(input.deepCloneForDeveloper());
    NSRecord out = computeForEachOutput(in);
    sig.setInput(in);
    sig.setOutput(out);
  }

  private NSRecord computeForEachInput(NSRecord in)
  {
    addSourceFields(in);
    return in;
  }
  private NSRecord computeForEachOutput(NSRecord in)
  {
    NSRecord out = computeForEachInput(in);
    // With delete-left on, deletes run before target fields are added, matching computeOutput.
    if (isDeleteLeft == true)
    {
      removeDeleteMaps(out, node);
    }
    addTargetFields(out);
    // As in nodeNotSelected, without delete-left the deletes also strip target fields.
    if (isDeleteLeft == false)
    {
      removeDeleteMaps(out, node);
    }
    return out;
  }

  private void removeForEachIndexField(NSRecord nsRecord) {
    if (nsRecord == null) {
      return;
    }

    // Describes a top-level String field named $index. A null record is ignored rather than
    // processed.
    WmPathItem item = new WmPathItem( "$index", null,
                                      -1,  // Dimension
                                      -1,  // Index
                                      -1, // IDataIndex
                                      NSField.FIELD_STRING, // Type
                                      0 ); // Wildcard
    NSRecordWmPathProcessor.delete( nsRecord, item );
  }
}
