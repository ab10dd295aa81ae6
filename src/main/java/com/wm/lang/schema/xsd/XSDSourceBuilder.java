/*
 * Collects a schema and the schemas it reaches, walking breadth-first from one URL. Each dequeued
 * source is parsed with a namespace-aware DOM parser. Each top-level child in the XML Schema
 * namespace that has a schemaLocation is queued, with that location resolved against the parent's
 * location. A LinkedHashMap keyed by URL keeps only the first source per URL, so cycles end and
 * the result stays in discovery order.
 */
package com.wm.lang.schema.xsd;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a schema from a URL and every schema it reaches through the schemaLocation of its
 * include, import and redefine elements, each once.
 */
public class XSDSourceBuilder {

    /**
     * The sources in the order they are found, the schema at url first.
     */
    public static XSDSource[] build(String url) throws IOException {
        LinkedHashMap<String, XSDSource> found = new LinkedHashMap<>();
        ArrayList<XSDSource> queue = new ArrayList<>();
        queue.add(source(url));
        while (!queue.isEmpty()) {
            XSDSource source = queue.remove(0);
            // The check runs at dequeue, so one URL may be queued several times but is parsed
            // once; A including B including A stops here.
            if (found.putIfAbsent(source.getURL(), source) != null) {
                continue;
            }
            Element schema;
            try (InputStream in = source.open()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                schema = factory.newDocumentBuilder().parse(in, source.getURL()).getDocumentElement();
            } catch (IOException e) {
                // Rethrown as is so the next catch does not wrap it; parser failures become
                // IOExceptions prefixed with the URL.
                throw e;
            } catch (Exception e) {
                throw new IOException(source.getURL() + ": " + e.getMessage(), e);
            }
            for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(n.getNamespaceURI())
                        && ((Element) n).hasAttribute("schemaLocation")) {
                    queue.add(source(source.resolve(((Element) n).getAttribute("schemaLocation"))));
                }
            }
        }
        return found.values().toArray(new XSDSource[0]);
    }

    static XSDSource source(String url) {
        XSDSource source = new XSDSource();
        source.put(XSDSource.KEY_URL, url);
        return source;
    }
}
