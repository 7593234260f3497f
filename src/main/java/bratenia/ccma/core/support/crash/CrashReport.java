package bratenia.ccma.core.support.crash;

import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

/**
 * A crash log: {@link #write} records the stacks of all threads when the program's display has
 * stopped responding; a CrashReport made from such a log (read when it is made) reports it. The
 * suite has no report service here, so a report goes to the program's log.
 */
public class CrashReport extends Command
{
    private final String text;

    /**
     * The log is read once, here. A read failure is thrown as UncheckedIOException, so a report
     * never exists without its text.
     */
    public CrashReport(Path log)
    {
        super(false, false);
        try
        {
            text = Files.readString(log, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public String getText()
    {
        return text;
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log("Crash report of an earlier session:\n" + text);
    }

    /** Writes the crash log: the time and every thread's stack, the JavaFX thread's first. */
    public static void write(Path log)
    {
        // Date's text gives the local time of writing.
        StringBuilder out = new StringBuilder("Crash log written " + new Date() + "\n");
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        stacks.entrySet().stream()
                .sorted((a, b) -> Boolean.compare(!a.getKey().getName().startsWith("JavaFX Application"), !b.getKey().getName().startsWith("JavaFX Application")))
                .forEach(e -> {
                    out.append("\n\"").append(e.getKey().getName()).append("\" ").append(e.getKey().getState()).append('\n');
                    for (StackTraceElement frame : e.getValue())
                        out.append("    at ").append(frame).append('\n');
                });
        try
        {
            // The log path must have a parent directory, which is created if it is missing.
            Files.createDirectories(log.getParent());
            Files.writeString(log, out, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // A write failure is only logged, so write never throws an IOException to its caller.
            Logger.log("cannot write the crash log " + log, e);
        }
    }
}
