package com.zallador.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Timestamp;

public class DebugLogger {
	private PrintWriter			writer;
	private PrintStream			echo;
	private String				prefix;
	private boolean				useTimestamp	= true;
	private boolean				useThread		= true;

	/**
	 * Creates a DebugLogger that can be used to record debuggin information.
	 * 
	 * @param file
	 *            File to write debugging log to
	 * @throws FileNotFoundException
	 *             if file is not accessible
	 */
	public DebugLogger(File file) throws FileNotFoundException {
		writer = new PrintWriter(file);
	}

	/**
	 * Creates a DebugLogger that can be used to record debuggin information. If
	 * a FileNotFoundException occurs during creation then it will be suppressed
	 * and a null instance of DebugLogger is returned
	 * 
	 * @param file
	 *            File to write debugging log to
	 * @return The DebugLogger, or null
	 */
	public static DebugLogger unsafeGetDebugLogger(File file) {
		try {
			// Returns null when the file cannot be opened, so callers must check before logging.
			return new DebugLogger(file);
		} catch (FileNotFoundException fnf) {
			// ignore
			return null;
		}
	}

	/**
	 * Logs a message to the logfile
	 * 
	 * @param msg
	 *            Message to log
	 */
	public void log(String msg) {
		log(msg, false);
	}

	/**
	 * Logs a message to the logfile
	 * 
	 * @param msg
	 *            Message to log
	 */
	public void log(String msg, boolean printStackTrace) {
		StringBuilder sb = new StringBuilder();
		if (prefix != null) {
			sb.append(prefix).append(' ');
		}
		if (useTimestamp) {
			sb.append(new Timestamp(System.currentTimeMillis()).toString()).append(' ');
		}
		if (useThread) {
			sb.append(Thread.currentThread().hashCode()).append(' ');
		}
		if (prefix != null || useTimestamp || useThread) {
			// Each part above ends with one space and this condition matches those parts, so this
			// drops exactly that trailing space before the colon.
			sb.setLength(sb.length() - 1); // remove last space in prefix
			sb.append(": ");
		}

		sb.append(msg);

		if (echo != null) {
			echo.println(sb.toString());
		}
		writer.println(sb.toString());

		if (printStackTrace) {
			String st = getStackTrace();
			writer.println(st);
			if (echo != null)
				echo.println(st);
		}

		// Flush after every message so the file holds everything logged so far, even if the
		// process stops without closing the writer.
		writer.flush();
	}

	private String getStackTrace() {
		StringBuffer sb = new StringBuffer();
		Exception e = new Exception();
		e.fillInStackTrace();
		String sep = System.getProperty("line.separator");
		int i = 0;
		for (StackTraceElement ste : e.getStackTrace()) {
			// Frame 0 is this method and frame 1 is log(String, boolean), so skipping both starts
			// the trace at whoever called log.
			if (i++ > 1)
				sb.append("    at ").append(ste.toString()).append(sep);
		}
		return sb.toString();
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Set prefix to prepend to each logged statement
	 * 
	 * @param p
	 */
	public void setPrefix(String p) {
		// An empty prefix is stored as null, so a non-null prefix always has text before its
		// separator.
		if (p == null || p.isEmpty()) {
			prefix = null;
		} else
			prefix = p;
	}

	public boolean useTimestamp() {
		return useTimestamp;
	}

	public void setUseTimestamp(boolean useTimestamp) {
		this.useTimestamp = useTimestamp;
	}

	public boolean useThread() {
		return useThread;
	}

	public void setUseThread(boolean useThread) {
		this.useThread = useThread;
	}

	public PrintStream getEcho() {
		return echo;
	}

	/**
	 * Set a PrintStream to echo the messages to (e.g. System.err)
	 * 
	 * @param echo
	 */
	public void setEcho(PrintStream echo) {
		this.echo = echo;
	}

	/**
	 * Closes the log file; the echo stream is left open
	 */
	public void close() {
		writer.close();
	}

}
