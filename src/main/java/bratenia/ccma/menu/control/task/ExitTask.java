/*
 * Asks through the spectrum-closing confirmation whether the session may be closed. On yes it
 * hides the owner window through BackgroundRunner.runLater; on no the command is marked cancelled
 * and nothing else changes.
 */
package bratenia.ccma.menu.control.task;

import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.control.task.file.CloseSpectrumTask;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

/**
 * Quits the Profiler after asking about unsaved changes.
 */
public class ExitTask extends Command
{
    private final ProjectContext context;

    public ExitTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        if (CloseSpectrumTask.confirmClose(context))
            BackgroundRunner.runLater(() -> context.getOwnerWindow().hide());
        else
            setCancelled(true);
    }
}
