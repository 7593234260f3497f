package bratenia.ccma.menu.control.task.analysis;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * ConfidenceIntervalTask: not available yet (its issue has not landed); it runs no work.
 */
public final class ConfidenceIntervalTask extends Command
{
    private final ProjectContext context;

    public ConfidenceIntervalTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
