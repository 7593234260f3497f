/*
 * Zeroes the concentration of each assigned compound in the profile. Passing true to the base
 * makes the edit visit every profiled compound instead of the selection.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.ProjectContext;

/**
 * Sets the concentration of every assigned compound of the profile to zero.
 */
public final class ClearConcentrationsTask extends ProfileEdit
{
    public ClearConcentrationsTask(ProjectContext context)
    {
        super(context, true);
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Unassigned compounds are skipped, so no compound gains a zero concentration that it did
        // not have before.
        if (transforms.isAssigned(compound))
            transforms.setConcentration(compound, Concentration.of(0.0));
    }
}
