/*
 * Tests ServerProperties: loading from a reader, lookups with defaults, setting and removing keys,
 * and callbacks registered under a regular-expression key pattern. The recorder turns each add,
 * change or delete callback into a string on a blocking queue. The tests poll that queue with a
 * timeout, so they still pass if callbacks arrive on another thread. The last test checks that put
 * waits while store is writing.
 */
package com.wm.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServerPropertiesTest {

	/** Records each callback as "name:action:key:old:new". */
	static ServerPropertyChangeEvent recorder(String name, LinkedBlockingQueue<String> seen) {
		return new ServerPropertyChangeEvent() {
			public void onAdd(String key, String value) { seen.add(name + ":add:" + key + ":" + value); }
			public void onDelete(String key, String oldValue) { seen.add(name + ":delete:" + key + ":" + oldValue); }
			public void onChange(String key, String o, String n) { seen.add(name + ":change:" + key + ":" + o + ":" + n); }
		};
	}

	@Test
	void loadReadSetAndCallbacks() throws Exception {
		ServerProperties props = new ServerProperties();
		props.load(new StringReader("watt.debug.level=Info\nother=1\n"));
		assertEquals("Info", props.getProperty("watt.debug.level"));
		assertEquals("x", props.getProperty("missing", "x"));

		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
		// The pattern is a regular expression: the escaped dots match only literal dots, so
		// "watt.debug.level" matches and "other" does not.
		ServerPropertyCallbackHandle h = props.registerCallBack("watt\\.debug\\..*", recorder("cb", seen));
		props.setProperty("watt.debug.level", "trace");
		assertEquals("cb:change:watt.debug.level:Info:trace", seen.poll(5, TimeUnit.SECONDS));
		// A null value removes the key, so the callback is a delete that carries the old value
		// "trace".
		props.setProperty("watt.debug.level", null);
		assertEquals("cb:delete:watt.debug.level:trace", seen.poll(5, TimeUnit.SECONDS));
		// Setting a key again after its removal counts as an add, not a change.
		props.setProperty("watt.debug.level", "Info");
		assertEquals("cb:add:watt.debug.level:Info", seen.poll(5, TimeUnit.SECONDS));
		// an interrupted thread's change is still told, and the thread stays interrupted
		Thread.currentThread().interrupt();
		props.setProperty("watt.debug.level", "trace");
		// Thread.interrupted also clears the flag; without that the timed poll below would throw
		// InterruptedException at once.
		assertTrue(Thread.interrupted());
		assertEquals("cb:change:watt.debug.level:Info:trace", seen.poll(5, TimeUnit.SECONDS));
		// "other" does not match the pattern, so nothing is queued; the empty poll below would
		// catch a stray event.
		props.setProperty("other", "2");

		props.unregisterCallBack(h);
		props.setProperty("watt.debug.level", "debug");
		// This 300 ms empty wait covers both the non-matching key above and the unregistered
		// callback.
		assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
		assertEquals("debug", props.getProperty("watt.debug.level"));
	}

	@Test
	void everyMatchingPatternIsTold() throws Exception {
		ServerProperties props = new ServerProperties();
		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
		// Both patterns match: "watt.*" is a regular expression where the dot matches any
		// character.
		props.registerCallBack("watt.debug.level", recorder("exact", seen));
		props.registerCallBack("watt.*", recorder("all", seen));
		props.setProperty("watt.debug.level", "trace");
		String a = seen.poll(5, TimeUnit.SECONDS), b = seen.poll(5, TimeUnit.SECONDS);
		// Set.of throws on a null element, so this check gives a clear failure if the second
		// callback never came. The two events may come in either order, so they are compared as a
		// set.
		assertNotNull(b);
		assertEquals(java.util.Set.of("exact:add:watt.debug.level:trace", "all:add:watt.debug.level:trace"),
				java.util.Set.of(a, b));
	}

	@Test
	void nullValueIsDroppedSoStoreAndListWork() throws Exception {
		ServerProperties props = new ServerProperties();
		props.setProperty("a", "1");
		props.setProperty("b", "2");
		// The removed key must leave no entry behind, so store writes only "a=1" and list runs
		// without throwing.
		props.setProperty("b", null);
		StringWriter out = new StringWriter();
		props.store(out, null);
		assertTrue(out.toString().contains("a=1"));
		assertFalse(out.toString().contains("b="));
		props.list(new PrintWriter(out));
	}

	@Test
	void putWaitsWhileStoreWrites() throws Exception {
		ServerProperties props = new ServerProperties();
		props.setProperty("a", "1");
		props.setProperty("b", "2");
		// put runs on a second thread so that it is attempted while this thread is still inside
		// store.
		Thread t = new Thread(() -> props.put("c", "3"));
		props.store(new BufferedWriter(new StringWriter()) {
			int lines;
			public void newLine() throws IOException {
				super.newLine();
				if (++lines == 2) {	// after the first entry: put now would break store's iteration
					t.start();
					// The bounded join lets store resume after 300 ms while put is still waiting;
					// an unbounded join would deadlock.
					try { t.join(300); } catch (InterruptedException e) { }
				}
			}
		}, null);
		// Once store returns, put can go ahead; this waits for it before checking its value.
		t.join(5000);
		assertEquals("3", props.get("c"));
	}
}
