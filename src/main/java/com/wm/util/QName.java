package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;

/**
 * A qualified name: a namespace (may be null) and a local name. create gives one shared
 * instance per pair, so qualified names compare with ==. toString gives "local#namespace", or
 * the local name alone when there is no namespace.
 */
public class QName
{
    private static final ConcurrentHashMap<String, QName> names = new ConcurrentHashMap<String, QName>();

    static final String KEY_NAMESPACE = "namespace";
    static final String KEY_LOCAL = "localName";

    private final Name namespace;
    private final Name localName;

    private QName(String namespace, String localName)
    {
        this.namespace = Name.create(namespace);
        this.localName = Name.create(localName);
    }

    public static QName create(String namespace, String localName)
    {
        String key = (namespace == null ? "\0" : namespace + "\0") + "#" + localName;
        return names.computeIfAbsent(key, k -> new QName(namespace, localName));
    }

    /**
     * The qualified name written by getValues or getAsData; null for null.
     */
    public static QName create(Values values)
    {
        return values == null ? null : create(values.getString(KEY_NAMESPACE), values.getString(KEY_LOCAL));
    }

    public static QName create(IData data)
    {
        return create(Values.use(data));
    }

    public String getNamespace()
    {
        return namespace == null ? null : namespace.toString();
    }

    public String getNCName()
    {
        return localName == null ? null : localName.toString();
    }

    public Name getNamespaceName()
    {
        return namespace;
    }

    public Name getLocalName()
    {
        return localName;
    }

    public Values getValues()
    {
        return new Values(new Object[][] {{KEY_NAMESPACE, getNamespace()}, {KEY_LOCAL, getNCName()}});
    }

    public IData getAsData()
    {
        return getValues();
    }

    public Values getView()
    {
        return getValues();
    }

    public String toString()
    {
        return namespace == null ? getNCName() : getNCName() + "#" + getNamespace();
    }
}
