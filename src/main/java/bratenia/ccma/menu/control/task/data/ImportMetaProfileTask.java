package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;

import java.nio.file.Path;

/**
 * ImportMetaProfileTask: not available yet (its issue has not landed); it runs no work.
 */
public final class ImportMetaProfileTask extends Command
{
    private final ProjectContext context;

    private ImportMetaProfileTask(ProjectContext context, Path path)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context, Path path)
    {
        return new ImportMetaProfileTask(context, path);
    }

    @Override
    public void run()
    {
        super.run();
        Logger.log(getClass().getSimpleName() + " is not available yet");
    }
}
