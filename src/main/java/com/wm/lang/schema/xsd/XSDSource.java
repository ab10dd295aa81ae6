package com.wm.lang.schema.xsd;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * One schema document to compile, kept as a Values: "url" its location, "xsd" its text (read
 * from the url when absent) and "usage" the location by which other schemas refer to it (the
 * url when absent).
 */
public class XSDSource extends Values {
    public static final String KEY_URL = "url";
    public static final String KEY_XSD = "xsd";
    public static final String KEY_USAGE = "usage";

    public XSDSource() {
    }

    public String getURL() {
        return getString(KEY_URL);
    }

    public String getUsage() {
        String usage = getString(KEY_USAGE);
        return usage != null ? usage : getURL();
    }

    /**
     * The schema text: the "xsd" string as UTF-8, else the content at the url.
     */
    public InputStream open() throws IOException {
        String xsd = getString(KEY_XSD);
        if (xsd != null) {
            return new ByteArrayInputStream(xsd.getBytes(StandardCharsets.UTF_8));
        }
        return URI.create(getURL()).toURL().openStream();
    }

    /**
     * The location as another schema refers to it: resolved against this source's location when
     * it has one.
     */
    String resolve(String location) {
        String base = getUsage();
        return base == null ? location : URI.create(base).resolve(location).toString();
    }
}
