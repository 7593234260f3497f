package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

/**
 * StarTask: not available yet (its issue has not landed); it runs no work.
 */
public final class StarTask extends Command
{
    private final ProjectContext context;

    private StarTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command add(ProjectContext context)
    {
        return new StarTask(context);
    }

    public static Command remove(ProjectContext context)
    {
        return new StarTask(context);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
