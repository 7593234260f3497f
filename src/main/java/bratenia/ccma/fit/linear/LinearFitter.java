package bratenia.ccma.fit.linear;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.regions.PeakRegion;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.utils.logging.Logger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Fits the concentrations of a set of compounds to a spectrum: each compound's library model,
 * placed under the profile's shifts, with all its clusters, is handed to the linear region fit.
 */
public final class LinearFitter
{
    private LinearFitter()
    {
    }

    /**
     * @return the fitted concentration of each compound (Map<Compound, Concentration>), or one entry
     *         keyed by a compound named "ERROR" whose value is the error code
     */
    public static Map fit(Set compounds, Spectrum spectrum, IdealTransforms transforms, FitContext context, FitSettings settings)
    {
        // The fit works on target. The residual is taken off target's intensities, never the
        // spectrum passed in.
        Spectrum target = new Spectrum(spectrum);
        double[] residual = context.getResidual();
        // With no residual, the spectrum is fitted as it is. Otherwise residual must be at least
        // as long as the intensities, or the loop throws.
        if (residual != null)
        {
            double[] data = target.getIntensities();
            for (int i = 0; i < data.length; i++)
                data[i] -= residual[i];
        }

        // Models are kept in name order, so the fit sees them in a fixed order. Two models with
        // the same name compare equal: the second put keeps the first model as key and replaces
        // its regions.
        SortedMap<PeakModel, Set<PeakRegion>> models = new TreeMap<>(Comparator.comparing(PeakModel::getName));
        for (Compound compound : (Set<Compound>) compounds)
        {
            PeakModel model = findPeakModel(compound, context);
            // A compound the library lacks is logged and skipped; the fit goes on with the others.
            if (model == null)
            {
                Logger.log("no library model for " + compound.getName());
                continue;
            }
            // Placement is done on a new PeakModel made from the library's, not on the library's
            // own object.
            model = new PeakModel(model);
            model.setSpectrum(target);
            model.setTransforms(transforms);
            Set<PeakRegion> regions = new HashSet<>();
            // One region per cluster index, 0 to count - 1, so every cluster of the compound takes
            // part.
            for (int i = 0; i < model.getPeakCount(); i++)
                regions.add(new PeakRegion(i));
            models.put(model, regions);
        }
        return LinearRegionFitter.fitExclusions(target, transforms, models, settings, context, context);
    }

    /**
     * The fit's values are already concentrations in the profile's terms (each model column is
     * simulated at unit concentration against the spectrum's reference, under the profile's
     * shifts), so no correction by the profile is needed: they are carried over as fitted values,
     * and a compound not profiled yet joins the profile with its value.
     */
    public static Map correctConcentrations(Map concentrations, IdealTransforms transforms)
    {
        // Each value is carried over and flagged as fitted (the true passed to Concentration.of).
        // An empty map gives an empty map.
        Map<Compound, Concentration> corrected = new HashMap<>();
        ((Map<Compound, Concentration>) concentrations).forEach((compound, c) -> corrected.put(compound, Concentration.of(c.getValue(), true)));
        return corrected;
    }

    /** The compound's model in the context's library, or null when it has none. */
    public static PeakModel findPeakModel(Compound compound, FitContext context)
    {
        // A null compound gives null without touching the context; otherwise the context must have
        // a library.
        return compound == null ? null : context.getLibrary().getModel(compound);
    }
}
