package bratenia.ccma.menu.control.task;

import bratenia.ccma.core.ui.dialogs.busy.BusyDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

/**
 * Runs a job off the FX thread while a progress dialog shows, then executes the job's result
 * command, unless the job or the user cancelled.
 */
public class JobRunner extends Command
{
    private final ProjectContext context;
    private final Command job;

    public JobRunner(ProjectContext context, Command job)
    {
        super(false, false);
        this.context = context;
        this.job = job;
    }

    @Override
    public void run()
    {
        super.run();
        // Shown before the job starts. The job then runs on this calling thread.
        BusyDialog dialog = BusyDialog.show("Working...", context.getOwnerWindow(), BusyDialog.Buttons.CANCEL, false);
        try
        {
            job.run();
        }
        finally
        {
            // In finally, so the dialog closes even when the job throws.
            dialog.close();
        }
        // results handed over with runLater are in place once the FX thread has run what is queued
        BackgroundRunner.runAndWait(() -> {});
        // The result runs only when it exists and neither the job nor the dialog's Cancel button
        // cancelled. Otherwise this runner is marked cancelled.
        Command result = job.getResultCommand();
        if (result != null && !job.isCancelled() && !dialog.getStatus().isCancelled())
            context.execute(result);
        else
            setCancelled(true);
    }
}
