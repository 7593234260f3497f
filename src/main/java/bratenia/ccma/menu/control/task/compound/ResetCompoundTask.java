/*
 * Resets each selected compound that is in the profile. clearFit from the base drops its
 * concentration, shifts and mark, and then its star, pin and custom colour are cleared on its
 * status.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.CompoundStatus;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

/**
 * Returns the selected compounds to their default state: no fit, no star, pin or custom colour.
 */
public final class ResetCompoundTask extends ProfileEdit
{
    private ResetCompoundTask(ProjectContext context)
    {
        super(context, false);
    }

    public static Command create(ProjectContext context)
    {
        return new ResetCompoundTask(context);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Compounds outside the profile have nothing to reset and are not added.
        if (!transforms.contains(compound))
            return;
        clearFit(transforms, compound);
        CompoundStatus status = transforms.getStatus(compound);
        status.setStarred(false);
        status.setPinned(false);
        status.setCustomColor(null);
    }
}
