/*
 * Converts compiled XML schemas into namespace nodes and registers them. Convert either compiles
 * the raw xsd data or takes the given NSSchema array, then records substitution-group membership
 * for every schema before any node is built, because createGlobalElement and populateComplexModel
 * look that table up across schemas. It then fills four name-keyed maps (complex types, elements,
 * root records, attributes), flattens them with getItems and registers them through formalize.
 * Errors build up in _errors, and isSuccessful only reports whether that list is empty. Node names
 * follow the pattern ifcName.cleanedNamespace[.folder].name.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSFieldRef;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSXmlHelper;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.Any;
import com.wm.lang.schema.AnyAttribute;
import com.wm.lang.schema.ComplexModel;
import com.wm.lang.schema.ComplexType;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.Empty;
import com.wm.lang.schema.Mixed;
import com.wm.lang.schema.Model;
import com.wm.lang.schema.Schema;
import com.wm.lang.schema.SimpleModel;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.SimpleTypeUtil;
import com.wm.lang.schema.WmAttribute;
import com.wm.lang.schema.WmAttributeRef;
import com.wm.lang.schema.WmComplexType;
import com.wm.lang.schema.WmComplexTypeRef;
import com.wm.lang.schema.WmElement;
import com.wm.lang.schema.WmElementRef;
import com.wm.lang.schema.conv.resources.ConverterMessageBundle;
import com.wm.lang.schema.util.Iterator;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

public class XmlDocumentConverter {

    /**
     * QNames for base64Binary in the 2001 and 2000/10 XML Schema namespaces.
     */
    final static QName BASE64BINARY_2001 = QName.create( "http://www.w3.org/2001/XMLSchema", "base64Binary" );
    final static QName BASE64BINARY_2000 = QName.create( "http://www.w3.org/2000/10/XMLSchema", "base64Binary" );

    // folder and key names used for the generated nodes
    public static final String SCHEMA_FOLDER             = "schemas";
    public static final String TYPES_FOLDER              = "complexTypes";
    public static final String ELEMENTS_FOLDER           = "elements";
    public static final String ATTRIBUTES_FOLDER         = "attributes";
    public static final String SCHEMA_NODENAME           = "schema";
    public static final String NS_RECORDS                = "NSRECORDS";
    public static final String NOXMLNS                   = "noNamespace";

    /**
     * Mutable static flag shared by every instance; the code here never reads it.
     */
    public static boolean merge = false;

    /**
     * Lookup from the string keys "1", "2" and "3" to the whitespace handling names; it is filled
     * once when the class loads.
     */
    static final HashMap<String,String> wsCoding = new HashMap<String,String>();
    static {
	wsCoding.put("1", "collapse");
	wsCoding.put("2", "replace");
	wsCoding.put("3", "preserve");
    }

    // cache of target namespace -> namespace with the characters forbidden in NSNames replaced
    HashMap<String,String>  cleanXmlNs = new HashMap<String,String>();
    Pattern                 pattern     = Pattern.compile("[^A-Za-z0-9_]");		// forbidden characters in NSNames

    Namespace               _ns;
    NSPackage               _pkg;
    String                  _ifcName;
    IData[]                 _xsdArray;			// xsd -> idata[]
    boolean                 _verbose;
    Locale                  _locale;
    String                  _schemaDomain;		// for type evaluation
    String                  _doctypeDomain;
    String                  _originURI;
    boolean                 _xercesValidation;
    NSSchema[]              _schemas;
    NSXmlHelper             _helper;
    /**
     * Maps a substitution-group head's QName to a space-separated list of the QName strings of its
     * substitutes. createSubstitutionInfo builds it; findElement and stringToQName split each
     * entry at '#'.
     */
    HashMap<QName,String>   subsBy = new HashMap<QName,String>();

    /**
     * Filled only by buildTypeDerivationMap, which must be given non-null maps before it is
     * called.
     */
    HashMap<QName,HashSet<QName>> _derivedTypeIndex;		// super type -> the types derived from it
    HashSet<QName>		  _derivedList;			// the list of derived types
    boolean			_optimizeForBase64Binary;

    // generated nodes, keyed by name
    HashMap<String,NSField> _types      = new HashMap<String,NSField>();
    HashMap<String,NSField> _elements   = new HashMap<String,NSField>();
    HashMap<String,NSField> _roots      = new HashMap<String,NSField>();
    HashMap<String,NSField> _attributes = new HashMap<String,NSField>();

    /**
     * Each entry is a Values holding errorCode and errorMessage; isSuccessful is true only while
     * _errors is empty.
     */
    Vector<Values>          _errors      = new Vector<Values>();
    Vector<Values>          _warnings    = new Vector<Values>();


    /**
     * Takes raw xsd data and leaves _schemas null, so Convert compiles it first.
     */
    public XmlDocumentConverter(   Namespace ns, NSPackage pkg, String ifcName, IData[] xsdArray, boolean verbose
    ,   Locale locale, String schemaDomain, String doctypeDomain, String originURI, boolean xercesValidation )
    {
        this._ns          = ns;
        this._pkg         = pkg;
        this._ifcName     = ifcName;
        this._xsdArray    = xsdArray;
        this._verbose     = verbose;
        this._locale      = locale;
        this._doctypeDomain = doctypeDomain;
        this._schemaDomain  = schemaDomain;
        this._originURI     = originURI;
        this._xercesValidation = xercesValidation;
	// The helper uses the same namespace and domains as the converter and is given the origin URI
	// for the nodes it builds.
	this._helper      = new NSXmlHelper( ns, schemaDomain, doctypeDomain );
	this._helper.setURI( originURI );
    }

    /**
     * Takes schemas that are already compiled, so Convert skips the compile step and _xsdArray
     * stays null.
     */
    public XmlDocumentConverter(   Namespace ns, NSPackage pkg, String ifcName, NSSchema[] schemaArray, boolean verbose
    ,   Locale locale, String schemaDomain, String doctypeDomain, String originURI, boolean xercesValidation )
    {
        this._ns          = ns;
        this._pkg         = pkg;
        this._ifcName     = ifcName;
        this._schemas     = schemaArray;
        this._verbose     = verbose;
        this._locale      = locale;
        this._schemaDomain  = schemaDomain;
        this._doctypeDomain = doctypeDomain;
        this._originURI     = originURI;
        this._xercesValidation      = xercesValidation;
	this._helper      = new NSXmlHelper( ns, schemaDomain, doctypeDomain );
	this._helper.setURI( originURI );
    }

    /**
     * Returns the compiler's output (or a fresh Values when schemas were given) with the
     * converter's keys copied over it: NS_RECORDS, isSuccessful as the string "true" or "false",
     * errors and converterWarnings when present, and schemaArray only when conversion and
     * registration both succeed.
     */
    public Values Convert()
	throws WMDocumentException, IOException, Exception
    {
	boolean successful;

	NSSchema		schema;
	NSField[]		items;
	Values			converted = new Values();

	if ( this._schemas == null ) {
	    // The interface name also serves as the schema node name handed to the compiler.
	    NSName schemaNodeName = NSName.create( _ifcName );
	    converted = XSDCompiler.compile(
		this._ns, this._pkg, schemaNodeName, this._xsdArray
	    ,   false, this._verbose, true, this._locale
	    ,   _schemaDomain, _originURI, _xercesValidation, true );

        // On a failed compile the compiler's result is returned as is, minus the schema array, and
        // no conversion is attempted.
        successful = converted.getBoolean("isSuccessful");
        if ( !successful ) {
	    converted.remove( "schemaArray" );
            return converted;
        }
        this._schemas = (NSSchema[]) converted.get("schemaArray");
	    // The array is removed here so it reappears in the output only at the success branch
	    // further down.
	    converted.remove( "schemaArray" );	// not needed at this point
	}
	Values result = new Values();

        try {
            // The substitution pass covers every schema before any node is built, because an
            // element in one schema can be a substitute for a head in another.
            for (int i=0; i<_schemas.length; i++) {
                schema = _schemas[i];
                createSubstitutionInfo(schema.elements(), schema.getTargetNamespace());
            }

	    for (int i=0; i<_schemas.length; i++) {
	        schema = _schemas[i];
	        encodeAsXmlRecords(schema);
	    }

            // Registration happens only when no error has been recorded during encoding.
            if (isSuccessful()) {
		items = getItems();
		result.put(NS_RECORDS,items);

                // register the generated nodes in the namespace
                formalize(this._ns,items,_originURI);

                // if error during formalize, be sure to cleanup the _ns
                if ( !isSuccessful() )
                    delete( this._ns, this._schemas );
                else
                    result.put( "schemaArray", this._schemas );
	    } else {
	        // On failure the compiled schema nodes are removed from the namespace again.
	        delete( this._ns, this._schemas );
	    }

        } catch( LocalizedException lx ) {
            // A LocalizedException (a content type that cannot be converted) is recorded under
            // CONV-001, then the schemas are deleted and the exception is rethrown.
            addError("CONV-001", new LocalizedMessage(ConverterMessageBundle.class,ConverterMessageBundle.CONTENT_TYPE_RECURSION,"",lx.getLocalizedMessage()));
            delete( this._ns, this._schemas );
            throw lx;
        } catch( Exception x ) {
            delete( this._ns, this._schemas );
            throw x;
        } finally {
            // The finally block fills result even when an exception is thrown, but then result is
            // not returned. A null error array means nothing was recorded.
            IData[] errors = getErrors();
            if ( errors != null ) {
                result.put( "isSuccessful", "false" );
                result.put( "errors", errors );
            } else {
                result.put( "isSuccessful", "true" );
            }
            IData[] warnings = getWarnings();
            if ( warnings != null )
                result.put( "converterWarnings", warnings );
        }
	// Converter keys overwrite any compiler keys with the same name.
	converted.copyFrom( result );
        return converted;
    }

    // converts the global elements, complex types and attributes of a schema
    void encodeAsXmlRecords( NSSchema schema ) throws NSException {
        // The target namespace chooses the folder path for every node built from this schema;
        // empty categories are skipped.
        String xmlns = schema.getTargetNamespace();
        if (schema.elements().hasMoreElements()) {
            createGlobalElements(schema.elements(), xmlns);
        }
        if (schema.types().hasMoreElements()) {
            createGlobalTypes(schema.types(), xmlns);
        }
        if (schema.attributes().hasMoreElements()) {
            createGlobalAttributes(schema.attributes(), xmlns);
        }
    }

    /**
     * For each element e and each head q in e's substitutableFor set, appends e's QName string to
     * subsBy[q]. Example: if B and C are both substitutable for A, subsBy[A] ends up as the
     * strings of B and C joined by a space. Any non-element entry throws.
     */
    void createSubstitutionInfo (Enumeration en, String xmlns) throws NSException {
        while ( en.hasMoreElements() ) {
            Object o = en.nextElement();
            if ( !(o instanceof WmElement) )
                throw new RuntimeException( "*** should never happen -- got a non-element ***" );

            WmElement e = (WmElement)o;

            com.wm.lang.schema.util.HashSet hs = e.getSubstitutableFor();

            if (hs != null) {
                Iterator i = hs.iterator();

                while (i.hasNext()) {
                    QName q = (QName) i.next();
                    String s = subsBy.get(q);
                    if (s == null) {
                        s = e.getQName().toString();
                    } else {
                        s = s + " " + e.getQName();
                    }
                    subsBy.put (q, s);
                }
            }
        }
    }

    // creates the element node and its root record for each global element
    void createGlobalElements( Enumeration en, String xmlns ) throws NSException {
        while ( en.hasMoreElements() ) {
            Object o = en.nextElement();
            if ( !(o instanceof WmElement) )
                throw new RuntimeException( "*** should never happen -- got a non-element ***" );

            WmElement e = (WmElement)o;
            // Depending on substitutes and content type, this yields a wrapper record, a bare
            // field or a substitution record.
            NSField f = createGlobalElement( e.getName(), e.getType(), xmlns );

            if ( e.getDefaultValue() != null )
                f.setSchemaDefaultValue( e.getDefaultValue() );
            if ( e.getFixedValue() != null )
                f.setSchemaFixedValue( e.getFixedValue() );
            // The element node is named ifcName.cleanNs.elements.name.
            f.setNSName( getElementNSName( xmlns, e.getName() ) );

            // Builds the head list as " n1 n2" from the heads' element NSNames; substring(1) drops
            // the leading space, giving "n1 n2".
            com.wm.lang.schema.util.HashSet hs = e.getSubstitutableFor();
            if (hs != null) {
                Iterator i = hs.iterator();
                StringBuilder sb = new StringBuilder();

                while (i.hasNext()) {
                    QName q = (QName) i.next();
                    sb.append(" " + getElementNSName(q.getNamespace(), q.getNCName()).toString());
                }
                if (sb.length() > 0) {
                    f.setSubstitutionGroupParents(sb.toString().substring(1));
                }
            }

            f.setNillable(e.isNullable());

            // A later global element with the same QName string replaces the earlier node.
            this._elements.put(e.getQName().toString(),f);

	    // the root record refers to the element node
	    NSRecord rec = (NSRecord)_helper.createTypeStructure( "", false, 2, (byte)0x03 );
	    rec.setModelType( NSRecord.MODEL_SEQUENCE );
	    // Root records have no folder segment: ifcName.cleanNs.name.
	    rec.setNSName( getRootNSName(xmlns, e.getName()) );

	    // complex elements are referenced with a complex element ref, simple ones with a simple ref,
	    // named by the element's qualified name like the data converted for it
            NSField f2 = null;
	    // Wrapper and substitution records are NSRecords and get a complex element ref; plain
	    // simple elements get a simple ref.
	    if (f instanceof NSRecord) {
	        f2 = _helper.createComplexElementRef( e.getQName().toString(), f.getNSName() );
	    } else {
	        f2 = _helper.createSimpleElementRef( e.getQName().toString(), f.getNSName() );
	    }

	    rec.addField( f2 );
	    // Roots are keyed by qualified name, like element nodes.
	    this._roots.put(e.getQName().toString(),rec);
        }
    }

    // wraps a complex global element; an element heading a substitution group gets a substitution record
    // holding the element and references to all its substitutes
    NSField createGlobalElement( String ncName, ContentType ct, String xmlns ) throws NSException {
        // The element's own QName is the key under which its substitutes were stored.
        QName qn = QName.create(xmlns, ncName);
        String subs = subsBy.get(qn);
        NSField f  = createElement( ncName, ct, xmlns );  // the real definition

        // Only record-valued elements without substitutes are wrapped. A non-record without
        // substitutes is returned bare, and any element that heads a group becomes a substitution
        // record whatever its content.
        if (f instanceof NSRecord && subs == null) {

            // The wrapper carries the inner field's NCName and the element role, and both sides
            // are flagged as wrapper and wrapped.
            NSRecord wrapper =  (NSRecord)_helper.createTypeStructure(
                f.getNCName(), false, 2, NSXmlHelper.ROLE_ELEMENT );
            wrapper.setXmlNamespaceFromString( xmlns );
            wrapper.addField( f );
	    if (f instanceof NSRecord) {
	       ((NSRecord)f).setWrapped( true );
	    }
            wrapper.setWrapper( true );
            return wrapper;
        }
        else if (subs == null) {
            return f;
        } else {
            // the substitution record name holds the node name and the namespace so it can be found again
            NSRecord r = _helper.createSubstitutionRecord("-" + ncName + ((xmlns != null && !xmlns.isEmpty()) ? ("#" + xmlns) : ""));
            r.addField(f);

            String[] names = subs.split(" ");

            for (int i = 0; i < names.length; i++) {
                // A substitute whose namespace matches no schema, or which is not found, is
                // skipped without an error.
                WmElement e2 = findElement(names[i]);
                if (e2 != null) {
                    ContentType ct2 = e2.getType();
                    NSField f2 = null;
                    // qn now names the substitute, so subsBy tells whether the substitute itself
                    // heads a group.
                    qn = stringToQName(names[i]);
                    String subs2 = subsBy.get(qn);
                    // A substitute that is itself a head always gets a complex ref. Otherwise
                    // simple-typed or xsd:anyType substitutes get a simple ref and every other one
                    // a complex ref, all pointing at the substitute's element NSName.
                    if (subs2 == null) {
                        if (ct2 instanceof SimpleType) {
                            f2 = _helper.createSimpleElementRef(qn.toString(), getElementNSName(e2.getQName().getNamespace(), e2.getName()));
                        } else if (ct2 != null && ct2 instanceof WmComplexTypeRef) {
                            QName q = ((WmComplexTypeRef)ct2).getQName();
                            if (q.getNCName().equals("anyType") &&
                                (q.getNamespace().equals("http://www.w3.org/2001/XMLSchema") || q.getNamespace().equals("http://www.w3.org/2000/10/XMLSchema") || q.getNamespace().equals("http://www.w3.org/2000/08/XMLSchema"))) {
                                f2 = _helper.createSimpleElementRef(qn.toString(), getElementNSName(e2.getQName().getNamespace(), e2.getName()));
                            } else {
                                f2 = _helper.createComplexElementRef(qn.toString(), getElementNSName(e2.getQName().getNamespace(), e2.getName()));
                            }
                        } else {
                            f2 = _helper.createComplexElementRef(qn.toString(), getElementNSName(e2.getQName().getNamespace(), e2.getName()));
                        }
                    } else {
                        f2 = _helper.createComplexElementRef(qn.toString(), getElementNSName(e2.getQName().getNamespace(), e2.getName()));
                    }
                    r.addField(f2);
                }
            }
            return r;
        }
    }

    // creates the nodes for the global complex types
    void createGlobalTypes( Enumeration en, String xmlns ) {
        while ( en.hasMoreElements() ) {
            Object o = en.nextElement();
            // Entries that are not WmComplexType, such as simple types, are skipped.
            if ( o instanceof WmComplexType ) {
                WmComplexType ct = (WmComplexType) o;
                try {
                    NSField r = this.createGlobalComplexType( ct.getName(), ct, xmlns );
                    // Type nodes are named ifcName.cleanNs.complexTypes.name, and the role is
                    // reset to the same value createGlobalComplexType passes in.
                    r.setNSName( getTypeNSName(xmlns, ct.getName()) );
                    r.setRole( (byte)0x03 );
                    this._types.put( ct.getQName().toString(),r );
                } catch( Exception x ) { 
                    throw new RuntimeException( "*** should never happen -- got a namespace error ***" );
                }
            }
        }
    }

    /**
     * Builds an attribute node for each global attribute, named ifcName.cleanNs.attributes.name.
     * Every entry is cast to WmAttribute.
     */
    void createGlobalAttributes( Enumeration en, String xmlns ) {
        while ( en.hasMoreElements() ) {
            Object o = en.nextElement();

            WmAttribute at = (WmAttribute) o;
            NSField atr = this._helper.createAttribute( at.getName(), xmlns );
            populateAttributeType( atr, at.getType() );

            atr.setNSName( getAttributeNSName(xmlns, at.getName()) );

            // The key is the QName string of the created field, not of the schema attribute.
            this._attributes.put(atr.getQName().toString(),atr);
	}
    }

    /**
     * Uses the type's own name and role 0x03; the name argument is not read.
     */
    NSField createGlobalComplexType( String name, WmComplexType wmct, String xmlns )
	throws NSException
    {
	return createComplexType( wmct.getName(), wmct, (byte)0x03, xmlns );
    }

    // builds the structure for a complex type and populates its xml model
    NSField createComplexType( String name, WmComplexType wmct, byte role, String xmlns ) {
        NSField result = null;
        boolean hasAttributes = wmct.attributes().hasMoreElements();

        int caseValue;

        boolean mixed = false;
        Model m = wmct.getContentModel();

        if ( m instanceof Mixed ) {
            m = ((Mixed)m).first();
            mixed = true;
        }

        int type = m.getType();
        if ( type == 1 )
           caseValue = 1;
        else if ( type == 7 ) {
            if (wmct.hasSimpleType() || mixed)
		caseValue = 1;
	    else
	        caseValue = 0;
	}
        else if ( mixed )
            caseValue = 3;
        else
            caseValue = 2;

        result = _helper.createTypeStructure( name, hasAttributes, caseValue, role );
        if ( result instanceof NSRecord )
            populateComplexType( (NSRecord)result, wmct, xmlns );
        result.setXmlNamespaceFromString(xmlns);

        if (wmct.isAbstract() && (result instanceof NSRecord))
            ((NSRecord)result).setAbstract(true);

        return result;
    }

    // return a field for a given element name/contentType
    NSField createElement( String name, ContentType ct, String xmlns )
	throws NSException
    {
        NSField result = null;

        // Simple types are cloned against this namespace and the schema domain before being
        // attached; failures become RuntimeException.
        if ( ct instanceof SimpleType ) {
	    result = _helper.createSimpleElement(name,xmlns);
	    try {
		SimpleType st = SimpleTypeUtil.cloneSmartly( _ns, (SimpleType)ct, this._schemaDomain );
		result.setContentType(st);
	    } catch( Exception x ) {
            throw new RuntimeException( "*** should never happen -- got a namespace error ***" );
	    }
        }
        else if ( ct instanceof ComplexType ) {
            if( ct instanceof WmComplexTypeRef ) {
		QName q = ((WmComplexTypeRef)ct).getQName();

		// xsd:anyType gets an any type node, other types a reference to the type node
		if ( q.getNCName().equals("anyType") && 
			(q.getNamespace().equals("http://www.w3.org/2001/XMLSchema") ||
			q.getNamespace().equals("http://www.w3.org/2000/10/XMLSchema") ||
			q.getNamespace().equals("http://www.w3.org/2000/08/XMLSchema")) ) {
		    result = _helper.createAnyType(name);
		    result.setXmlNamespaceFromString( xmlns );
		}
		else {
		        // A named type becomes a reference to ifcName.cleanNs.complexTypes.typeName in the
		        // type's own namespace, which may differ from the element's.
		        NSName target = getTypeNSName( q.getNamespace(), q.getNCName() );
	        	result = _helper.createElementComplexTypeRef( name, target, xmlns );
		}
            }
            else if( ct instanceof WmComplexType ) {
                WmComplexType wmct = (WmComplexType)ct;
		    // An anonymous complex type is built inline with the element role.
		    result = createComplexType( name, wmct, NSXmlHelper.ROLE_ELEMENT, xmlns );
            }
        } else {
	    throw new NSException( "invalid content type" );
	}
        result.setXmlNamespaceFromString(xmlns);
        return result;
    }

    // populate a complexType record definition with the top-level Mixed, Sequence or Group model information.
    void populateComplexType( NSRecord rec, WmComplexType comType, String xmlns ) {

        // Attributes are added before the model record is checked, so they are kept even when the
        // structure has no model record.
        populateLocalAttributes(rec, comType, xmlns);

	// A null model record means the structure kind has no content model to fill.
	NSRecord modelRec = _helper.getXmlModel( rec );
	if ( modelRec == null )
	    return;

	Model model = comType.getContentModel();

        // Mixed content is flagged on the outer record and the inner model is used from here on.
        if ( model instanceof Mixed ) {
            rec.setMixedText( true );

	    model = ((Mixed)model).first();
        }

        // a complexType with simple content has no model to add
        if ( comType.hasSimpleType() )
            return;

	// it is possible for an xsd file to just have <xs:complexType name="foo"/>
        if ( model instanceof Empty ) {
	    // The empty marker goes on the outer record, not on modelRec.
	    rec.setModelType(NSRecord.MODEL_EMPTY );
            return;
        }

        // a repeating or optional model gets its own group record
        if (rec.modelType() != NSRecord.MODEL_TYPEWITHATTRIBUTES && rec.modelType() != NSRecord.MODEL_EMPTY) {
            if ( model.getMaxOccurs() != 1 || model.getMinOccurs() != 1 ) {
                modelRec.setModelType( NSRecord.MODEL_SEQUENCE );
                NSRecord g = this._helper.createGroupRecord();
                g.setMax(model.getMaxOccurs());
                g.setMin(model.getMinOccurs());
                modelRec.addField(g);
                modelRec = g;
            }
        } else {
            modelRec.setMax(model.getMaxOccurs());
            modelRec.setMin(model.getMinOccurs());
        }

        // the remaining models are Complex; these are [repeating] choice, sequence, group
	if ( !(model instanceof ComplexModel) )
	    return;

	populateComplexModel( modelRec, (ComplexModel) model, comType, xmlns );
    }

    // adds the local attributes, attribute references and any-attributes of a complex type
    void populateLocalAttributes( NSRecord ctRecord, WmComplexType comType, String xmlns ) {
	    Enumeration ats = comType.attributes();
        int added = 0;
        int required = 0;

	    while ( ats.hasMoreElements() ) {
            Object o = ats.nextElement();
            if ( o instanceof WmAttributeRef ) {
                WmAttributeRef ar = (WmAttributeRef)o;

                // An attribute reference points at the global attribute node
                // ifcName.cleanNs.attributes.name.
                NSName target = getAttributeNSName( ar.getQName().getNamespace(), ar.getName() );
                NSFieldRef fr = _helper.createAttributeRef( ar.getQName().toString(), target );
                if ( ar.isRequired() ) {
                    // add to the required list ...
                    fr.setMin(1);
                    required++;
                } else {
                    fr.setMin(0);
                }
                boolean outcome = _helper.addAttribute( ctRecord, fr );	// we check the outcome here

                if( outcome )
                    added++;
            }
            else if (o instanceof AnyAttribute) {
		        NSField f = _helper.createAnyAttribute();
                setAnyInfo(f, ((AnyAttribute)o).getModel());
		        ctRecord.addField(f);
            }
            else {
                // Every entry that is neither a reference nor a wildcard is cast to WmAttribute
                // and given its own local field.
                WmAttribute attribute = (WmAttribute)o;
                NSField f = _helper.createAttribute( attribute.getName(), attribute.getQName().getNamespace() );
                populateAttributeType( f, attribute.getType() );
                if ( attribute.isRequired() ) {
                    // add to the required list ...
                    f.setMin( 1 );
                    required++;
                } else
                    f.setMin(0);
                boolean outcome = _helper.addAttribute( ctRecord, f );	// we check the outcome here
                if( outcome )
                    added++;
            }
        }
        // With nothing accepted the attribute record is removed. Otherwise its min is 1 if any
        // attribute is required and 0 if not; for example two optional and one required attribute
        // give min 1.
        if( added == 0 )
	        _helper.removeAttributeRecord( ctRecord );
        else {
            NSRecord atts = _helper.getAttributes( ctRecord );
            atts.setMin( required > 0 ? 1 : 0 );
        }
    }

    // adds the children of a sequence, choice or group model, recursing into nested groups
    void populateComplexModel( NSRecord modelRec, ComplexModel model, WmComplexType comType, String xmlns ) {
        // Model codes 2, 3 and 5 set sequence, choice or all; any other code leaves the record's
        // current model type.
        int mod = model.getType();
        switch (mod) {
        case 2:
            modelRec.setModelType( NSRecord.MODEL_SEQUENCE );
            break;
        case 3:
            modelRec.setModelType( NSRecord.MODEL_CHOICE );
            break;
        case 5:
            modelRec.setModelType( NSRecord.MODEL_ALL );
            break;
        }

        Enumeration en = model.children();
        // Counts occurrences per element QName, so the nth particle with the same name is fetched
        // as the nth element. Example: for a, b, a the indexes are 1, 1, 2. The counter is local
        // to this call, so a nested group starts again at 1.
        HashMap<QName,Integer> count = new HashMap<QName,Integer>();

        while( en.hasMoreElements() ) {
            Object o = en.nextElement();
            Model ch = (Model)o;
            if ( o instanceof SimpleModel ) {
                QName qn = ch.getSymbol();
                Integer cx = count.get( qn );
                if ( cx == null )
                    cx = new Integer(1);
                int ix = cx.intValue();
                count.put( qn, cx+1 );

                WmElement e = comType.getElement(qn, ix);

                // References to global elements use the same simple/complex ref choice as
                // substitution members. The occurrence comes from the particle, not from the
                // element.
                if( e instanceof WmElementRef ) {
                    ContentType ct = e.getType();
                    NSField f = null;
                    String subs = subsBy.get(qn);

                    if (subs == null) {
                        if (ct instanceof SimpleType) {
                            f = _helper.createSimpleElementRef(qn.toString(), getElementNSName(e.getQName().getNamespace(), e.getName()));
                        } else if (ct != null && ct instanceof WmComplexTypeRef) {
                            QName q = ((WmComplexTypeRef)ct).getQName();
                            if (q.getNCName().equals("anyType") &&
                                (q.getNamespace().equals("http://www.w3.org/2001/XMLSchema") || q.getNamespace().equals("http://www.w3.org/2000/10/XMLSchema") || q.getNamespace().equals("http://www.w3.org/2000/08/XMLSchema"))) {
                                f = _helper.createSimpleElementRef(qn.toString(), getElementNSName(e.getQName().getNamespace(), e.getName()));
                            } else {
                                f = _helper.createComplexElementRef( qn.toString(), getElementNSName(e.getQName().getNamespace(), e.getName()));
                            }
                        } else {
                            f = _helper.createComplexElementRef( qn.toString(), getElementNSName(e.getQName().getNamespace(), e.getName()));
                        }
                    } else {
                        f = _helper.createComplexElementRef( qn.toString(), getElementNSName(e.getQName().getNamespace(), e.getName()));
                    }
                    f.setMax( ch.getMaxOccurs() );
                    f.setMin( ch.getMinOccurs() );
                    modelRec.addField( f );
                } else {
                    try {
                        // A local element takes the particle's name and namespace. Nillable,
                        // default and fixed values are copied from the schema element after the
                        // field is added.
                        NSField f = createElement( ch.getSymbol().getNCName(), e.getType(), ch.getSymbol().getNamespace() );
                        f.setMax( ch.getMaxOccurs() );
                        f.setMin( ch.getMinOccurs() );
                        modelRec.addField( f );

                        f.setNillable(e.isNullable());

                        if ( e.getDefaultValue() != null )
                            f.setSchemaDefaultValue(e.getDefaultValue());
                        if ( e.getFixedValue() != null )
                             f.setSchemaFixedValue(e.getFixedValue());
                    } catch( Exception ex ) {
                        throw new RuntimeException( "*** should never happen -- got a namespace error *** " + ex.toString() );
                    }
                }
            } else if ( o instanceof Any ) {
                // A wildcard becomes an any-element record carrying the particle occurrence and
                // the wildcard's namespace and processing info.
                NSRecord rec = _helper.createAnyElement();
                rec.setMax( ch.getMaxOccurs() );
                rec.setMin( ch.getMinOccurs() );

                setAnyInfo( rec, (Any)o );

                modelRec.addField( rec );
            } else if ( o instanceof ComplexModel ) {
                // nested groups occurring exactly once are flattened into the parent when the
                // model types agree; this can't be done if the group has min/max
		        NSRecord r = _helper.createGroupRecord();
                r.setMax( ch.getMaxOccurs() );
                r.setMin( ch.getMinOccurs() );
                // The nested group is filled first, so the flattening checks below see its final
                // field count and model type.
                populateComplexModel( r, (ComplexModel) o, comType, xmlns );

                // Example: a one-element choice inside a sequence, occurring once, contributes
                // just that element. This check runs before the model types are compared.
                if( r.getFieldCount() == 1 && r.getMin() == 1 && r.getMax() == 1 ) {
                    // always collapse single field groups that occur exactly once
                    modelRec.addField( r.getField(0) );
                } else if ( modelRec.modelType() == NSRecord.MODEL_SEQUENCE && r.modelType() == NSRecord.MODEL_SEQUENCE && r.getMin() == 1 && r.getMax() == 1 ) {
                    for ( NSField ff : r.getFields() )
                        modelRec.addField( ff );
                } else if ( modelRec.modelType() == NSRecord.MODEL_CHOICE && r.modelType() == NSRecord.MODEL_CHOICE  && r.getMin() == 1 && r.getMax() == 1) {
                    for ( NSField ff : r.getFields() )
                        modelRec.addField( ff );
		        } else if ( r.getFieldCount() != 0 ) {
                    // empty groups are dropped
                    modelRec.addField( r );
                }
            }
        } // while
    }

    /**
     * Parses "ncname#namespace", where "null" after '#' means no namespace; without a '#' (or with
     * '#' first) the whole string is the name and the namespace is null. Example: "item#urn:a"
     * gives item in urn:a. The first schema whose target namespace matches decides the result,
     * even when it does not contain the element.
     */
    WmElement findElement(String name) {
	String ncname = null;
	String nsuri = null;
	int i = name.indexOf("#");
	if (i > 0) {
		nsuri = name.substring(i + 1);
		if (nsuri.equals("null")) {
			nsuri = null;
		}
		ncname = name.substring(0, i);
	} else {
		ncname = name;
	}
	// search the schema with the matching target namespace
	for (Schema s : _schemas) {
		String tns = s.getTargetNamespace();
	    if (tns != null) {
	        if (tns.equals(nsuri))
			    return s.getElement(ncname);
	    } else {
	        if (nsuri == null)
			    return s.getElement(ncname);
	    }
	}
	return null;
    }

    /**
     * Splits at '#' the same way as findElement, but keeps the namespace text exactly as written.
     */
    QName stringToQName( String s ) {
        String ncname = null, nsuri = null;
        int i = s.indexOf("#");

        if (i > 0) {
            nsuri = s.substring(i + 1);
            ncname = s.substring(0, i);
        } else {
            ncname = s;
        }
        return QName.create( nsuri, ncname );
    }


    /**
     * A null type leaves the field untyped. Otherwise the type is cast to SimpleType and cloned,
     * and failures become RuntimeException.
     */
    void populateAttributeType( NSField f, ContentType ct ) {
        if ( ct != null ) {
            try {
		SimpleType st = SimpleTypeUtil.cloneSmartly( _ns, (SimpleType)ct, this._schemaDomain );
		f.setContentType(st);
            } catch( Exception x ) {
            	throw new RuntimeException( "*** should never happen -- got a namespace error ***" );
	    	}
        }
    }

    /**
     * Null or empty namespaces map to "noNamespace". Other namespaces are cleaned once and then
     * served from the cleanXmlNs cache.
     */
    String getCleanXmlNs( String in ) {
        if ( in == null )
            return NOXMLNS;

	if ( in.isEmpty()  )
            return NOXMLNS;

        String out = cleanXmlNs.get(in);
        if ( out != null ) {
            return out;
        }
        out = pattern.matcher(in).replaceAll("_");
        cleanXmlNs.put(in, out);
        return out;
    }

    /**
     * Same replacement as getCleanXmlNs, but without the cache or the null and empty handling, and
     * the pattern is compiled on each call.
     */
    public static String getSafeXmlNs( String in ) {
        Pattern localPat = Pattern.compile("[^A-Za-z0-9_]");
	return localPat.matcher(in).replaceAll("_");
    }

    /**
     * Example: ifcName "my.docs" and namespace "urn:a" give "my.docs.urn_a.complexTypes"; the
     * element and attribute paths differ only in the last folder, and the roots path stops at
     * "my.docs.urn_a".
     */
    public String getTypesPath( String xmlns ) {
	String cleanXmlns = getCleanXmlNs(xmlns);
	return _ifcName + "." + cleanXmlns + "." + TYPES_FOLDER;
    }

    public NSName getTypeNSName( String xmlns, String name ) {
	return NSName.create( getTypesPath(xmlns), name );
    }

    public String getAttributesPath( String xmlns ) {
	String cleanXmlns = getCleanXmlNs(xmlns);
	return _ifcName + "." + cleanXmlns + "." + ATTRIBUTES_FOLDER;
    }

    public NSName getAttributeNSName( String xmlns, String name ) {
        return NSName.create( getAttributesPath(xmlns), name );
    }

    public String getElementsPath( String xmlns ) {
        String cleanXmlns = getCleanXmlNs(xmlns);
        return _ifcName + "." + cleanXmlns + "." + ELEMENTS_FOLDER;
    }

    public String getRootsPath( String xmlns ) {
        String cleanXmlns = getCleanXmlNs(xmlns);
        return _ifcName + "." + cleanXmlns;
    }

    public NSName getElementNSName( String xmlns, String name ) {
        return NSName.create( getElementsPath(xmlns), name );
    }

    public NSName getRootNSName( String xmlns, String name ) {
        return NSName.create( getRootsPath(xmlns), name );
    }

    /**
     * Collects types, elements, attributes and roots in that group order; the order inside each
     * group follows HashMap iteration. Every node is given the converter's package.
     */
    public NSField[] getItems( )
    {
        int typeNum  = this._types.size();
        int attrNum  = this._attributes.size();
        int fieldNum = this._elements.size();
        int rootNum  = this._roots.size();
        NSField[] list = new NSField[typeNum+attrNum+fieldNum+rootNum];
        int index = 0;
        for (java.util.Iterator<NSField> tIter = this._types.values().iterator(); tIter.hasNext();) {
            list[index] = tIter.next();
            list[index++].setPackage( _pkg );
        }
        for (java.util.Iterator<NSField> eIter = this._elements.values().iterator(); eIter.hasNext();) {
            list[index] = eIter.next();
            list[index++].setPackage( _pkg );
        }
        for (java.util.Iterator<NSField> aIter = this._attributes.values().iterator(); aIter.hasNext();) {
            list[index] = aIter.next();
            list[index++].setPackage( _pkg );
        }
        for (java.util.Iterator<NSField> rIter = this._roots.values().iterator(); rIter.hasNext();) {
            list[index] = rIter.next();
            list[index++].setPackage( _pkg );
        }
        return list;
    }

    private final void formalize(
        Namespace ns, NSField[] itemArray, String originURI
        ) {
        ArrayList<NSField> list = new ArrayList<NSField>();
        NSField rec;
        boolean registered;
        boolean cleanup = false;

        // Each item is registered on its own. The first failure or exception is recorded and ends
        // the loop, and the items registered before it are deleted again.
        for (int i=0; i<itemArray.length; i++) {
            try {
                registered = false;

                if (itemArray[i] instanceof NSRecord) {
                    // A false return from either register call is reported as a duplicate under
                    // CONV-002.
                    registered = ns.registerRecord( (NSRecord)itemArray[i] );
                    if (registered)
                        list.add(itemArray[i]);
                } else if (itemArray[i] instanceof NSField) {
                    registered = ns.registerField(itemArray[i]);
                    if (registered)
                        list.add(itemArray[i]);
                } else {
                    cleanup = true;
                }

                if (!registered) {
                    addError("CONV-002", new LocalizedMessage(ConverterMessageBundle.class,ConverterMessageBundle.MESSAGE_DUPLICATE_RECORD,"",itemArray[i].getNSName().toString()));
                    cleanup = true;
                }

                if (cleanup) {
                    break; // stop at the first item that can't be registered
                }
            } catch( NSException nse ) {
                // NSException and any other Throwable are both recorded as CONV-003 with their
                // localized message.
                addError("CONV-003", new LocalizedMessage(ConverterMessageBundle.class,ConverterMessageBundle.MESSAGE_ANGRY_SERVER,"",nse.getLocalizedMessage(_locale)));
                cleanup = true;
                break;
            } catch( Throwable t ) {
                addError("CONV-003", new LocalizedMessage(ConverterMessageBundle.class,ConverterMessageBundle.MESSAGE_ANGRY_SERVER,"",t.getLocalizedMessage()));
                cleanup = true;
                break;
            }

        }

        // Only nodes registered by this call are deleted. A failed delete adds another CONV-003
        // error and the loop goes on to the next node.
        if (cleanup) {
            java.util.Iterator<NSField> iter = list.iterator();
            while (iter.hasNext()) {
                rec = iter.next();
                try {
                    ns.deleteNode(rec);
                } catch( NSException nse ) {
                    addError("CONV-003", new LocalizedMessage(ConverterMessageBundle.class,ConverterMessageBundle.MESSAGE_ANGRY_SERVER,"",nse.getLocalizedMessage(_locale)));
                }
            }
        }
    }

    /**
     * Removes each schema node and ignores NSException per node; a null array does nothing.
     */
    private static final void delete( Namespace ns, NSSchema[] schemaArray ) {
        if ( schemaArray == null )
            return;
        for (int i=0; i<schemaArray.length; i++) {
            try {
                ns.deleteNode(schemaArray[i]);
            } catch( NSException e ) {}
        }
    }

    /**
     * Stores the message text exactly as given.
     */
    public void addError(String errorCode, String errorMessage) {

        Object[][] o = {
            { "errorCode", errorCode }
        ,   { "errorMessage", errorMessage }
        };
        Values error = new Values(o);
        this._errors.addElement( error );
    }

    /**
     * The message is localized with the converter's locale at the time of the call.
     */
    public void addError(String errorCode, LocalizedMessage errorMessage) {

        Object[][] o = {
            { "errorCode", errorCode }
        ,   { "errorMessage", errorMessage.getLocalizedMessage(this._locale) }
        };
        Values error = new Values(o);
        this._errors.addElement( error );
    }

    public void addWarning(String errorCode, LocalizedMessage errorMessage) {

        Object[][] o = {
            { "errorCode", errorCode }
        ,   { "errorMessage", errorMessage.getLocalizedMessage(this._locale) }
        };
        Values error = new Values(o);
        this._warnings.addElement( error );
    }

    /**
     * Returns null when there are none, which Convert takes to mean success; otherwise it returns
     * a new array copied from the vector.
     */
    public IData[] getErrors() {
        if (this._errors.isEmpty())
            return null;
        IData[] idataArray = new IData[this._errors.size()];
        this._errors.copyInto( idataArray );
        return idataArray;
    }

    public IData[] getWarnings() {
        if (this._warnings.isEmpty())
            return null;
        IData[] idataArray = new IData[this._warnings.size()];
        this._warnings.copyInto( idataArray );
        return idataArray;
    }

    public boolean isSuccessful() {
        return this._errors.isEmpty();
    }

    /**
     * Copies wildcard settings onto a field. Qualifier 0, 1 and 2 become mode 1, 2 and 3, and any
     * other qualifier leaves mode 0. The URIs are joined with spaces and given a leading space, so
     * urn:a and urn:b give " urn:a urn:b ", in set iteration order; a null or empty set gives
     * null.
     */
    public void setAnyInfo(NSField field, Any any) {
        byte anyMode = (byte)0;
        field.setProcess( (byte)any.getProcessContents() );

        int q = any.getQualifier();
        if (q == 0) { // ##any
            anyMode = (byte)1;
        } else if (q == 1) { // ##other
            anyMode =(byte)2;
        } else if (q == 2) { // listed URIs
            anyMode =(byte)3;
        }

        com.wm.lang.schema.util.HashSet uris = any.getURIs();

        String list = null;
        if (uris != null) {
            Iterator i = uris.iterator();
            list = "";

            while (i.hasNext())
	        list = list + i.next() + " ";
	    if (list.length() > 0)
	        list = " " + list;
	    else
	        list = null;
        }
        field.setAnyMode(anyMode);
        field.setAnyURIList(list);
    }

    /**
     * For each schema type with type code 2, taken as a complex type, adds that type to the set of
     * every supertype in its hierarchy except itself and anyType, and lists it in _derivedList if
     * it had at least one such supertype. Example: if C's hierarchy lists B and A, C is added
     * under both B and A. Requires _schemas, _derivedTypeIndex and _derivedList to be set.
     */
    public void buildTypeDerivationMap() {
	Name ANY_TYPE = Name.create("anyType");

	for (int i = 0; i < _schemas.length; i++) {
	   NSSchema s = _schemas[i];

	   for (Enumeration e = s.types(); e.hasMoreElements();) {
              ContentType ct = (ContentType)e.nextElement();
	      if (ct.getType() == 2) {
                 WmComplexType wmct = (WmComplexType)ct;
                 com.wm.lang.schema.util.HashSet hs = wmct.getTypeHeirarchy();	// the list of parent types: immediateSupertype and beyond
		 QName   us         = wmct.getQName();	// the type being decoded
		 Iterator hsi;

                 // Types with no hierarchy are left out of both structures.
                 if (hs == null) {
		    continue;
		 }
		 hsi = hs.iterator();

		 boolean isDerived = false;

		 while (hsi.hasNext()) {			// 1:* chain
		    QName superType = (QName)hsi.next();

		    // do not place ourselves in the map
	            if (superType == us || superType.getLocalName() == ANY_TYPE)
		       continue;

	   	    HashSet<QName> sths = _derivedTypeIndex.get(superType);
	   	    if (sths == null) {
	      	       sths = new HashSet<QName>();
	      	       _derivedTypeIndex.put(superType, sths);
		    } 
	   	    sths.add(us);
		    isDerived = true;
		  }
		  if (isDerived)
		     _derivedList.add(us);
	    } } }
    }
}
