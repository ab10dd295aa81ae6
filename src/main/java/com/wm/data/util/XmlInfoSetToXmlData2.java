package com.wm.data.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.XmlData;
import com.wm.data.XmlDataHelper;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSXmlHelper;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.schema.XmlDataWorkspace;
import com.wm.lang.schema.resources.ValidationMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.QName;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlInfoSetToXmlData2 {

	// Diagnostics
	private static final String CODE_INCORRECT_ELEMENT = "XV-20";
	private static final String CODE_MISSING_ELEMENT = "XV-21";
	private static final String CODE_EXTRANEOUS_ELEMENT = "XV-22";
	private static final String CODE_EXTRANEOUS_ATTRIBUTE = "XV-23";
	private static final String CODE_MISSING_ATTRIBUTE = "XV-24";
	private static final String CODE_FIXEDVALUEERROR = "XV-25";
	private static final String CODE_COMPLEXCONTENT_EXPECTED = "XV-26";
	private static final String CODE_EMPTYCONTENT_EXPECTED = "XV-27";
	private static final String CODE_DOCUMENTELEMENT_NOTFOUND = "XV-28";
	/**
	 * Shares its code with CODE_DOCUMENTELEMENT_NOTFOUND, so the two are told apart only by their
	 * messages.
	 */
	private static final String CODE_ELEMENTDEFINITION_NOTFOUND = "XV-28"; // todo: refine

	/**
	 * This is the key under which the xsi: attributes found on the elements
	 * are stored in the result.
	 */
	public static String INSTANCE = "*instance";
	/**
	 * This is the key under which the xmlns: attributes found on the elements
	 * are stored in the result.
	 */
	public static String NAMESPACE = "*namespace";
	
	String _doctypeDomain;
	Namespace _ns;
	// the document type that directs the conversion; the root element is one of its fields
	NSField format;
	
	boolean directed;
	
	int errorCount = 0;
	
	// max number of errors before giving up, -1 means go on forever...
	int maxErrors = -1;
	
	boolean ignoreContent;
	
	XmlDataWorkspace _context;
	IData xmlData;
	boolean[] hasError = new boolean[1000];  // use with preallocated table for performance, grown when a deeper element is reached
	int curDepth = 0;
	int id = 0;
	
	NamespaceContext nscxt = new NamespaceContext();

	// this constructor used for schemaless conversion
	public XmlInfoSetToXmlData2() {
		_context = new XmlDataWorkspace();
	}
	
	// This constructor is used for directed conversion.
	public XmlInfoSetToXmlData2(NSField format) {
		this(format.getNamespace(), format.getDocTypeDomain());
		_context = new XmlDataWorkspace();		
		directed = true;
		this.format = format;
	}
	
	// This constructor is used for doctyped schema conversion.
	XmlInfoSetToXmlData2(Namespace ns, String domain) {
		_doctypeDomain = domain;
		_ns = ns;
	}
	
	// Ignore all details of content based on outer structure.
	public void setIgnoreContent(boolean b) {
		ignoreContent = b;
	}
	
	// Set the maximum number of errors to report before giving up.
	public void setMaximumErrors(int count) {
		maxErrors = count;
	}
	
	public int getErrorCount() {
		return errorCount;
	}
	
    public boolean isValid()
    {
        return _context.isValid();
    }

	public Object getErrors() 
	{
        return _context.getErrors();
	}
	

		
		// process a document, converts embedded element. This is a variant of the
		// general element conversion because it deals with the top level node,
		// handling the root (IData for the document) and other idiosyncracies
		// related to the documents usage as the whole content of the input.
		//
		public IData convertXmlDocument(Node docNode)
		{
			NodeList nodes = docNode.getChildNodes();
			final int n = nodes.getLength();
			int depth = 0;
			curDepth = depth;
			
			// In the context of a document, call this "required", if you are running w/o
			// a record then no point in noting the errors.
			int mode = NSField.PC_SKIP;
			if (directed) mode = NSField.PC_STRICT;
			
			Element e = null;
			IData content = newData();  
			
			IData[] childMetaData = null;
			Object result = null;
			NSField ff = null;

			for (int i=0; i<n;i++)
			{
				Node item = nodes.item(i);
				if (item instanceof Element)
				{
					e = (Element)item;
					_context.setName(this.makeKey(e), depth);
					
					// ids are unique per element and pair each element's namespace scope push with
					// its pop.
					id++;
					int thisId = id;
				
					// First, deal with metadata such as namespace declarations at the element level,
					// and xsi:type hints.
					childMetaData  = preProcessMetaData(e,thisId);

					//Now, we distinguish between the case of a null value and
					// the field being null. A null field indicates that nothing
					// validating was possible, this may be OK if we are just
					// importing stuff w/o specifying a record type, and treating
					// the resulting data as more or less opaque without much
					// structure, but it could also be an error if we are
					// directed.
					
					ff = getFormatField(format,e); 

					if (this.directed && ff == null) {
						processError(CODE_DOCUMENTELEMENT_NOTFOUND,ValidationMessageBundle.MESSAGE_DOCUMENTELEMENT_NOTFOUND, mode);							
					}
									
					// A field of role 11 is replaced by its member whose partial name equals the
					// element key.
					if (ff != null && ff.role() == NSXmlHelper.ROLE_SUBSTITUTION) {
						NSField[] members = ((NSRecord)ff).getFields();
						for (int i2=0; i2<members.length; i2++) {
							if (makeKey(e).equals(members[i2].getPartialName())) {
								ff = members[i2];
								break;
							}
						}
					}
					result = convertXmlElement(e, depth+1, ff, childMetaData,thisId,mode);
				}	
			}
			// Now we place meta-data into the result.  The metadata of the last element found at the top
			// level is placed into the document IData ahead of the converted root element.
			
			// An unknown root is keyed by its name, as the literal form keys an unknown child.
			String name = (ff == null) ? "{1}" + makeKey(e) : ff.getName();
			IData[] parentDataArray = new IData[2];
			updateMetaEntry(parentDataArray, childMetaData,name,0,false);
			if (content != null)
			{
				IDataCursor contentCursor = content.getCursor();
				contentCursor.home();
				if (parentDataArray[0] != null)
				{
					contentCursor.insertBefore(INSTANCE,parentDataArray[0]);
				}
				if (parentDataArray[1] != null)
				{
					contentCursor.insertBefore(NAMESPACE,parentDataArray[1]);
				}
				addItemAfter(contentCursor,name,result);
				contentCursor.destroy();
			}
			return content;
		}

		
		// convertXmlElement converts any element whether it is an element which is the child of the root or nested
		// arbitrarily deeper.  Without a record the element is converted without validation; with a record its
		// attributes and children are checked against it.
		
		public Object convertXmlElement(Element input, int depth, NSField ft, IData[] returnedMetaData, int thisId, int mode)
		{
			ensureDepthCapacity(depth);
			curDepth = depth;
			hasError[curDepth] = false;
			_context.setName(this.makeKey(input), depth);
			NodeList nodes = input.getChildNodes();
			
			// Precount the number of element and characterdata children.
			// Create the StringBuilder as well so that all the work is done here.
			int ecount = 0;
			int tcount = 0;
			StringBuilder sb = new StringBuilder();
			// Text and CDATA content is appended; comments are neither text nor content.
			for (int i=0; i< nodes.getLength(); i++)
			{
				Node item = nodes.item(i);
				if (item instanceof Element) ecount++;
				else if ((item instanceof Text)) 
				{
					tcount++;
					sb.append(((CharacterData)item).getData());
				}
			}
				
			// If we do not have an NSRecord we will treat it as a nonvalidating tree.
			
			if (!(ft instanceof NSRecord))
			{
				// If there are no children, this is a simple text field
				if (ecount == 0) return sb.toString();
				// Use the special convert routine for this degenerate case.
				return formatWithoutType(input,ecount,sb.toString(), returnedMetaData);
			}
			
			NSRecord rec = (NSRecord)ft;
			NSField simple = null;
			
			NSField[] fields = rec.getFields();
			int model = rec.modelType();
			rec.isMixedText();
			boolean anyType = false;
			
			if (model == NSRecord.MODEL_TYPEWITHATTRIBUTES)
			{
				rec = null;
				for (int j=0; j< fields.length; j++)
				{
					if (fields[j] instanceof NSRecord)
					{
						if ((fields[j].role() == NSXmlHelper.ROLE_GROUP) || (fields[j].role() == NSXmlHelper.ROLE_SUBSTITUTION))
						{
							rec = (NSRecord)fields[j];
							break;
						}
					}
					else
					{
						if (fields[j].role() == NSXmlHelper.ROLE_SIMPLE)
						{
							simple = fields[j];
							break;
						}
					}
				}
				if (rec != null)
				{
					NSField[] fields2 = rec.getFields();
					for (int j=0; j< fields2.length; j++)
					{
						if (fields2[j].role() == NSXmlHelper.ROLE_SIMPLE)
						{
							simple = fields2[j];
							anyType = true;
							break;	
						}
					}
				}
				// Any child element or text, whitespace included, counts as content here, so only
				// an element without them gets through, as its attributes alone.
				if (rec == null && simple == null && ecount + tcount > 0)
				{
					if (!hasError[curDepth]) processError(CODE_EMPTYCONTENT_EXPECTED,ValidationMessageBundle.MESSAGE_EMPTYCONTENT_EXPECTED,mode);
					return null;
				}				
			}
			
			// If we are dealing with simpleType content, then we will look to the *simple node to get this information
			else if (model == NSRecord.MODEL_SIMPLE)
			{
                NSField[] fields2 = rec.getFields();
                for (int j=0; j< fields2.length; j++)
                {
                	if (fields2[j].role() == NSXmlHelper.ROLE_SIMPLE)
                	{
                		simple = fields2[j];
                		break;
                	}
                }
			}		
                
            // first do attributes
            IData attributes = processAttributes(input, ft, thisId, mode);
            Object content = (simple != null) ? sb.toString() : (rec == null) ? null : convertChildren(nodes,rec,depth,returnedMetaData,mode);
            nscxt.pop(thisId);
            // A type with attributes gives {*attributes, *simple} or {*attributes, {1}*group}.
            if (model == NSRecord.MODEL_TYPEWITHATTRIBUTES) return XmlData.createComplexValue(attributes, content);
			return content;

		}
		

		
		// convertChildren places the children of an element into an IData following the group structure of
		// the record.  If the content does not conform to the record, the children are returned in a
		// reformatted literal form of the original XML instead.
		

		Object convertChildren(NodeList nodes,NSRecord rec, int depth, IData[] parentMetaData,int mode)
		{
			boolean conforms = true;
			IData result = newData();
			
			IDataCursor rc = result.getCursor();
			
			ArrayDeque<GroupCursor> groups = new ArrayDeque<GroupCursor>();

			GroupCursor cur = new GroupCursor(rec,result,rc);
		
			// The caller's array is replaced, so child metadata is collected here and placed into
			// this element's own result.
			parentMetaData = new IData[2];
			
			int index = 0;
			// haveIt keeps the set of fields already seen in an unordered group
			HashSet<String> haveIt = null;
			IData fallback = newData();
			IDataCursor fbc = fallback.getCursor();
			
		    // Every child is also recorded in the fallback IData, which is used if the content turns out
		    // not to conform to the record.
			
			NSField particle;
			String baseName;
			String nodeName;
			loop:
			for (int i=0; i<  nodes.getLength(); i++)
			{
				Node item = nodes.item(i);
				
				if (item instanceof Element)
				{
					Element e = (Element)item;
					id++;
					int nextId = id;
					IData[] childMetaData = preProcessMetaData(e,nextId);
					NSField childTypeRec = getFormatField(rec, e);
					curDepth = depth;
					nodeName = this.makeKey(e);
					Object nodeValue = null;
									
					// In skip mode, or once the content has stopped conforming, children are only
					// recorded in document order so that the literal fallback stays complete.
					if (!conforms || mode == NSField.PC_SKIP)
					{
						nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
						fbc.insertAfter(nodeName, nodeValue);
						continue;
					}
	
					// Walk the group stack until the element is placed or the content is found not to conform.
					while (true)
					{
					switch (cur.modelType)
					{
	
					case 0:
						particle = cur.field;
	
						baseName = particle.getPartialName();
						if (baseName.equals(nodeName))
						{
							// count is the number of occurrences already placed for this particle.
							// With max 3, the first match stores a one-element array, later
							// matches grow that array, and the third pops back to the enclosing
							// group and advances its index.
							int ix = cur.count;
							final int max = particle.getMax();
							IDataCursor idc = groups.peekFirst().cursor;
							nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
							fbc.insertAfter(nodeName, nodeValue);
							Object formatValue = nodeValue;
							
							if (max > 1)
							{
								// The first occurrence always inserts its array, so later ones
								// grow this particle's entry.
								if (ix == 0) formatValue = makeArray(nodeValue);
								else { updateArray(idc,nodeValue,ix); formatValue = null; }
							}
							if (formatValue != null) idc.insertAfter(particle.getName(),formatValue);
							cur.count++;
							updateMetaEntry(parentMetaData, childMetaData,particle.getName(),cur.count-1,(max > 1));
							if(cur.count >= max)
							{
								cur = groups.pollFirst();
								if (cur == null) { conforms = false; break; }
								cur.index++;
								cur.outcome = 1;
								
							}
							
							
						}	
						else
						{
							// no name match, but it doesn't matter if this particle already has enough occurrences
							if (cur.count >= particle.getMin())
							{
								int count = cur.count;
	
								cur = groups.pollFirst();
								if (cur == null) { conforms = false; break; }
								cur.index++;
								
								if (count == 0) cur.outcome = 0; // we had no place yet in this group
								else cur.outcome = 1;
								continue;
							
							}
							else
							{
								// Below the minimum inside a choice group, the particle
								// is left unfilled rather than reported, and the element is
								// retried one level up.
								if (groups.peekFirst().modelType == NSRecord.MODEL_CHOICE)
								{
									int count = cur.count;
									cur = groups.pollFirst();
									if (cur == null) { conforms = false; break; }
									cur.index++;
									
									if (count == 0) cur.outcome = 0; // we had no place yet in this group
									else cur.outcome = 1;
									continue;							
								}
								// A nested group that has taken nothing in this occurrence and has
								// occurred often enough ends here, and the element is retried after it.
								GroupCursor g = groups.peekFirst();
								if (groups.size() > 1 && i == g.ePos && g.count >= g.field.getMin())
								{
									cur = endGroup(groups, groups.pollFirst(), i);
									continue;
								}
								nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
								fbc.insertAfter(nodeName, nodeValue);
								processError(CODE_INCORRECT_ELEMENT,ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT,mode);
	
								// From here on, the remaining children are only recorded in the
								// fallback.
								conforms = false;
								continue loop;
							}
						}
						break;					
	
	
					case NSRecord.MODEL_SEQUENCE:  
						if (cur.index == 0) cur.ePos = i;
						// All fields of this record have been tried, so the group occurs again or
						// control returns to the enclosing group.
						if (cur.index >= ((NSRecord)cur.field).getFieldCount())
						{
							cur = endGroup(groups, cur, i);
							if (cur == null) { conforms = false; break; }
							continue;
						}
						else
						{
							particle = ((NSRecord)cur.field).getField(cur.index);
							if (particle.role() == NSXmlHelper.ROLE_GROUP)
							{
								// The current group is pushed so that it can resume when the
								// nested particle is finished. A nested group gets its own IData
								// in the result, and a plain field gets a leaf cursor of model
								// type 0.
								groups.push(cur);
	
								// a nested group gets its own IData in the result, an array of them when it repeats
								IData sub = newData();
								cur.cursor.insertAfter(particle.getName(),particle.getMax() > 1 ? makeArray(sub) : sub);
								cur = new GroupCursor(particle,sub,sub.getCursor());
								continue;
							} else
							{
								groups.push(cur);
	
								cur = new GroupCursor(particle,null,null);
								continue;
							}
						}
					

					case NSRecord.MODEL_CHOICE: 
							particle = ((NSRecord)cur.field).getField(cur.index);
							if (cur.index == 0) cur.ePos = i;
							if (i > cur.ePos || cur.index >= ((NSRecord)cur.field).getFieldCount()) 
								{
								// the choice is over, whether an alternative took elements or none did
								cur = endGroup(groups, cur, i);
								if (cur == null) { conforms = false; break; }
								continue;
							}
							else
							{		
								if (particle.role() == NSXmlHelper.ROLE_GROUP)
								{
									groups.push(cur);
									
									// a nested group gets its own IData in the result
									IData sub = newData();
									cur.cursor.insertAfter(particle.getName(),particle.getMax() > 1 ? makeArray(sub) : sub);
									cur = new GroupCursor(particle,sub,sub.getCursor());
									continue;
								} else
								{
									groups.push(cur);
									cur = new GroupCursor(particle,null,null);
									continue;
								}
							}
							
					case NSRecord.MODEL_ALL:
						// Fields of this record are looked up under their "{1}" key. Each child
						// name may occur at most once. An unknown name makes the whole element
						// convert to null, and a repeated name ends processing of the remaining
						// children.
						NSField f = ((NSRecord)cur.field).getFieldByName("{1}"+nodeName);
						if (f == null) 
						{
							if (!hasError[curDepth]) processError(CODE_EXTRANEOUS_ELEMENT,ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT,mode);
							return null; // we scanned whole rec, and did not find this name, it is extra.
						} else 
						{
							
							if (haveIt == null) haveIt = new HashSet<String>();
							if (haveIt.contains(nodeName))
							{
								// we already have this once, it is thus extra
								if (!  hasError[curDepth])
								{
									processError(CODE_EXTRANEOUS_ELEMENT,ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT,mode);
									conforms = false;
								}
								break loop;
							}
							haveIt.add(nodeName);
							nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
							fbc.insertAfter(nodeName, nodeValue);
							cur.cursor.insertAfter(f.getName(), nodeValue);
							continue loop;
						}
						
					case NSRecord.MODEL_ANY:
	
						particle = cur.field;
						if (anyCheck(particle,nodeName))
						{
							// Wildcard content is converted with the particle's own process mode
							// instead of the caller's mode, and is stored as an IData holding
							// *ncName, *namespace and *content.
							nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,particle.process());
							fbc.insertAfter(nodeName, nodeValue);
							
							Object temp = makeAnyResult(nodeName,nodeValue);
							if (groups.peekFirst() == null) { cur = null; conforms = false; break; }
							groups.peekFirst().cursor.insertAfter(particle.getName(), temp);
							// Up to its maximum the wildcard takes further elements; then the
							// enclosing group goes on past it.
							if (++cur.count >= particle.getMax()) { cur = groups.pollFirst(); cur.index++; }
							
						}
						else if (cur.count > 0 && cur.count >= particle.getMin())
						{
							// the wildcard has its elements, so the element is tried past it
							cur = groups.pollFirst();
							cur.index++;
							continue;
						}
						else
						{
							nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
							fbc.insertAfter(nodeName, nodeValue);
							processError(CODE_INCORRECT_ELEMENT,ValidationMessageBundle.MESSAGE_INCORRECT_ELEMENT,mode);
							conforms = false;
							continue loop;
						}
	
						break;
	
					default:
						// a model with no case here takes no child elements
						nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
						fbc.insertAfter(nodeName, nodeValue);
						processError(CODE_EXTRANEOUS_ELEMENT,ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT,mode);
						conforms = false;
						continue loop;
					}
					if (!conforms && cur == null)
					{
						nodeValue = getNodeValue(e,childTypeRec,childMetaData,id,depth,mode);
						fbc.insertAfter(nodeName, nodeValue);
						
					}
					continue loop;
					}
				}
			}
	
			if (cur == null)
			{
				if (!hasError[curDepth]) 
				{
					processError(CODE_EXTRANEOUS_ELEMENT,ValidationMessageBundle.MESSAGE_EXTRANEOUS_ELEMENT,mode);
					conforms = false;
				}
			} 
			else 
			{
				if (cur.modelType == NSRecord.MODEL_ALL)
				{
					NSField[] fields = ((NSRecord)cur.field).getFields();
					for (int j=0;j<fields.length;j++)
					{
						NSField f = fields[j];
						String s = f.getPartialName();
						// A required field of an unordered group that never appeared is reported
						// once per depth.
						if (f.getMin() > 0 && (haveIt == null || !haveIt.contains(s)))
							if (!hasError[curDepth]) 
							{
								processError(CODE_MISSING_ELEMENT,ValidationMessageBundle.MESSAGE_MISSING_ELEMENT,mode);				
								conforms = false;
							}
						
					}
				}
				if (groups.size() > 0) cur = groups.peekLast();
	
			}
	
			if (!conforms)
			{
				// The content did not conform, so the literal fallback copy is reformatted instead.
				
				result = reformatData(fallback);
				
			} else result = cur.data;
			
			if (result != null)
			{
				
				final IDataCursor contentCursor = result.getCursor();
				contentCursor.home();
				if (parentMetaData[0] != null)
				{
					contentCursor.insertBefore(INSTANCE,parentMetaData[0]);
				}
				if (parentMetaData[1] != null)
				{
					contentCursor.insertBefore(NAMESPACE,parentMetaData[1]);
				}
				
			}
			return result;
		}

		
		// Converts a child element, resolving its record from a document type or from its xsi:type attribute.
		Object getNodeValue(Element e, NSField childTypeRec, IData[] childMetaData, int id, int depth, int mode)
		{
			// A field of role 11 is swapped for its member whose partial name matches this
			// element's key, as in convertXmlDocument.
			if (childTypeRec != null && childTypeRec.role() == NSXmlHelper.ROLE_SUBSTITUTION) {
				NSField[] childFieldList = ((NSRecord)childTypeRec).getFields();
				for (int i2=0; i2<childFieldList.length; i2++) {
					if (makeKey(e).equals(childFieldList[i2].getPartialName())) {
						childTypeRec = childFieldList[i2];
						break;
					} 
				}
			}
			
			Object errObj = null;
			// if an error is reported, errObj is the error within the context which can be used to reference this error later.
			
			if (directed && childTypeRec == null && mode > 0) {
				// errObj is the message this call added, taken by its position in the context's
				// error list.
				int errorNum = _context.errorCount();
				processError(CODE_ELEMENTDEFINITION_NOTFOUND,ValidationMessageBundle.MESSAGE_ELEMENTDEFINITION_NOTFOUND,mode);	
				if (_context.errorCount() > errorNum) errObj = _context.getMsg(errorNum);			
			}
			
			// if there is the xsi:type attr present, its type takes over the record.
			String type = getXsiType(childMetaData[0]);
			if (type != null) {
				childTypeRec = getFieldForType(type);
			}
			
			return convertXmlElement(e, depth+1,childTypeRec, childMetaData,id,mode);
		}

		// Ends an occurrence of the group g, which is off the stack. While its maximum allows, a nested
		// group that took elements in it occurs again, with its own IData added to the array in the
		// enclosing group. Otherwise an occurrence that took nothing is dropped from the result, and
		// the enclosing group goes on past g; null when there is none.
		GroupCursor endGroup(ArrayDeque<GroupCursor> groups, GroupCursor g, int i)
		{
			GroupCursor parent = groups.peekFirst();
			if (parent == null) return null;
			if (i > g.ePos && g.count + 1 < g.field.getMax())
			{
				g.count++;
				g.index = 0;
				g.data = newData();
				g.cursor = g.data.getCursor();
				updateArray(parent.cursor, g.data, g.count);
				return g;
			}
			if (i == g.ePos && g.count == 0) parent.cursor.delete();
			else if (i == g.ePos) parent.cursor.setValue(Arrays.copyOf((IData[])parent.cursor.getValue(), g.count));
			groups.pollFirst();
			parent.index++;
			return parent;
		}

		// Data objects that have more than one instance are turned into arrays, Strings and IDatas for the most part are supported.
		Object[] makeArray(Object value)
		{
			if (value instanceof String) return new String[] { (String)value } ;
			else if (value instanceof IData) return new IData[] { (IData)value } ;
			return new Object[] { value };
		}

		
		void updateArray(IDataCursor idc, Object value, int index)
		{
			
			// The cursor must rest on the entry holding the array built so far, and index is its
			// current length. Example: ["a", "b"] with index 2 and "c" becomes ["a", "b", "c"]. An
			// entry of any other type is replaced by null.
			Object o = idc.getValue();
			Object[] res;
			if (o instanceof String[])
			{
				final String[] temp = new String[index+1];
				System.arraycopy((String[])o, 0, temp, 0,index);
				temp[index] = (String)value;
				res = temp;
			}
			else if (o instanceof IData[])
			{
				final IData[] temp = new IData[index+1];
				System.arraycopy((IData[])o, 0, temp, 0,index);
				temp[index] = (IData)value;
				res = temp;
			}
			else if (o instanceof Object[])
			{
				res = Arrays.copyOf((Object[])o, index+1);
				res[index] = value;
			} else res = null;
			
			idc.setValue(res);
		}
		
		// The input is an IData of the children in document order.  The output gets keys "{x}keyname" where
		// for each distinct key, x counts from 1 the runs of that key.  Consecutive entries with the same
		// key are turned into an array.
		
		IData reformatData(IData input)
		{
			IDataCursor ic = input.getCursor();
			IData output = newData();
			IDataCursor oc = output.getCursor();
			HashMap<String, Integer> id = new HashMap<String, Integer>();
	
			String prev = null;
			
			String key;
			Object val;
			
			Object prevVal = null;
			int arrayCount = 0;
			ArrayList<Object> items = new ArrayList<Object>();
			
			while (ic.next())
			{
				key = ic.getKey();
				val = ic.getValue();
				// Only directly adjacent duplicates are merged; a key that returns after another
				// key starts a new run with the next number.
				if (key.equals(prev))
				{
					// create the array candidate case
					if (items.size() == 0) items.add(prevVal);
					items.add(ic.getValue());
				} 
				else
				{
					// if we had a previous match, turn the value into an array or ground the "array" of size 1
					if (prev != null)
					{
						Integer ix = id.get(prev);
						if (ix == null) ix = new Integer(1);
						else ix = ix + 1;
						id.put(prev, ix);
						if (items.size() > 0) { prevVal = items.toArray(); items.clear(); }
						oc.insertAfter("{"+String.valueOf(ix)+"}"+prev,prevVal);
					}
					prev = key;
					prevVal = val;
				}
			}
			// and finally ground any array candidate left over at the end
			if (items.size() > 0) { prevVal = items.toArray(); items.clear(); }
			if (prev != null)
			{
				Integer ix = id.get(prev);
				if (ix == null) ix = new Integer(1);
				else ix = ix + 1;
				oc.insertAfter("{"+String.valueOf(ix)+"}"+prev,prevVal);
			}
			oc.destroy();
			return output;
		}
		
		
		String getXsiType(IData metaData)
		{
			if (metaData == null) return null;
			String answer = null;
			IDataCursor idc = metaData.getCursor();
			if (idc.first("type")) answer = (String)idc.getValue();
			idc.destroy();
			return answer;
		}
		
		NSField getFieldForType(String type)
		{
			QName qn = QName.create( XmlDataHelper.getXmlNamespaceNull( type ), XmlDataHelper.getNCName( type ) );
		
			NSName n = SchemaDoctypeRegistry.resolve( qn, _doctypeDomain,  SchemaDoctypeRegistry.KIND_TYPE);
			
			if (n == null) return null;
			return (NSField)_ns.getNode(n);
		}
		
		
		boolean anyCheck(NSField f, String itemName)
		{
			// todo: make the tester handle deeper namespaces sets one day
			if (itemName.equals("*simple")) return false;
			String itemNS = XmlDataHelper.getXmlNamespace(itemName);
			if (itemNS.isEmpty()) itemNS = null;
			return f.isAny(itemNS);	
		}
		

		IData makeAnyResult(String name, Object value)
		{
			IData result = newData();
			IDataCursor idc = result.getCursor();
			String ncName = XmlDataHelper.getNCName(name);
			String namespace = XmlDataHelper.getXmlNamespace(name);
			
			idc.insertAfter("*ncName",ncName);
			idc.insertAfter("*namespace",namespace);
			idc.insertAfter("*content",value);
			
			idc.destroy();
			return result;
		}

		// Conversion of element content that has no record; not supported, always returns null.
		
		Object formatWithoutType(Element in, int ecount, String s, IData[] childMetaInfo)
		{
		
			return null;
		}
	
		// Formats a list of items without a record; duplicate consecutive children are formatted into arrays.
		// The calculation of the content is done in a linear scan of the items.
		
		Object formatWithoutRecord(XmlInfoSetToXmlData.ItemList items)
		{
			if (items.size() == 0) return "";

			if (items.name(0).equals("*simple")) return items.value(0);
			
			IData content = newData();
			IDataCursor contentCursor = content.getCursor();
			
			HashMap<String, Integer> particleId = new HashMap<String, Integer>();
			IData[] ourMetaInfo = new IData[2];
			String prevName = "";
			Object prevItem = null;
			String prevBaseName = null;
			int repeatChild = 0;
			Integer id;
			
			for (int i=0; i<items.size(); i++)
			{

				String baseName = items.name(i);
				
				Object curItem = items.value(i);
				IData[] childMetaInfo = items.metaData(i);
				
				id = particleId.get(baseName);
				if (id == null)
				{
					id = new Integer(1);
					particleId.put(baseName,id);
				}
				
				String curName = "{"+id+"}"+baseName;
				if (curName.equals(prevName)) repeatChild++;
				else { repeatChild = 0;  
				if (prevBaseName != null)
				{
					// A base name's run number is only increased when its run ends, so the next
					// run of the same name gets the following number.
					int pid = particleId.get(prevBaseName).intValue();
					particleId.put(prevBaseName, pid+1);
				}
				prevBaseName = baseName;
				}
				
				if (curName.equals(prevName)) 
				{
					if (prevItem instanceof ArrayList<?>) ((ArrayList<Object>)prevItem).add(curItem);
					else 
					{
						ArrayList<Object> temp = new ArrayList<Object>();
						temp.add(prevItem);
						temp.add(curItem);
						prevItem = temp;
					}
				} else
				{
					if (prevItem != null) 
					{
						if (prevItem instanceof ArrayList<?>)
						{
							ArrayList<Object> al = (ArrayList<Object>)prevItem;
							addItemAfter(contentCursor, prevName, al.toArray(new Object[al.size()]));
						}
						else addItemAfter(contentCursor,prevName,prevItem);
					}
					prevName = curName;
					prevItem = curItem;

				}
				updateMetaEntry(ourMetaInfo, childMetaInfo,curName,repeatChild,false);
				
			}
			
			if (prevItem != null) 
			{
				if (prevItem instanceof ArrayList<?>)
				{
					ArrayList<Object> al = (ArrayList<Object>)prevItem;
					addItemAfter(contentCursor, prevName, al.toArray(new Object[al.size()]));
				}
				else addItemAfter(contentCursor,prevName,prevItem);
			}
			
			contentCursor.home();
			
			if (ourMetaInfo[0] != null)
			{
				contentCursor.insertBefore(INSTANCE,ourMetaInfo[0]);
			}
			if (ourMetaInfo[1] != null)
			{
				contentCursor.insertBefore(NAMESPACE,ourMetaInfo[1]);
			}
			contentCursor.destroy();
			return content;

		}
		

		// Collects the xsi: attributes (index 0) and the xmlns attributes (index 1) of an element into
		// IData entries, registers the namespace declarations and resolves the prefix of an xsi:type value.
		//
		// return value will be an array of length 2 of IData entries with possibly null IData entries.
		
		IData[] preProcessMetaData(Element input, int thisId)
		{
			final IData[] metaInfo = new IData[2];
			
			NamedNodeMap atts = input.getAttributes();
			
			for (int i=0; i<atts.getLength(); i++)
			{
				Attr at = (Attr)atts.item(i);
				String nsuri = at.getNamespaceURI();
				if (nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance"))
				{
					makeSimpleEntry(at, metaInfo, 0);
				}
				else if (nsuri != null && nsuri.equals("http://www.w3.org/2000/xmlns/"))
				{
					makeSimpleEntry(at, metaInfo, 1);
				}
			}
		
			// If there was an xsi:type attr un-namespace-ify this guy and be sure it reflects the namespace
			// in effect based on the element's scope.

			nscxt.push(metaInfo[1],thisId);

			if (metaInfo[0] != null)
			{
				IDataCursor tc = metaInfo[0].getCursor();
				if (tc.first("type"))
				{
					// Example: "p:T" with p bound to urn:x becomes "T#urn:x". An unprefixed "T"
					// becomes "T#urn:d" only when a default namespace urn:d is in scope. A leading
					// colon gives x == 0 and is treated as unprefixed.
					String typeName = ((String)tc.getValue()).trim();
					int x = typeName.indexOf(":");
					if (x > 0)
					{
						String px = typeName.substring(0,x);
						String nsuri = nscxt.getNSForPrefix(px);
						if (nsuri == null) throw new RuntimeException("Unexpected bad dom model received");
						
						tc.setValue(typeName.substring(x+1)+"#"+nsuri);
					} 
					else 
					{
						String nsuri = nscxt.getNSForPrefix("");
						if (nsuri != null) tc.setValue(typeName+"#"+nsuri);
						
						// else, default namespace is not declared, doesn't need namespacification.
					}
				}
				tc.destroy();
			}
			return metaInfo;
		}
		
		

		// Collects the ordinary attributes of an element into an IData and reports extraneous attributes
		// and missing required attributes against the *anyAttribute and *attributes definitions of the record.

		IData processAttributes(Element input, NSField format, int thisId, int mode)
		{
			IDataCursor resultCursor = null;
			IData result = null;
			
			boolean haveRecordForElement = (format != null);
			NSRecord rec = null;
			if (format instanceof NSRecord) rec = (NSRecord)format;
			NSField anyAt = null;
			NSRecord attFields = null;
			if (rec != null)
			{
				anyAt = rec.getFieldByName("*anyAttribute");
				attFields = (NSRecord)rec.getFieldByName("*attributes");
			}
			NamedNodeMap atts = input.getAttributes();
			
			HashSet<String> haveIt = new HashSet<String>();
			
outerloop:	for (int i=0; i<atts.getLength(); i++)
			{
				boolean valid = true;
				
				Attr at = (Attr)atts.item(i);
				String nsuri = at.getNamespaceURI();
				// xsi: and xmlns attributes are skipped here because preProcessMetaData has
				// already collected them.
				if ((nsuri != null && nsuri.equals("http://www.w3.org/2001/XMLSchema-instance")) 
						|| (nsuri != null && nsuri.equals("http://www.w3.org/2000/xmlns/"))) continue outerloop;

				if (result == null) { result = newData(); resultCursor = result.getCursor(); }
				
				String atName = this.makeKey(at);
				
		        // When *anyAttribute is present, attributes are checked only against the wildcard
		        // and *attributes is not consulted. Without any record, every attribute is
		        // accepted.
		        if ( anyAt != null )
				{
					if ( !anyCheck( anyAt,atName))
					{
						// attribute does not match spec so it is an extra attribute.
						valid = false;
					}
				}
				else
				{
					if ((attFields != null && attFields.getFieldByName(atName) != null)); //ok, schema describes it,
					else
					{
						if (!haveRecordForElement)  // without a record there is nothing to match against.
						{
						}
						else
						{
							// no match either on key or type.
							
							valid = false;
						}
					}
				}
				
				// Attributes are keyed "local#uri" when they have a namespace URI, otherwise by
				// their local name.
				addItemAfter(resultCursor, at.getNamespaceURI(), at.getLocalName(), at.getValue());
				haveIt.add(atName);
				
				if (!valid)
				{
					if (!hasError[curDepth])
					{
						processError(CODE_EXTRANEOUS_ATTRIBUTE, ValidationMessageBundle.MESSAGE_EXTRANEOUS_ATTRIBUTE, mode);
					}
				}
			}
						
			if (attFields != null) for (int i=0; i<attFields.getFieldCount(); i++)
			{
				NSField f = attFields.getField(i);
				String s = f.getPartialName();
				// schema specifies a required attribute that is not found.
				if (f.getMin() > 0 && (!haveIt.contains(s)))
				{
					processError(CODE_MISSING_ATTRIBUTE,ValidationMessageBundle.MESSAGE_MISSING_ATTRIBUTE,mode);
				}
			}
			
			
			if (resultCursor != null) resultCursor.destroy();
			return result;
		}
		
		
		void makeSimpleEntry(Attr a, IData[] infoList, int i)
		{
			IData d = infoList[i];
			if (d == null)
			{
				d = newData();
				infoList[i] =d;
			}
			
			IDataCursor idc = d.getCursor();
			idc.last();
			
			// if this originated from an xmlns attr, this maps to "" and stays symmetrical with the conversion back through the serializer.
			String atLocal = a.getLocalName();
			// A default declaration (xmlns="...") is stored under "" and a prefixed one (xmlns:p)
			// under "p".
			if (atLocal.equals("xmlns")) atLocal = "";
			addItemAfter(idc,atLocal,(a.getValue()));
		}
		
		
		
		

		// Inserts the metadata of a child under its name into the parent metadata; repeated children
		// are collected into an IData array.
		
		void updateMetaEntry(IData[] parentDataArray, IData[] childDataArray, String name, int repeat, boolean isArray)
		{
			// Slot 0 holds xsi: attributes and slot 1 holds xmlns declarations; each slot is
			// merged on its own.
			for (int i=0; i<parentDataArray.length; i++)
			{
				if (childDataArray != null && childDataArray[i] != null)
				{
					final IData childData = childDataArray[i];
					IData parentData = parentDataArray[i];
					if (parentData == null)
					{
						parentData = newData();
						parentDataArray[i] = parentData;
					}
					
					final IDataCursor idc = parentData.getCursor();
					
					// A single child node adds the data in that node directly. Multiple, identical children are added as arrays

					if (repeat == 0 && !isArray) 
					{
						idc.last();
						idc.insertAfter(name,childData);
					}
					else 
					{
						
						Object curEntry = null;
						if (idc.first(name))
						{
							curEntry = idc.getValue();
						} 
						IData[] temp = new IData [repeat+1];
						if (curEntry instanceof IData) 
						{
							temp[0] = (IData)curEntry; 
							temp[repeat] = childData;
						}
						else if (curEntry instanceof IData[]) 
						{
							System.arraycopy((IData[])curEntry, 0, temp, 0,repeat);
							temp[repeat] = childData;
						}
						else if (curEntry == null)
						{
							temp[repeat] = childData; 
						}
						else
						{
							temp[repeat] = childData;
						}
						if (curEntry != null) idc.setValue(temp);
						else idc.insertAfter(name,temp);
					}
				}
			}
		}
		

		
		
		void processError(String code, String message, int mode)
		{
			// errors are only recorded in strict mode
			if (mode != NSField.PC_STRICT) return;
			
			_context.addError(code, new LocalizedMessage(ValidationMessageBundle.class, message, null));
			errorCount++;
			hasError[curDepth] = true;
		}
		
		public IData convert(XMLStreamReader input, IData output)
		{
			return null;			
		}


		private void ensureDepthCapacity(int depth) {
			if (depth >= hasError.length) {
				// The array at least doubles. Example: length 1000 at depth 1000 grows to 2000,
				// and depth 5000 grows it to 5001.
				hasError = Arrays.copyOf(hasError, Math.max(depth + 1, hasError.length * 2));
			}
		}


		private String makeKey(Element n) {
	        // An empty namespace URI is treated like none. Example: item in urn:a gives
	        // "item#urn:a", and item with no namespace gives "item".
	        final String nsuri = n.getNamespaceURI();
	        if (nsuri != null && !nsuri.isEmpty()) return (n.getLocalName() + "#" + nsuri);
	        else return (n.getLocalName());
		}


		private String makeKey(Attr a) {
	        final String nsuri = a.getNamespaceURI();
	        if (nsuri != null && !nsuri.isEmpty()) return (a.getLocalName() + "#" + nsuri);
	        else return (a.getLocalName());
		}

		NSField getField(Element e)
		{
			
			if (_doctypeDomain == null) return null;
			QName qn = QName.create(e.getNamespaceURI(),e .getLocalName());
			NSName n = SchemaDoctypeRegistry.resolve( qn, _doctypeDomain,  SchemaDoctypeRegistry.KIND_ELEMENT);
			
			if (n == null) return null;
			else return (NSField)_ns.getNode(n);

			
		}


		NSField getFormatField(NSField r, Element e)
		{
			NSField f = getField(e);
			if (f != null) 
			{
				// A document-level definition of role 11 is represented by its first field.
				if (f.role() == NSXmlHelper.ROLE_SUBSTITUTION) return ((NSRecord)f).getField(0);
				else return f;
			}
			// else need to look for this element within the record
			if (!(r instanceof NSRecord)) return null;
			
			// Without a document-level match, the element is looked up by its "local#uri" key
			// among the record's local elements.
			HashMap<String,NSField> map = ((NSRecord)r).getLocalElements();
			return (map.get(this.makeKey(e)));	
		}
		
		
		IData newData()
		{
			return IDataFactory.create();
		}
		
		
		
		boolean isEmptyArray(Object o)
		{
			if (!(o instanceof Object[])) return false;
			return ((Object[]) o).length == 0;
		}
		
		
		boolean isEmptyIData(Object o)
		{
			// True only for an IData that has no entries, and false for null or anything else.
			if (o == null) return false;
			if (!(o instanceof IData)) return false;
			IDataCursor idc = ((IData)o).getCursor();
			boolean res = idc.first();
			idc.destroy();
			return !res;
		}
		
		
		boolean isWhiteSpace(String s)
		{
			return s.replace("\n", " ").replace("\r", " ").replace("\t", " ").trim().length() == 0;
		}
		
		
		void addItemAfter(IDataCursor idc, String nsuri, String ncname, Object value)
		{
			if (nsuri == null) idc.insertAfter(ncname, value);
			else idc.insertAfter(ncname+"#"+nsuri, value);
		}		
		
		void addItemAfter(IDataCursor idc, String name, Object value)
		{
			idc.insertAfter(name, value);
		}		
		

		
		class GroupCursor
		{
			/**
			 * A particle with no IData of its own (a field, or an element's record) keeps
			 * modelType 0 and is handled as a single particle, unless it is a wildcard (8).
			 * count tracks its occurrences, index the next field of a record, and ePos the
			 * child position where the current occurrence of a group began.
			 */
			GroupCursor(NSField field, IData data, IDataCursor cursor)
			{
				this.field = field;
				this.cursor = cursor;
				this.data = data;
				this.index = 0;
				if (field instanceof NSRecord && (data != null || ((NSRecord)field).modelType() == NSRecord.MODEL_ANY)) 
				{
					modelType = ((NSRecord)field).modelType();
				}
			}
			NSField field;
			IData data;
			int index;
			int modelType;
			IDataCursor cursor;
			int count = 0;
			Object[] result;
			int ePos;
			int outcome;
		}

	}
