/*
 * Validates a set of schema sources together with the JDK's SchemaFactory and reports only whether
 * errors occurred. Before compiling, the sources are indexed by usage location and by target
 * namespace. The resource resolver then serves include, import and redefine references from those
 * indexes. When no source matches, it returns null and the factory resolves the reference itself.
 * Errors and fatal errors become Values with url, line/column pathName, empty errorCode and a
 * localized message prefix; warnings are dropped.
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.schema.xsd.resources.XSDCompilerMessageBundle;
import com.wm.util.LocalizedMessage;
import com.wm.util.Values;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Checks the sources with the JDK's schema compiler (javax.xml.validation). Every error it
 * reports makes the result unsuccessful: {isSuccessful, errors}, each error with url, pathName,
 * errorCode and errorMessage. The sources serve each other's include, import and redefine; an
 * import without a location is served by the source of that target namespace.
 */
public class XSDXercesCompiler {

    public static Values compile(XSDSource[] sources, boolean addDefaultImportsForWSDL) throws IOException {
        HashMap<String, XSDSource> byLocation = new HashMap<>();
        HashMap<String, XSDSource> byNamespace = new HashMap<>();
        Source[] inputs = new Source[sources.length];
        for (int i = 0; i < sources.length; i++) {
            // A source with neither usage nor url is still compiled but cannot be found by
            // location.
            if (sources[i].getUsage() != null) {
                byLocation.put(sources[i].getUsage(), sources[i]);
            }
            // String.valueOf turns a missing namespace into the key "null", matching the lookup
            // for a null namespaceURI in the resolver; the first source of a namespace wins.
            byNamespace.putIfAbsent(String.valueOf(targetNamespace(sources[i])), sources[i]);
            // targetNamespace closed its own stream, so a fresh one is opened; the usage as system
            // id lets relative references resolve against it and labels error urls.
            inputs[i] = new StreamSource(sources[i].open(), sources[i].getUsage());
        }
        final ArrayList<Values> errors = new ArrayList<>();
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        factory.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) {
                String message = new LocalizedMessage(XSDCompilerMessageBundle.class, XSDCompilerMessageBundle.MESSAGE_INVALID_SCHEMA_FROM_XERCES).toString();
                errors.add(new Values(new Object[][] {{"url", e.getSystemId()}, {"pathName", "line " + e.getLineNumber() + ", column " + e.getColumnNumber()},
                    {"errorCode", ""}, {"errorMessage", message + ": " + e.getMessage()}}));
            }

            // Recorded like ordinary errors, so they also make the result unsuccessful.
            public void fatalError(SAXParseException e) {
                error(e);
            }
        });
        factory.setResourceResolver((type, namespaceURI, publicId, systemId, baseURI) -> {
            XSDSource source = systemId == null ? byNamespace.get(String.valueOf(namespaceURI))
                : byLocation.get(baseURI == null ? systemId : URI.create(baseURI).resolve(systemId).toString());
            if (source == null) {
                return null;
            }
            try {
                // The system id is the usage, so references inside the served document resolve
                // against its own location.
                LSInput input = ((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()).createLSInput();
                input.setByteStream(source.open());
                input.setSystemId(source.getUsage());
                return input;
            } catch (Exception e) {
                // The resolver interface cannot throw checked exceptions, so open and
                // parser-configuration failures are wrapped.
                throw new RuntimeException(e);
            }
        });
        try {
            // The compiled Schema is discarded; only the errors the handler collected matter.
            factory.newSchema(inputs);
        } catch (org.xml.sax.SAXException e) {
            // The error handler has recorded it already.
        }
        Values result = new Values();
        result.put("isSuccessful", Boolean.valueOf(errors.isEmpty()));
        if (!errors.isEmpty()) {
            result.put("errors", errors.toArray(new Values[0]));
        }
        return result;
    }

    /**
     * The targetNamespace of the source's schema element, null when it has none.
     */
    static String targetNamespace(XSDSource source) throws IOException {
        try (InputStream in = source.open()) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
            // nextTag skips the prolog to the root start tag; malformed input lands in the catch
            // and yields null, keying that source under "null".
            reader.nextTag();
            return reader.getAttributeValue(null, "targetNamespace");
        } catch (javax.xml.stream.XMLStreamException e) {
            return null;
        }
    }
}
