package com.wm.util;

import java.util.Enumeration;
import java.util.Vector;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The keyed document used across the server, and the one IData implementation: an ordered,
 * doubly linked list of entries. Keys may repeat and values may be null. The keyed methods
 * work on the first entry with the key; put replaces its value or appends a new entry.
 */
public class Values implements IData
{
    /** One key/value entry; the head sentinel closes the ring. */
    static class Entry
    {
        String key;
        Object value;
        Entry prev, next;
        boolean removed;

        Entry(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    final Entry head = new Entry(null, null);

    public Values()
    {
        head.prev = head.next = head;
    }

    /**
     * Each row is a key and its value; duplicate keys are kept in order.
     */
    public Values(Object[][] entries)
    {
        this();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                link(head.prev, new Entry((String)entries[i][0], entries[i][1]));
            }
        }
    }

    /**
     * The given document as Values: itself when it is one, else a copy of its entries.
     */
    public static Values use(IData data)
    {
        if (data == null || data instanceof Values) {
            return (Values)data;
        }
        Values v = new Values();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            v.link(v.head.prev, new Entry(c.getKey(), c.getValue()));
        }
        return v;
    }

    static void link(Entry after, Entry e)
    {
        e.prev = after;
        e.next = after.next;
        after.next.prev = e;
        after.next = e;
    }

    Entry find(String key)
    {
        for (Entry e = head.next; e != head; e = e.next) {
            if (key == null ? e.key == null : key.equals(e.key)) {
                return e;
            }
        }
        return null;
    }

    public IDataCursor getCursor()
    {
        return new Cursor();
    }

    public IData getIData()
    {
        return this;
    }

    public Object get(String key)
    {
        Entry e = find(key);
        return e == null ? null : e.value;
    }

    public Object put(String key, Object value)
    {
        Entry e = find(key);
        if (e == null) {
            link(head.prev, new Entry(key, value));
            return null;
        }
        Object old = e.value;
        e.value = value;
        return old;
    }

    public Object remove(String key)
    {
        Entry e = find(key);
        if (e == null) {
            return null;
        }
        unlink(e);
        return e.value;
    }

    static void unlink(Entry e)
    {
        e.prev.next = e.next;
        e.next.prev = e.prev;
        e.removed = true;
    }

    public boolean containsKey(String key)
    {
        return find(key) != null;
    }

    public boolean isEmpty()
    {
        return head.next == head;
    }

    public Enumeration keys()
    {
        Vector<String> keys = new Vector<String>();
        for (Entry e = head.next; e != head; e = e.next) {
            keys.addElement(e.key);
        }
        return keys.elements();
    }

    public String getString(String key)
    {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    /**
     * The string value, or null when it is missing or empty.
     */
    public String getNonEmptyString(String key)
    {
        String s = getString(key);
        return s == null || s.length() == 0 ? null : s;
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int def)
    {
        return IDataUtil.getInt(getCursor(), key, def);
    }

    /**
     * True for a Boolean true or the text "true", in any case.
     */
    public boolean getBoolean(String key)
    {
        return IDataUtil.getBoolean(getCursor(), key);
    }

    /**
     * A nested document as Values, whatever IData it is stored as.
     */
    public Values getValues(String key)
    {
        Object o = get(key);
        return o instanceof IData ? use((IData)o) : null;
    }

    public Values[] getValuesArray(String key)
    {
        Object o = get(key);
        if (o instanceof Values[]) {
            return (Values[])o;
        }
        if (!(o instanceof IData[])) {
            return null;
        }
        IData[] d = (IData[])o;
        Values[] v = new Values[d.length];
        for (int i = 0; i < d.length; i++) {
            v[i] = use(d[i]);
        }
        return v;
    }

    /**
     * Puts every entry of the other document into this one and gives this one back.
     */
    public Values copyFrom(Values other)
    {
        if (other != null) {
            for (Entry e = other.head.next; e != other.head; e = e.next) {
                put(e.key, e.value);
            }
        }
        return this;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("{");
        for (Entry e = head.next; e != head; e = e.next) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.value;
            sb.append(e.key).append('=').append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[])v) : v);
        }
        return sb.append('}').toString();
    }

    /**
     * A position over the live list: null is home. A cursor on an entry that another cursor
     * removed moves on from that entry's old neighbours.
     */
    class Cursor implements IDataCursor
    {
        Entry cur;

        Cursor(Entry at)
        {
            cur = at;
        }

        Cursor()
        {
        }

        private Entry after()
        {
            Entry e = cur == null ? head.next : cur.next;
            while (e.removed) {
                e = e.next;
            }
            return e;
        }

        private boolean moveTo(Entry e)
        {
            cur = e == head ? null : e;
            return cur != null;
        }

        public boolean first()
        {
            return moveTo(head.next);
        }

        public boolean first(String key)
        {
            Entry e = find(key);
            return moveTo(e == null ? head : e);
        }

        public boolean last()
        {
            return moveTo(head.prev);
        }

        public boolean next()
        {
            return moveTo(after());
        }

        public boolean previous()
        {
            Entry e = cur == null ? head.prev : cur.prev;
            while (e.removed) {
                e = e.prev;
            }
            return moveTo(e);
        }

        public void home()
        {
            cur = null;
        }

        public String getKey()
        {
            return cur == null ? null : cur.key;
        }

        public Object getValue()
        {
            return cur == null ? null : cur.value;
        }

        public void setKey(String key)
        {
            if (cur != null) {
                cur.key = key;
            }
        }

        public void setValue(Object value)
        {
            if (cur != null) {
                cur.value = value;
            }
        }

        public void insertAfter(String key, Object value)
        {
            Entry e = new Entry(key, value);
            link(cur == null ? head.prev : cur, e);
            cur = e;
        }

        public void insertBefore(String key, Object value)
        {
            Entry e = new Entry(key, value);
            link(cur == null ? head : cur.prev, e);
            cur = e;
        }

        public boolean delete()
        {
            if (cur == null) {
                return false;
            }
            Entry next = after();
            unlink(cur);
            return moveTo(next);
        }

        public IDataCursor getCursorClone()
        {
            return new Cursor(cur);
        }

        public void destroy()
        {
        }

        public String toString()
        {
            return cur == null ? "home" : cur.key + "=" + cur.value;
        }
    }
}
