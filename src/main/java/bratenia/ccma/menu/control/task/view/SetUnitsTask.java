/*
 * Command that sets the session's concentration unit; the setter fires a VIEW change so the table
 * shows its concentrations in that unit.
 */
package bratenia.ccma.menu.control.task.view;

import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Shows the table's concentrations in another unit.
 */
public class SetUnitsTask extends Command
{
    private final ProjectContext context;
    private final ConcentrationUnit unit;

    public SetUnitsTask(ProjectContext context, ConcentrationUnit unit)
    {
        super(true, false);
        this.context = context;
        this.unit = unit;
    }

    @Override
    public void run()
    {
        super.run();
        // Setting the unit already in use still fires the change.
        context.getState().setConcentrationUnit(unit);
    }
}
