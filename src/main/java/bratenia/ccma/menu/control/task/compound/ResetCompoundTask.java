package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * ResetCompoundTask: not available yet (its issue has not landed); it runs no work.
 */
public final class ResetCompoundTask extends Command
{
    private final ProjectContext context;

    private ResetCompoundTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context)
    {
        return new ResetCompoundTask(context);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
