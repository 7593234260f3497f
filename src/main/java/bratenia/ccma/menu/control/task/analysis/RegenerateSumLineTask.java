package bratenia.ccma.menu.control.task.analysis;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Makes the sum and subtraction lines anew from the current profile and redraws them.
 */
public final class RegenerateSumLineTask extends Command
{
    private final ProjectContext context;

    public RegenerateSumLineTask(ProjectContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        // The lines are rebuilt before the draw, so the view shows the new ones.
        context.getState().regenerateSumLine();
        context.getMainView().spectrumView.draw();
    }
}
