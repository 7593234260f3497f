package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * ClearColorTask: not available yet (its issue has not landed); it runs no work.
 */
public final class ClearColorTask extends Command
{
    private final ProjectContext context;

    private ClearColorTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context)
    {
        return new ClearColorTask(context);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
