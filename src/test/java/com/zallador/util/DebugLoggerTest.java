/*
 * Tests DebugLogger: the line format as prefix, timestamp and thread are turned off one at a time,
 * and that unsafeGetDebugLogger returns null for a file it cannot open.
 */
package com.zallador.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugLoggerTest {

	@Test
	void writesPrefixTimestampAndThread(@TempDir Path dir) throws Exception {
		File f = dir.resolve("debug.log").toFile();
		DebugLogger log = new DebugLogger(f);
		log.setPrefix("KRB");
		log.log("first");
		log.setUseTimestamp(false);
		log.setUseThread(false);
		log.log("second");
		log.setPrefix("");
		log.log("third");
		List<String> lines = Files.readAllLines(f.toPath());
		// With everything on, a line reads as prefix, date, time and thread number, then a colon
		// and the message.
		assertTrue(lines.get(0).matches("KRB \\d{4}-\\d\\d-\\d\\d [0-9:.]+ \\d+: first"), lines.get(0));
		// A prefix alone is followed directly by the colon.
		assertEquals("KRB: second", lines.get(1));
		// An empty prefix leaves only the message.
		assertEquals("third", lines.get(2));
	}

	@Test
	void unsafeLoggerIsNullForAFileItCannotOpen(@TempDir Path dir) {
		assertNull(DebugLogger.unsafeGetDebugLogger(dir.resolve("no/such/dir/x.log").toFile()));
	}
}
