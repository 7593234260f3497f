/*
 * Copies the current selection into the static store of RestoreSelectionTask, replacing whatever
 * was remembered before. The store keeps its own unmodifiable copy, so later selection changes do
 * not alter it.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Remembers the compounds selected in the table, for RestoreSelectionTask.
 */
public class RememberSelectionTask extends Command
{
    private final ProjectContext context;

    public RememberSelectionTask(ProjectContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        RestoreSelectionTask.remember(context.getState().getSelection());
    }
}
