/*
 * Clears the custom colour of each selected compound through the ProfileEdit run. Instances come
 * only from create, since the constructor is private.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Returns the selected compounds to their registry colours.
 */
public final class ClearColorTask extends ProfileEdit
{
    private ClearColorTask(ProjectContext context)
    {
        super(context, false);
    }

    public static Command create(ProjectContext context)
    {
        return new ClearColorTask(context);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Compounds not in the profile are skipped rather than added, so clearing a colour never
        // grows the profile.
        if (transforms.contains(compound))
            transforms.getStatus(compound).setCustomColor(null);
    }
}
