/*
 * In prepare, computes and caches the potential concentration on the spectrum of each selected
 * compound that has a library model. In edit, writes the cached value into the transforms for the
 * compound it is handed. Compounds with no model get no cached value, so edit leaves them as they
 * are.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.analysis.PotentialConcentration;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets each selected compound's concentration to the most the spectrum allows (its maximal
 * potential concentration).
 */
public final class AdjustMaximumTask extends ProfileEdit
{
    private final Map<Compound, Concentration> maxima = new HashMap<>();

    private AdjustMaximumTask(ProjectContext context)
    {
        super(context, false);
    }

    public static Command create(ProjectContext context)
    {
        return new AdjustMaximumTask(context);
    }

    @Override
    protected boolean prepare()
    {
        SessionState state = context.getState();
        // Cleared on each run so maxima from an earlier selection are not applied again.
        maxima.clear();
        for (Compound c : state.getSelection())
        {
            PeakModel model = state.getLibrary().getModel(c);
            if (model != null)
                maxima.put(c, PotentialConcentration.compute(state.getSpectrum(), model));
        }
        return true;
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Edit only reads the map, so all the spectrum work happens once, in prepare.
        if (maxima.containsKey(compound))
            transforms.setConcentration(compound, maxima.get(compound));
    }
}
