/*
 * Empties the profile by removing each of its compounds in turn. The base loops over a copy of the
 * compound list, so removing compounds during the loop does not disturb it.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;

/**
 * Removes every compound's transform from the profile.
 */
public final class ClearTransformsTask extends ProfileEdit
{
    public ClearTransformsTask(ProjectContext context)
    {
        super(context, true);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        transforms.remove(compound);
    }
}
