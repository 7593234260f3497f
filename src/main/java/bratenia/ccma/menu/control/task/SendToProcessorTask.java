package bratenia.ccma.menu.control.task;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * SendToProcessorTask: not available yet (its issue has not landed); it runs no work.
 */
public final class SendToProcessorTask extends Command
{
    private final ProjectContext context;

    public SendToProcessorTask(ProjectContext context)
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
