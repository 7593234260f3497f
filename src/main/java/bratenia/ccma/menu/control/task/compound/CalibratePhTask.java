package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * CalibratePhTask: not available yet (its issue has not landed); it runs no work.
 */
public final class CalibratePhTask extends Command
{
    private final ProjectContext context;

    public CalibratePhTask(ProjectContext context)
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
