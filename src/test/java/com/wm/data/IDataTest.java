/*
 * Tests for the cursors of IData documents built by IDataFactory.create from key/value pairs,
 * checked through toString, which lists the entries in order as {key=value, ...}. A cursor starts
 * at a home position before the first entry. Moving past either end brings it back home. Duplicate
 * keys and null values are kept. The IDataUtil keyed helpers find the first entry with a key
 * wherever the cursor stands.
 */
package com.wm.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IDataTest {
    @Test
    void cursorEndsDuplicateKeysAndClones() {
        // The duplicate key "k" and the null value under "j" both stay as separate entries.
        IData d = IDataFactory.create(new Object[][] {{"k", "1"}, {"j", null}, {"k", "2"}});
        IDataCursor c = d.getCursor();
        assertNull(c.getKey());
        // From home, previous goes to the last entry, so the value here is the second "k".
        assertTrue(c.previous());
        assertEquals("2", c.getValue());
        // Moving past the last entry returns false and leaves the cursor home, and the next call
        // to next starts again at the first entry.
        assertFalse(c.next());
        assertNull(c.getKey());
        assertTrue(c.next());
        assertEquals("1", c.getValue());
        // The clone is taken at k=1. It still sees the entry that c inserts afterwards, because
        // both cursors work on the same document.
        IDataCursor clone = c.getCursorClone();
        // insertAfter also moves c onto the new entry, as the following getKey shows.
        c.insertAfter("m", "x");
        assertEquals("m", c.getKey());
        assertTrue(clone.next());
        assertEquals("m", clone.getKey());
        c.home();
        c.insertBefore("f", "0");
        // After destroy, getKey still reports the entry c was on.
        c.destroy();
        assertEquals("f", c.getKey());
        assertEquals("{f=0, k=1, m=x, j=null, k=2}", d.toString());
    }

    @Test
    void deleteMovesOnAndEndsAtHome() {
        IData d = IDataFactory.create(new Object[][] {{"a", "1"}, {"b", "2"}});
        IDataCursor c = d.getCursor();
        IDataCursor other = d.getCursor();
        other.first();
        c.first();
        // Deleting the first entry succeeds and moves c onto the entry after it.
        assertTrue(c.delete());
        assertEquals("b", c.getKey());
        assertTrue(other.next()); // moves on from a removed entry
        assertEquals("b", other.getKey());
        // Deleting the last entry returns false and leaves c home, although b is removed: the
        // document later holds only z.
        assertFalse(c.delete());
        assertNull(c.getKey());
        // first fails once the document is empty, and delete from home also returns false.
        assertFalse(c.first());
        assertFalse(c.delete());
        c.insertAfter("z", "9");
        assertEquals("{z=9}", d.toString());
    }

    @Test
    void keyedLookupsFindTheKeyWhereverTheCursorIs() throws Exception {
        IData inner = IDataFactory.create(new Object[][] {{"a", "1"}});
        IData d = IDataFactory.create(new Object[][] {{"n", " 42"}, {"b", Boolean.TRUE}, {"s", "TRUE"}, {"x", "no"}, {"n", "7"}, {"in", inner}});
        IDataCursor c = d.getCursor();
        // The cursor is put at the end to show that the lookups below do not depend on where it
        // stands.
        c.last();
        // The first "n" wins, so the result is 42 and not 7, and the leading space of " 42" still
        // parses.
        assertEquals(42, IDataUtil.getInt(c, "n", -1));
        assertTrue(IDataUtil.getBoolean(c, "b"));
        // The string "TRUE" counts as true, just as Boolean.TRUE does, while "no" gives false.
        assertTrue(IDataUtil.getBoolean(c, "s"));
        assertFalse(IDataUtil.getBoolean(c, "x"));
        // Both a value that does not parse and a missing key give the default.
        assertEquals(-1, IDataUtil.getInt(c, "x", -1));
        assertEquals(-1, IDataUtil.getInt(c, "none", -1));
        assertSame(inner, IDataUtil.getIData(c, "in"));
        // put replaces the value of the first "n". The new key on the next line is added at the
        // end.
        IDataUtil.put(c, "n", "1");
        IDataUtil.put(c, "new", "v");
        // The clone copies the nested document, so changing "a" in the copy leaves d's inner
        // document at a=1.
        IData copy = IDataUtil.deepClone(d);
        IDataUtil.put(IDataUtil.getIData(copy.getCursor(), "in").getCursor(), "a", "2");
        assertEquals("{n=1, b=true, s=TRUE, x=no, n=7, in={a=1}, new=v}", d.toString());
        assertEquals("{n=1, b=true, s=TRUE, x=no, n=7, in={a=2}, new=v}", copy.toString());
    }
}
