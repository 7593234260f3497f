package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * ClearFitTask: not available yet (its issue has not landed); it runs no work.
 */
public final class ClearFitTask extends Command
{
    private final ProjectContext context;

    private ClearFitTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context)
    {
        return new ClearFitTask(context);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
