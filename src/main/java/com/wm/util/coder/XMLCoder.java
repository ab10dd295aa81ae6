/*
 * Turns a Values tree into XML text and parses such text back into Values. encode builds the whole
 * document in one StringBuilder through encodeEntries and encodeValue, which call each other once
 * per nesting level, then writes it in a single call. decodeFromBytes parses with the DOM parser
 * and walks the elements through decodeRecord and decodeValue in the same way. The header flag
 * acts only on encode calls made after it is set.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a Values to XML and reads it back. Each entry is an element named for its kind, with the
 * key in a name attribute: value (a String), record (an IData or a ValuesCodable, read back as
 * Values), array (its component class in a type attribute, its elements unnamed) and null.
 */
public class XMLCoder
{
    /**
     * Names the encoding in the header and also turns the text into bytes, so the two always
     * agree.
     */
    private final Charset charset;
    private boolean useXMLHeader = true;

    /**
     * @param utf8 write UTF-8, else the server's file encoding
     */
    public XMLCoder(boolean utf8)
    {
        // Charset.forName throws when the file encoding is not a charset the platform supports.
        charset = utf8 ? StandardCharsets.UTF_8 : Charset.forName(EncUtil.getFileEncoding());
    }

    public void setUseXMLHeader(boolean use)
    {
        useXMLHeader = use;
    }

    public byte[] encodeToBytes(Values values) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        encode(os, values);
        return os.toByteArray();
    }

    public void encode(OutputStream os, Values values) throws IOException
    {
        // Building the text first means an entry that cannot be encoded throws before any byte
        // reaches the stream.
        StringBuilder sb = new StringBuilder();
        if (useXMLHeader) {
            sb.append("<?xml version=\"1.0\" encoding=\"").append(charset.name()).append("\"?>\n\n");
        }
        sb.append("<Values version=\"2.0\">\n");
        encodeEntries(sb, values, "  ");
        sb.append("</Values>\n");
        os.write(sb.toString().getBytes(charset));
    }

    private void encodeEntries(StringBuilder sb, IData data, String indent) throws IOException
    {
        IDataCursor c = data.getCursor();
        while (c.next()) {
            encodeValue(sb, c.getKey(), c.getValue(), indent);
        }
        c.destroy();
    }

    private void encodeValue(StringBuilder sb, String name, Object o, String indent) throws IOException
    {
        String attr = name == null ? "" : " name=\"" + escape(name, true) + "\"";
        // The checks run in this order, so a Values becomes a record and a String[] becomes an
        // array; String[]{"a", null} gives an array of type java.lang.String holding a value
        // element and a null element.
        if (o == null) {
            sb.append(indent).append("<null").append(attr).append("/>\n");
        }
        else if (o instanceof String) {
            sb.append(indent).append("<value").append(attr).append('>').append(escape((String)o, false)).append("</value>\n");
        }
        else if (o instanceof IData || o instanceof ValuesCodable) {
            sb.append(indent).append("<record").append(attr).append(">\n");
            encodeEntries(sb, o instanceof IData ? (IData)o : ((ValuesCodable)o).getValues(), indent + "  ");
            sb.append(indent).append("</record>\n");
        }
        else if (o instanceof Object[]) {
            Object[] a = (Object[])o;
            sb.append(indent).append("<array").append(attr).append(" type=\"").append(escape(o.getClass().getComponentType().getName(), true)).append("\">\n");
            for (int i = 0; i < a.length; i++) {
                encodeValue(sb, null, a[i], indent + "  ");
            }
            sb.append(indent).append("</array>\n");
        }
        else {
            // Anything else, such as an Integer or an int[] (which is not an Object[]), stops the
            // whole encode.
            throw new IOException("Cannot encode " + o.getClass().getName() + " at " + name);
        }
    }

    private static String escape(String s, boolean attr)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // XML parsing turns a literal carriage return into a line feed; the character
                // reference keeps it.
                case '\r': sb.append("&#13;"); break;
                // Quotes need escaping only inside attributes, which are always double-quoted
                // here; in an attribute, a"b<c becomes a&quot;b&lt;c.
                case '"': sb.append(attr ? "&quot;" : "\""); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    public Values decodeFromBytes(byte[] bytes) throws IOException
    {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(bytes)).getDocumentElement();
            return decodeRecord(root);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private Values decodeRecord(Element e) throws Exception
    {
        Values v = new Values();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element)n;
                // A new cursor starts at home, where insertAfter appends after the last entry, so
                // elements keep their order and repeated names stay separate entries, where put
                // would overwrite the first.
                v.getCursor().insertAfter(child.getAttribute("name"), decodeValue(child));
            }
        }
        return v;
    }

    private Object decodeValue(Element e) throws Exception
    {
        String kind = e.getTagName();
        if (kind.equals("value")) {
            return e.getTextContent();
        }
        if (kind.equals("record")) {
            return decodeRecord(e);
        }
        if (kind.equals("array")) {
            java.util.List<Object> items = new java.util.ArrayList<Object>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    items.add(decodeValue((Element)n));
                }
            }
            // The component class is loaded without initialising it, through this class's loader;
            // Array.set fails when an element does not fit, such as a decoded record, which is a
            // Values, placed in a String array.
            Object a = Array.newInstance(Class.forName(e.getAttribute("type"), false, XMLCoder.class.getClassLoader()), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(a, i, items.get(i));
            }
            return a;
        }
        if (kind.equals("null")) {
            return null;
        }
        throw new IOException("Unknown element " + kind);
    }
}
