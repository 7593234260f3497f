package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * ExportDataTask: not available yet (its issue has not landed); it runs no work.
 */
public final class ExportDataTask extends Command
{
    private final ProjectContext context;

    public ExportDataTask(ProjectContext context, boolean forDiscoverM)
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
