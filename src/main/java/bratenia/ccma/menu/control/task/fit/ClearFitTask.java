/*
 * Command that clears the fit (concentration, cluster shifts and mark) of the selected compounds
 * on top of the ProfileEdit base from the compound package; edit passes the compound and
 * transforms it gets to the inherited clearFit.
 */
package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.control.task.compound.ProfileEdit;
import bratenia.utils.commands.Command;

/**
 * Clears the fit of the selected compounds: concentration, cluster shifts and mark.
 */
public final class ClearFitTask extends ProfileEdit
{
    private ClearFitTask(ProjectContext context)
    {
        super(context, false);
    }

    /**
     * Instances come only from here, since the constructor is private.
     */
    public static Command create(ProjectContext context)
    {
        return new ClearFitTask(context);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        clearFit(transforms, compound);
    }
}
