package com.wm.lang.schema.xsd;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * The state of one compile: its settings, the infosets, the schema of each target namespace
 * ("$$NULL" for none), the global components found so far, the schema being worked on and the
 * errors, each with url, pathName, errorCode and errorMessage.
 */
public class XSDWorkspace {
    public Namespace ns;
    public NSPackage pkg;
    public NSName b2bQName;
    public boolean createTransientSchemas;
    public boolean verbose;
    public boolean returnSchemas;
    public boolean isXmlData;
    public boolean failedFolderReuse;
    public Locale locale;
    public String schemaDomain;
    public SchemaInfoset[] siss;
    public Hashtable uriSchemaPairs = new Hashtable();
    public Hashtable attrGroups = new Hashtable();

    ArrayList<SchemaInfoset> stack = new ArrayList<>();
    ArrayList<Values> errors = new ArrayList<>();
    NSSchema schema;
    NSSchema[] schemaArray;
    ArrayList<SchemaInfoset> renameList;
    HashMap<String, Integer> fileIndex;
    /**
     * Global components of all infosets by "kind {namespace}name".
     */
    HashMap<String, Expressions.Decl> globals = new HashMap<>();
    /**
     * Base and ref attributes that a redefine points at the renamed original: node -> local name.
     */
    IdentityHashMap<ElementNodeBase, String> redirects = new IdentityHashMap<>();
    /**
     * Set once included documents without a target namespace have taken their includer's.
     */
    boolean chameleonsAdopted;

    public XSDWorkspace() {
    }

    public void pushCurrent(SchemaInfoset sis) {
        stack.add(sis);
    }

    public void popCurrent() {
        stack.remove(stack.size() - 1);
    }

    SchemaInfoset current() {
        return stack.get(stack.size() - 1);
    }

    /**
     * The errors so far; null when there is none.
     */
    public Values[] getErrors() {
        return errors.isEmpty() ? null : errors.toArray(new Values[0]);
    }

    public void addError(String url, String pathName, String code, LocalizedMessage message) {
        addError(url, pathName, code, message.getLocalizedMessage(locale != null ? locale : Locale.getDefault()));
    }

    void addError(String url, String pathName, String code, String message) {
        errors.add(new Values(new Object[][] {{"url", url}, {"pathName", pathName}, {"errorCode", code}, {"errorMessage", message}}));
    }

    /**
     * Makes the schema of the target namespace current, creating it the first time. An XmlData
     * schema is named after its namespace inside the compile's name; otherwise the first schema
     * takes the compile's name and each later one that name with its number.
     */
    public void setupSchema(String tns, String domain, boolean isXmlData) {
        String key = tns == null ? "$$NULL" : tns;
        schema = (NSSchema) uriSchemaPairs.get(key);
        if (schema == null) {
            NSName name = b2bQName;
            if (b2bQName != null && isXmlData) {
                name = NSName.create(b2bQName.getFullName(), tns == null ? "noNamespace" : tns.replaceAll("[^A-Za-z0-9_]", "_"));
            } else if (b2bQName != null && uriSchemaPairs.size() > 0) {
                name = NSName.create(b2bQName.getFullName() + uriSchemaPairs.size());
            }
            schema = new NSSchema(ns, pkg, name, tns, domain, isXmlData);
            uriSchemaPairs.put(key, schema);
        }
    }

    /**
     * Called once translate has finished on a schema document of the namespace. Nothing is left
     * to record: setupSchema made the namespace's schema and translate filled it.
     */
    public void registerNSDecl(String tns, ElementNodeBase schemaElement) {
    }

    /**
     * The schemas in the order their namespaces were first met.
     */
    public void createSchemaArray() {
        ArrayList<NSSchema> list = new ArrayList<>();
        for (SchemaInfoset sis : siss) {
            NSSchema s = (NSSchema) uriSchemaPairs.get(sis.getTargetNamespace() == null ? "$$NULL" : sis.getTargetNamespace());
            if (s != null && !list.contains(s)) {
                list.add(s);
            }
        }
        schemaArray = list.toArray(new NSSchema[0]);
    }

    /**
     * {isSuccessful, errors when there are some, schemaArray when returnSchemas}.
     */
    public Values packageResults() {
        Values results = new Values();
        results.put("isSuccessful", Boolean.valueOf(errors.isEmpty()));
        if (!errors.isEmpty()) {
            results.put("errors", getErrors());
        }
        if (returnSchemas) {
            results.put("schemaArray", schemaArray);
        }
        return results;
    }

    public void setRenameFileList(ArrayList<SchemaInfoset> list) {
        renameList = list;
    }

    public void setFileIndex(HashMap<String, Integer> fileIndex) {
        this.fileIndex = fileIndex;
    }

    /**
     * Drops the schemas that declare nothing (those of documents that only include or import),
     * so they are not registered.
     */
    public void cleanupURISchemaPairs() {
        Enumeration keys = uriSchemaPairs.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            NSSchema s = (NSSchema) uriSchemaPairs.get(key);
            if (!s.elements().hasMoreElements() && !s.types().hasMoreElements() && !s.attributes().hasMoreElements()) {
                uriSchemaPairs.remove(key);
            }
        }
    }

    /**
     * The infoset of the location as the schema of sis refers to it; null when no source has it.
     */
    SchemaInfoset find(SchemaInfoset sis, String location) {
        Integer i = fileIndex == null ? null : fileIndex.get(sis.getSource().resolve(location));
        if (i != null) {
            return siss[i];
        }
        for (SchemaInfoset s : siss) {
            if (sis.getSource().resolve(location).equals(s.getSource().getUsage())) {
                return s;
            }
        }
        return null;
    }
}
