package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * AdjustMaximumTask: not available yet (its issue has not landed); it runs no work.
 */
public final class AdjustMaximumTask extends Command
{
    private final ProjectContext context;

    private AdjustMaximumTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context)
    {
        return new AdjustMaximumTask(context);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
