/*
 * Sets or clears the starred flag of each selected compound. add and remove create the two
 * variants, and the flag is fixed for each instance.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Stars or unstars the selected compounds.
 */
public final class StarTask extends ProfileEdit
{
    private final boolean starred;

    private StarTask(ProjectContext context, boolean starred)
    {
        super(context, false);
        this.starred = starred;
    }

    public static Command add(ProjectContext context)
    {
        return new StarTask(context, true);
    }

    public static Command remove(ProjectContext context)
    {
        return new StarTask(context, false);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Starring adds the compound to the profile first; unstarring does not add one.
        if (starred)
            transforms.add(compound);
        transforms.getStatus(compound).setStarred(starred);
    }
}
