package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * AutofitJob: not available yet (its issue has not landed); it runs no work.
 */
public final class AutofitJob extends Command
{
    private final ProjectContext context;

    private AutofitJob(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context)
    {
        return new AutofitJob(context);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
