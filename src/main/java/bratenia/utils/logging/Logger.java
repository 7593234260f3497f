/*
 * Writes time-stamped lines, with optional stack traces, to standard error; the synchronized
 * methods lock the class, so a line and the stack trace that follows it are not interleaved with
 * another log call.
 */
package bratenia.utils.logging;

import java.io.PrintStream;

/**
 * The program's log: every line goes to standard error with a time stamp.
 */
public final class Logger
{
    private static final PrintStream OUT = System.err;

    private Logger()
    {
    }

    public static synchronized void log(String text)
    {
        // %tT prints the millisecond time as hours:minutes:seconds in the default time zone.
        OUT.println(String.format("%tT %s", System.currentTimeMillis(), text));
    }

    public static void log(boolean enabled, String text)
    {
        if (enabled)
            log(text);
    }

    public static synchronized void log(String text, Throwable error)
    {
        log(text);
        // A null error logs just the text line.
        if (error != null)
            error.printStackTrace(OUT);
    }

    public static void log(Throwable error)
    {
        log(String.valueOf(error), error);
    }

    public static void logError(String text, Throwable error)
    {
        log(text, error);
    }

    public static void logException(Throwable error)
    {
        log(error);
    }

    public static synchronized void flush()
    {
        OUT.flush();
    }
}
