/*
 * Selects every row of the compound table through its selection model, with no dialog and no path
 * that cancels.
 */
package bratenia.ccma.menu.control.task;

import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Selects every row of the compound table.
 */
public class SelectAllTask extends Command
{
    private final ProjectContext context;

    public SelectAllTask(ProjectContext context)
    {
        super(true, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        context.getTable().getSelectionModel().selectAll();
    }
}
