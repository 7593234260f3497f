package bratenia.ccma.application.commands.parsing;

import bratenia.ccma.application.commands.Command;
import bratenia.ccma.application.commands.basic.DefaultCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a command line in the DDE execute form: one or more bracketed commands, each a name
 * with an empty argument list, e.g. {@code [activate()]}. Names are case-insensitive; the known
 * one is {@code activate} ({@link DefaultCommand}).
 */
public final class CommandParser
{
    /**
     * Whitespace may surround the brackets, the name and the parentheses, e.g. " [ Activate ( ) ]
     * "; the name is word characters only.
     */
    private static final Pattern COMMAND = Pattern.compile("\\s*\\[\\s*(\\w+)\\s*\\(\\s*\\)\\s*\\]\\s*");
    private static final Map<String, Supplier<Command>> KNOWN = Map.of("activate", DefaultCommand::new);

    private CommandParser()
    {
    }

    /** The commands the line names, in order, or null when the line cannot be parsed. */
    public static List<Command> parse(String commandLine)
    {
        List<Command> commands = new ArrayList<>();
        Matcher m = COMMAND.matcher(commandLine);
        int end = 0;
        // Requiring m.start() == end makes each command follow the previous one directly, so stray
        // text between commands stops the loop.
        while (m.find() && m.start() == end)
        {
            Supplier<Command> command = KNOWN.get(m.group(1).toLowerCase());
            // An unknown name rejects the whole line, not just that command.
            if (command == null)
                return null;
            commands.add(command.get());
            end = m.end();
        }
        // Text left after the last command, or an empty line, makes the whole line invalid.
        return end == commandLine.length() && !commands.isEmpty() ? commands : null;
    }
}
