package com.wm.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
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
		ServerPropertyCallbackHandle h = props.registerCallBack("watt\\.debug\\..*", recorder("cb", seen));
		props.setProperty("watt.debug.level", "trace");
		assertEquals("cb:change:watt.debug.level:Info:trace", seen.poll(5, TimeUnit.SECONDS));
		props.setProperty("watt.debug.level", null);
		assertEquals("cb:delete:watt.debug.level:trace", seen.poll(5, TimeUnit.SECONDS));
		props.setProperty("watt.debug.level", "Info");
		assertEquals("cb:add:watt.debug.level:Info", seen.poll(5, TimeUnit.SECONDS));
		props.setProperty("other", "2");

		props.unregisterCallBack(h);
		props.setProperty("watt.debug.level", "debug");
		assertNull(seen.poll(300, TimeUnit.MILLISECONDS));
		assertEquals("debug", props.getProperty("watt.debug.level"));
	}

	@Test
	void everyMatchingPatternIsTold() throws Exception {
		ServerProperties props = new ServerProperties();
		LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
		props.registerCallBack("watt.debug.level", recorder("exact", seen));
		props.registerCallBack("watt.*", recorder("all", seen));
		props.setProperty("watt.debug.level", "trace");
		String a = seen.poll(5, TimeUnit.SECONDS), b = seen.poll(5, TimeUnit.SECONDS);
		assertNotNull(b);
		assertEquals(java.util.Set.of("exact:add:watt.debug.level:trace", "all:add:watt.debug.level:trace"),
				java.util.Set.of(a, b));
	}
}
