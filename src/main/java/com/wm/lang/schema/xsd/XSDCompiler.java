/*
 * Compiles one or more XSD sources into namespace schema nodes by running a fixed series of passes
 * over per-source infosets that share one XSDWorkspace. compileXSD builds the workspace and turns
 * each source into a SchemaInfoset. It then runs the redefine and rename passes, can validate each
 * infoset against the schema-for-schemas node, and runs the symbolize, prepare and translate
 * passes through the single shared Expressions instance. Each pass pushes an infoset as current
 * before calling into the expressions and pops it afterwards. Results come back as a Values bag,
 * and non-transient schemas are registered in the namespace once the passes and any Xerces check
 * succeed.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.ns.resources.NSExceptionBundle;
import com.wm.lang.schema.NodeValidator;
import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Values;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class XSDCompiler {
    static final boolean debug = false;
    public static final String WEBM_DEFAULT_NAMESPACE_DEFAULT = "http://www.webMethods.com/noNamespace/";
    public static final String WATT_DEFAULT_NAMESPACE = "watt.server.ws.defaultNamespace";
    /**
     * Read once when the class loads, so later changes to the system property affect neither this
     * value nor WEBM_DEFAULT_NAMESPACE. Every pass treats a target namespace equal to this string
     * as no target namespace.
     */
    public static final String WEBM_DEFAULT_NAMESPACE_STRING = System.getProperty(WATT_DEFAULT_NAMESPACE, WEBM_DEFAULT_NAMESPACE_DEFAULT);
    public static final Name WEBM_DEFAULT_NAMESPACE = Name.create(WEBM_DEFAULT_NAMESPACE_STRING);
    static final NSName SCHEMA_FOR_SCHEMAS = NSName.create("pub.schema.w3c:structures");
    /**
     * Every pass of every compilation calls into this single instance and passes the workspace as
     * an argument.
     */
    public static final Expressions SLAVE = Expressions.create();
    public static final String SYS_VALIDATE_INCOMING_XSD = "watt.core.schema.validateIncomingXSD";
    /**
     * Cached answer for incoming validation, filled on the first call to validateIncomingXSD and
     * guarded by _readSystemProperties; it stays true unless the property is present.
     */
    private static boolean _validateIncomingXSD = true;
    private boolean _validateIncomingXSDUsingXerces = true;
    private static boolean _readSystemProperties = false;
    /**
     * Put into the "message" entry of a failed validate result.
     */
    static String INVALID_SCHEMA = "Schema definition is INVALID";

    /**
     * Compiles the document at url into transient schemas with the default locale, no domain, no
     * WSDL imports, no origin and Xerces checking on. On failure the formatted result becomes the
     * exception text, so callers get either the schema array or an exception.
     */
    public static final NSSchema[] compileIntoTransientSchemas(Namespace ns, String url, boolean verbose) throws WMDocumentException, IOException, Exception {
        Values result = compileXSD(ns, null, null, XSDSourceBuilder.build(url), true, verbose, true, Locale.getDefault(), null, false, null, true, false);
        boolean successful = result.getBoolean("isSuccessful");
        if (!successful) {
            throw new Exception(format(result));
        }
        return (NSSchema[]) result.get("schemaArray");
    }

    /**
     * Unlike the variant above, a failure does not throw: the result bag is returned either way.
     */
    public static final Values compileIntoTransientSchemas2(Namespace ns, String url, String schemaDomain, boolean validateUsingXerces) throws WMDocumentException, IOException, Exception {
        Values result = compileXSD(ns, null, null, XSDSourceBuilder.build(url), true, false, true, Locale.getDefault(), schemaDomain, false, null, validateUsingXerces, false);
        boolean successful = result.getBoolean("isSuccessful");
        if (successful) {
            // The array is moved to "schemas" only on success, and "schemaArray" is removed in
            // every case, so "schemas" appears only when compilation succeeded.
            result.put("schemas", result.get("schemaArray"));
        }
        result.remove("schemaArray");
        return result;
    }

    /**
     * Renders a result bag as text: an optional message line, a SUCCESSFUL or FAILED banner, then
     * one block per error and per warning, with each key and value on a tab-indented line.
     */
    static final String format(Values values) {
        StringBuffer sb = new StringBuffer();
        String message = values.getString("message");
        if (message != null) {
            sb.append(values.getString("message"));
            sb.append('\n');
        }
        boolean result;
        // Validation results carry "isValid" and compile results carry "isSuccessful"; isValid
        // wins when both are present.
        if (values.containsKey("isValid")) {
            result = values.getBoolean("isValid");
        } else {
            result = values.getBoolean("isSuccessful");
        }
        if (result) {
            sb.append("SUCCESSFUL ------- \n");
        } else {
            sb.append("FAILED --------- \n");
        }
        Values[] errors = values.getValuesArray("errors");
        // Example: two errors give blocks headed ERROR[0] and ERROR[1], each followed by two blank
        // lines; a missing array prints nothing.
        if (errors != null) {
            for (int i = 0; i < errors.length; i++) {
                sb.append("-----    ERROR[" + i + "]    -----\n");
                Values error = errors[i];
                Enumeration keys = error.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    sb.append("\t" + key + ": " + error.get(key) + '\n');
                }
                sb.append("\n\n");
            }
        }
        Values[] warnings = values.getValuesArray("warnings");
        if (warnings != null) {
            for (int i = 0; i < warnings.length; i++) {
                sb.append("-----    WARNINGS [" + i + "]    -----\n");
                Values warning = warnings[i];
                Enumeration keys = warning.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    sb.append("\t" + key + ": " + warning.get(key) + '\n');
                }
                sb.append("\n\n");
            }
        }
        return sb.toString();
    }

    /**
     * Each IData entry is copied into a fresh XSDSource, then compiled without default WSDL
     * imports; only this overload forwards isXmlData.
     */
    public static final Values compile(Namespace ns, NSPackage pkg, NSName name, IData[] xsdArray, boolean isTransient, boolean verbose, boolean returnSchemas, Locale locale, String schemaDomain, String originURI, boolean validateUsingXerces, boolean isXmlData) throws WMDocumentException, IOException {
        XSDSource[] xsd = new XSDSource[xsdArray.length];
        for (int i = 0; i < xsdArray.length; i++) {
            xsd[i] = new XSDSource();
            IDataUtil.copy(xsdArray[i], xsd[i]);
        }
        return compileXSD(ns, pkg, name, xsd, isTransient, verbose, returnSchemas, locale, schemaDomain, false, originURI, validateUsingXerces, isXmlData);
    }

    /**
     * Same copy step, but this overload forwards addDefaultImportsForWSDL, which only the Xerces
     * check uses, and always compiles with isXmlData false.
     */
    public static final Values compile(Namespace ns, NSPackage pkg, NSName name, IData[] xsdArray, boolean isTransient, boolean verbose, boolean returnSchemas, Locale locale, String schemaDomain, boolean addDefaultImportsForWSDL, String originURI, boolean validateUsingXerces) throws WMDocumentException, IOException {
        XSDSource[] xsd = new XSDSource[xsdArray.length];
        for (int i = 0; i < xsdArray.length; i++) {
            xsd[i] = new XSDSource();
            IDataUtil.copy(xsdArray[i], xsd[i]);
        }
        return compileXSD(ns, pkg, name, xsd, isTransient, verbose, returnSchemas, locale, schemaDomain, addDefaultImportsForWSDL, originURI, validateUsingXerces, false);
    }

    /**
     * The options are copied onto a new workspace that every pass reads.
     */
    public static final Values compileXSD(Namespace ns, NSPackage pkg, NSName name, XSDSource[] xsdArray, boolean isTransient, boolean verbose, boolean returnSchemas, Locale locale, String schemaDomain, boolean addDefaultImportsForWSDL, String originURI, boolean validateUsingXerces, boolean isXmlData) throws WMDocumentException, IOException {
        XSDWorkspace workspace = new XSDWorkspace();
        workspace.ns = ns;
        workspace.pkg = pkg;
        workspace.b2bQName = name;
        workspace.createTransientSchemas = isTransient;
        workspace.verbose = verbose;
        workspace.returnSchemas = returnSchemas;
        workspace.locale = locale;
        workspace.schemaDomain = schemaDomain;
        workspace.isXmlData = isXmlData;
        SchemaInfoset[] siss = generateSISs(xsdArray);
        workspace.siss = siss;
        // Redefine and rename run before validation and before the symbolize pass.
        boolean successful = runRedefinePass(siss, workspace);
        successful = runRenamePass(siss, workspace);
        // A validation failure returns the validator's own result, marked unsuccessful, and no
        // later pass runs.
        if (validateIncomingXSD()) {
            Values result = validate(siss, ns, verbose, locale);
            if (result != null) {
                result.put("isSuccessful", new Boolean(false));
                return result;
            }
        }
        successful = runFirstPass(siss, workspace);
        successful = runSecondPass(siss, workspace, isXmlData);
        successful = runThirdPass(siss, workspace, isXmlData);
        // The schema array is built even when a pass failed, so failure results are packaged from
        // the same workspace state.
        workspace.createSchemaArray();
        if (!successful) {
            return workspace.packageResults();
        }
        // Xerces checks the sources only after the internal passes succeed; its failure result
        // replaces the workspace results, and nothing is registered.
        if (validateUsingXerces) {
            Values results = XSDXercesCompiler.compile(xsdArray, addDefaultImportsForWSDL);
            successful = results.getBoolean("isSuccessful");
            if (!successful) {
                return results;
            }
        }
        // Transient compilations are never registered in the namespace.
        if (!workspace.createTransientSchemas && successful) {
            formalize(workspace, originURI);
        }
        return workspace.packageResults();
    }

    /**
     * One infoset per source in the same order, so siss[i] always matches xsdArray[i].
     */
    static final SchemaInfoset[] generateSISs(XSDSource[] xsdArray) throws WMDocumentException, IOException {
        SchemaInfoset[] siss = new SchemaInfoset[xsdArray.length];
        for (int i = 0; i < siss.length; i++) {
            siss[i] = new SchemaInfoset(xsdArray[i]);
        }
        return siss;
    }

    /**
     * Returns null both when every infoset is valid and when no schema node exists at
     * pub.schema.w3c:structures, so a missing schema-for-schemas skips validation. It stops at the
     * first invalid infoset and returns only that result, tagged with its source URL.
     */
    static final Values validate(SchemaInfoset[] siss, Namespace ns, boolean verbose, Locale locale) throws WMDocumentException {
        NSNode node = ns.getNode(SCHEMA_FOR_SCHEMAS);
        if (node != null && node.getNodeTypeObj().equals(NSSchema.TYPE)) {
            boolean valid = true;
            for (int i = 0; i < siss.length; i++) {
                NodeValidator validator = new NodeValidator(siss[i].getSchema());
                validator.setLocale(locale);
                validator.setVerbose(verbose);
                validator.setMaximumErrors(-1);
                validator.setNamespace(ns);
                Values result = (Values) validator.validate();
                if (!result.getBoolean("isValid")) {
                    result.put("url", siss[i].getSource().getURL());
                    result.put("message", INVALID_SCHEMA);
                    return result;
                }
            }
            return null;
        }
        return null;
    }

    static final boolean runFirstPass(SchemaInfoset[] siss, XSDWorkspace workspace) throws WMDocumentException {
        for (int i = 0; i < siss.length; i++) {
            String tns = siss[i].getTargetNamespace();
            // The default namespace is cleared on the infoset itself, so later passes see null.
            if (tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString())) {
                siss[i].setTargetNamespace(null);
            }
            // Push and pop bracket each call so the expressions work against the infoset being
            // processed.
            workspace.pushCurrent(siss[i]);
            SLAVE.symbolize(siss[i].getSchema(), workspace, null);
            workspace.popCurrent();
        }
        return workspace.getErrors() == null;
    }

    static final boolean runSecondPass(SchemaInfoset[] siss, XSDWorkspace workspace, boolean isXmlData) throws WMDocumentException {
        for (int i = 0; i < siss.length; i++) {
            workspace.pushCurrent(siss[i]);
            String tns = siss[i].getTargetNamespace();
            if (tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString())) {
                siss[i].setTargetNamespace(null);
                tns = null;
            }
            // setupSchema runs for every infoset before prepare; in XML-data mode the schema is
            // then looked up with "$$NULL" as the key for no target namespace.
            workspace.setupSchema(tns, workspace.schemaDomain, isXmlData);
            if (workspace.isXmlData) {
                if (tns == null) {
                    tns = "$$NULL";
                }
                NSSchema cSchema = (NSSchema) workspace.uriSchemaPairs.get(tns);
                NSName nsn = cSchema.getNSName();
                NSName nn = nsn.getInterfaceNSName();
                NSInterface nsi = (NSInterface) workspace.ns.getNode(nn);
                // A target folder that already holds non-folder nodes is reported as in use; the
                // flag stops the third pass from repeating the error.
                if (folderNotEmpty(nsi)) {
                    workspace.failedFolderReuse = true;
                    workspace.addError("", "", "", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_FOLDER_IN_USE, null));
                }
            }
            SLAVE.prepare(siss[i].getSchema(), workspace, null, null);
            workspace.popCurrent();
        }
        // Attribute group references are resolved only after every infoset has been prepared, so a
        // group may refer to one declared in a later source.
        Hashtable attrGroups = workspace.attrGroups;
        Enumeration groups = attrGroups.elements();
        while (groups.hasMoreElements()) {
            ((AttributeGroup) groups.nextElement()).resolveReferences();
        }
        return workspace.getErrors() == null;
    }

    static final boolean runThirdPass(SchemaInfoset[] siss, XSDWorkspace workspace, boolean isXmlData) throws WMDocumentException {
        for (int i = 0; i < siss.length; i++) {
            workspace.pushCurrent(siss[i]);
            String tns = siss[i].getTargetNamespace();
            if (tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString())) {
                siss[i].setTargetNamespace(null);
                tns = null;
            }
            workspace.setupSchema(tns, workspace.schemaDomain, isXmlData);
            if (workspace.isXmlData) {
                if (tns == null) {
                    tns = "$$NULL";
                }
                NSSchema cSchema = (NSSchema) workspace.uriSchemaPairs.get(tns);
                NSName nsn = cSchema.getNSName();
                NSName nn = nsn.getInterfaceNSName();
                NSInterface nsi = (NSInterface) workspace.ns.getNode(nn);
                // Same folder check as in the second pass, added only if it was not already
                // reported.
                if (folderNotEmpty(nsi) && !workspace.failedFolderReuse) {
                    workspace.failedFolderReuse = true;
                    workspace.addError("", "", "", new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_FOLDER_IN_USE, null));
                }
            }
            SLAVE.translate(siss[i].getSchema(), workspace, null, null);
            // In XML-data mode an absent namespace is registered as "$$NULL", since tns was
            // rewritten above.
            workspace.registerNSDecl(tns, siss[i].getSchema());
            workspace.popCurrent();
        }
        return workspace.getErrors() == null;
    }

    /**
     * Searches the folder tree depth first and returns true as soon as a non-folder node appears
     * at any depth; null, or a tree of only empty subfolders, gives false. Example: folder a
     * holding folder b holding one document type gives true.
     */
    static final boolean folderNotEmpty(NSInterface folder) {
        if (folder == null) {
            return false;
        }
        NSNode[] nodes = folder.getNodes();
        for (NSNode node : nodes) {
            if (!(node instanceof NSInterface)) {
                return true;
            }
            if (folderNotEmpty((NSInterface) node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only infosets that contain a redefine reach SLAVE.redefine; the rest are pushed and popped
     * with no work.
     */
    static final boolean runRedefinePass(SchemaInfoset[] siss, XSDWorkspace workspace) throws WMDocumentException {
        for (int i = 0; i < siss.length; i++) {
            workspace.pushCurrent(siss[i]);
            if (siss[i].containsRedefine()) {
                String tns = siss[i].getTargetNamespace();
                if (tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString())) {
                    siss[i].setTargetNamespace(null);
                    tns = null;
                }
                SLAVE.redefine(siss[i].getSchema(), workspace, null);
            }
            workspace.popCurrent();
        }
        return workspace.getErrors() == null;
    }

    /**
     * fileIndex maps each source's usage string to its array index; a repeated usage keeps the
     * later index.
     */
    static final boolean runRenamePass(SchemaInfoset[] siss, XSDWorkspace workspace) throws WMDocumentException {
        ArrayList<SchemaInfoset> list = new ArrayList<>();
        workspace.setRenameFileList(list);
        HashMap<String, Integer> fileIndex = new HashMap<>();
        workspace.setFileIndex(fileIndex);
        for (int i = 0; i < siss.length; i++) {
            SchemaInfoset sis = siss[i];
            fileIndex.put(sis.getSource().getUsage(), new Integer(i));
            // Seeds the queue with redefine targets that do not redefine anything themselves,
            // marking them processed.
            if (siss[i].isRedefineTarget() && !sis.containsRedefine()) {
                sis.markProcessed();
                list.add(sis);
            }
        }
        // The workspace holds this same list, so anything appended to it during rename is also
        // drained here in first-in, first-out order; only redefine targets are renamed.
        while (list.size() > 0) {
            SchemaInfoset cur = list.remove(0);
            if (cur.isRedefineTarget()) {
                workspace.pushCurrent(cur);
                String tns = cur.getTargetNamespace();
                if (tns != null && tns.equals(WEBM_DEFAULT_NAMESPACE.toString())) {
                    cur.setTargetNamespace(null);
                    tns = null;
                }
                SLAVE.rename(cur.getSchema(), workspace, null);
                workspace.popCurrent();
            }
        }
        return workspace.getErrors() == null;
    }

    /**
     * A schema that cannot be registered is reported as an error, and the remaining schemas are
     * still registered.
     */
    static final void formalize(XSDWorkspace workspace, String originURI) {
        // Registration walks workspace.uriSchemaPairs after cleanupURISchemaPairs has run.
        workspace.cleanupURISchemaPairs();
        Enumeration schemas = workspace.uriSchemaPairs.elements();
        Namespace ns = workspace.ns;
        while (schemas.hasMoreElements()) {
            NSSchema aSchema = (NSSchema) schemas.nextElement();
            try {
                // Every schema gets the origin, even null; a non-null origin also makes it
                // unmodifiable.
                aSchema.setOriginURI(originURI);
                if (originURI != null) {
                    aSchema.setModifiable(false);
                }
                // A false return is turned into a node-exists exception so it reaches the same
                // catch and is recorded as an error.
                if (!ns.registerSchema(aSchema)) {
                    throw new NSException(NSExceptionBundle.class, NSExceptionBundle.NODE_EXISTS, "", aSchema.getNSName());
                }
            } catch (NSException e) {
                workspace.addError("", String.valueOf(aSchema.getNSName()), "", e.getMessage());
            }
        }
    }

    /**
     * Reads the property at most once per class. new Boolean(string) is true only for "true",
     * ignoring case, so any other value turns validation off.
     */
    private static final boolean validateIncomingXSD() {
        if (!_readSystemProperties) {
            if (System.getProperties().containsKey(SYS_VALIDATE_INCOMING_XSD)) {
                _validateIncomingXSD = new Boolean(System.getProperty(SYS_VALIDATE_INCOMING_XSD)).booleanValue();
            }
            _readSystemProperties = true;
        }
        return _validateIncomingXSD;
    }
}
