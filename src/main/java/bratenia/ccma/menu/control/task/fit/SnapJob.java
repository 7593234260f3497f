package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * SnapJob: not available yet (its issue has not landed); it runs no work.
 */
public final class SnapJob extends Command
{
    private final ProjectContext context;

    private SnapJob(ProjectContext context, boolean onSubtractionLine)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context, boolean onSubtractionLine)
    {
        return new SnapJob(context, onSubtractionLine);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
