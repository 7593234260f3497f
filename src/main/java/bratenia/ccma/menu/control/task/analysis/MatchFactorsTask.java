package bratenia.ccma.menu.control.task.analysis;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * MatchFactorsTask: not available yet (its issue has not landed); it runs no work.
 */
public final class MatchFactorsTask extends Command
{
    private final ProjectContext context;

    public MatchFactorsTask(ProjectContext context)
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
