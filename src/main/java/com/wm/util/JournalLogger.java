/*
 * Sends journal entries to one java.util.logging logger. Each public method picks a Level, and
 * then write formats the entry. Debug level 4 is logged at INFO, and level 5 only when the logger
 * accepts FINE.
 */
package com.wm.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server journal, written through java.util.logging. Each entry names its facility and
 * message number, followed by its arguments. Debug levels above 4 are logged as FINE.
 */
public class JournalLogger
{
    private static final Logger logger = Logger.getLogger(JournalLogger.class.getName());

    private static void write(Level level, int msg, int fac, Object... args)
    {
        // The level is checked before the text is built, so a disabled entry costs no formatting.
        if (logger.isLoggable(level)) {
            // A Throwable given as the last argument also goes to the logger, so its stack trace
            // is logged, and it still appears in the argument text.
            Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable)args[args.length - 1] : null;
            // For example, msg 12, fac 3 and args ("a", 7) give "[3.12] [a, 7]"; deepToString also
            // prints the contents of nested arrays.
            logger.log(level, "[" + fac + "." + msg + "] " + Arrays.deepToString(args), t);
        }
    }

    private static Level debugLevel(int level)
    {
        return level <= 4 ? Level.INFO : Level.FINE;
    }

    public static boolean isLogEnabled(int fac, int level)
    {
        return logger.isLoggable(debugLevel(level));
    }

    public static boolean isLogEnabled(int msg, int fac, int level)
    {
        // msg has no effect; only the level decides.
        return isLogEnabled(fac, level);
    }

    public static void log(int msg, int fac, int level, Object... args)
    {
        write(debugLevel(level), msg, fac, args);
    }

    public static void logDebug(int msg, int fac, Object... args)
    {
        write(Level.FINE, msg, fac, args);
    }

    public static void logDebugPlus(int level, int msg, Object... args)
    {
        // The facility is always 0 for these entries.
        write(debugLevel(level), msg, 0, args);
    }

    public static void logWarning(int msg, int fac, Object... args)
    {
        write(Level.WARNING, msg, fac, args);
    }

    public static void logError(int msg, int fac, Object... args)
    {
        write(Level.SEVERE, msg, fac, args);
    }

    public static void logCritical(int msg, int fac, Object... args)
    {
        // Uses the same level as logError, so the two look alike in the log.
        write(Level.SEVERE, msg, fac, args);
    }
}
