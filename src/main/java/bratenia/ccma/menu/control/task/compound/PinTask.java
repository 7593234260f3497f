/*
 * Sets or clears the pinned flag of each selected compound. add and remove build the two variants,
 * and the flag chosen there is fixed for the life of the task.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Pins or unpins the selected compounds.
 */
public final class PinTask extends ProfileEdit
{
    private final boolean pinned;

    private PinTask(ProjectContext context, boolean pinned)
    {
        super(context, false);
        this.pinned = pinned;
    }

    public static Command add(ProjectContext context)
    {
        return new PinTask(context, true);
    }

    public static Command remove(ProjectContext context)
    {
        return new PinTask(context, false);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Only pinning adds the compound to the profile; unpinning never brings a new compound in.
        if (pinned)
            transforms.add(compound);
        transforms.getStatus(compound).setPinned(pinned);
    }
}
