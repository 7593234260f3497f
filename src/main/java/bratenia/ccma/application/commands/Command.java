package bratenia.ccma.application.commands;

/**
 * A command named on the program's command line (or in a DDE message), parsed by
 * {@link bratenia.ccma.application.commands.parsing.CommandParser}.
 */
public interface Command
{
    /**
     * Does what the command names; parsed commands carry no arguments.
     */
    void execute();
}
