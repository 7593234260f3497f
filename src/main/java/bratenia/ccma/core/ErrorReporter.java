package bratenia.ccma.core;

import bratenia.utils.logging.Logger;

/**
 * Reports unexpected errors. The suite has no report service here, so a report goes to the
 * program's log with its source.
 */
public final class ErrorReporter
{
    private ErrorReporter()
    {
    }

    public static void report(Throwable error, Object source)
    {
        // The source is written by its toString, followed by the error.
        Logger.log("ERROR reported by " + source + ":", error);
    }
}
