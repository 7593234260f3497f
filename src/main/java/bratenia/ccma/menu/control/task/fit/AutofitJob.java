package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.fit.linear.BoundedLeastSquares;
import bratenia.ccma.fit.linear.FitSettings;
import bratenia.ccma.fit.linear.LinearFitter;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.ranges.Region2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Autofit of the selected compounds: each cluster moves within its transform window to where it
 * best matches the spectrum less the other compounds, then the linear fitter fits the compounds'
 * concentrations. The result command puts the new profile in place (undoable).
 */
public final class AutofitJob extends Command
{
    /** The library's half transform window (ppm); the preference's minimum applies when larger. */
    public static final double LIBRARY_HALF_WINDOW = 0.03;

    private final ProjectContext context;
    private Command result;

    private AutofitJob(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    public static Command create(ProjectContext context)
    {
        return new AutofitJob(context);
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        // The job works on a copy. The session's profile changes only when the result command
        // runs.
        IdealTransforms transforms = new IdealTransforms(state.getTransforms());
        autofit(state.getSpectrum(), transforms, state.getSelection(), state.getLibrary(), state.isXformWindowsEnforced());
        // When autofit throws, result stays null.
        result = new ProfileEdit(state, transforms);
    }

    @Override
    public Command getResultCommand()
    {
        return result;
    }

    /**
     * Autofits the compounds that the library has: their cluster shifts, then their concentrations,
     * are written into the transforms (compounds not profiled yet are added).
     *
     * @param windowsEnforced whether each cluster stays within its transform window around its
     *            library position; if not, it may move as far from where it stands
     * @throws IllegalStateException when the concentration fit fails
     */
    public static void autofit(Spectrum spectrum, IdealTransforms transforms, Set<Compound> compounds, CompoundLibrary library,
            boolean windowsEnforced)
    {
        // The insertion order of the selection is the fitting order. Each later compound is fitted
        // against the earlier ones' new shifts.
        Set<Compound> fitted = new LinkedHashSet<>();
        for (Compound compound : compounds)
            if (library.getModel(compound) != null)
            {
                fitted.add(compound);
                // Compounds not profiled yet are added before any shift is fitted, so they count
                // among the others of every compound.
                transforms.add(compound);
            }
        // When the library has none of the selected compounds, the transforms are left as they
        // were.
        if (fitted.isEmpty())
            return;
        for (Compound compound : fitted)
        {
            Set<Compound> others = new HashSet<>(transforms.getCompounds());
            others.remove(compound);
            // The cloned intensities keep the subtraction off the spectrum itself.
            double[] target = spectrum.getIntensities().clone();
            double[] sum = ProfileEdit.sumOf(others, spectrum, transforms, library);
            for (int p = 0; p < target.length; p++)
                target[p] -= sum[p];
            transforms.setShifts(compound, bestShifts(compound, spectrum, transforms, library, target, windowsEnforced));
        }

        // Profiled compounds outside the selection go into the fit as a fixed background sum.
        Set<Compound> rest = new HashSet<>(transforms.getCompounds());
        rest.removeAll(fitted);
        FitContext context = new FitContext(null, null, null, library, ProfileEdit.sumOf(rest, spectrum, transforms, library), null,
                transforms, spectrum);
        Map<Compound, Concentration> map = LinearFitter.fit(fitted, spectrum, transforms, context, FitSettings.fromProfile(spectrum));
        // The linear fitter reports a failure as an entry named "ERROR". Its value is an index
        // into ERROR_MESSAGES.
        for (Map.Entry<Compound, Concentration> entry : map.entrySet())
            if (entry.getKey().getName().equals("ERROR"))
                throw new IllegalStateException("Autofit: the concentration fit failed: "
                        + BoundedLeastSquares.ERROR_MESSAGES[(int) entry.getValue().getValue()]);
        transforms.setConcentrations(LinearFitter.correctConcentrations(map, transforms));
    }

    /**
     * For each cluster, the shift within its window at which the cluster's shape best matches the
     * target (largest projection of the target on the normalised shape): first in steps of one
     * point, then in twentieths of a point around the best.
     */
    private static double[] bestShifts(Compound compound, Spectrum spectrum, IdealTransforms transforms, CompoundLibrary library,
            double[] target, boolean windowsEnforced)
    {
        // The trial transforms hold only this compound's shifts, so its clusters are scored on
        // their own.
        IdealTransforms trial = new IdealTransforms();
        PeakModel model = ProfileEdit.place(library, compound, spectrum, trial);
        model.setConcentration(Concentration.of(1.0));
        // For example, a minimum of 0.02 gives 0.03 ppm, and a minimum of 0.05 gives 0.05 ppm.
        double halfWindow = Math.max(ParameterRanges.halfWindowMin, LIBRARY_HALF_WINDOW);
        // This is the ppm per spectrum point. If 1 ppm spans 8000 points, pointStep is 0.000125
        // ppm.
        double pointStep = 1.0 / Math.abs(spectrum.ppmToPoint(1.0) - spectrum.ppmToPoint(0.0));
        // The shifts are padded with zeros, or cut, to one per cluster.
        double[] shifts = Arrays.copyOf(transforms.getShifts(compound), model.getPeakCount());
        for (int k = 0; k < shifts.length; k++)
        {
            // With windows enforced, the window lies around the library position (shift 0).
            // Otherwise it lies around the cluster's current shift.
            double centre = windowsEnforced ? 0.0 : shifts[k];
            Region2 range = model.getShiftRange(k, false);
            double a = spectrum.ppmToPoint(range.getMax() + centre + halfWindow);
            double b = spectrum.ppmToPoint(range.getMin() + centre - halfWindow);
            // ppmToPoint may run either way, hence min and max. The range is clamped to the
            // spectrum's points.
            int from = Math.max(0, (int) Math.ceil(Math.min(a, b)));
            int to = Math.min(target.length - 1, (int) Math.floor(Math.max(a, b)));
            // Only a positive score replaces best. With none, the cluster keeps its current shift,
            // clamped into the window.
            double bestScore = 0.0;
            double best = Math.max(centre - halfWindow, Math.min(centre + halfWindow, shifts[k]));
            double low = centre - halfWindow;
            double high = centre + halfWindow;
            // The loop makes two passes: steps of pointStep, then pointStep/20. The next step,
            // pointStep/400, is below pointStep/40 and ends the loop.
            for (double step = pointStep; step > pointStep / 40; step /= 20)
            {
                // The 1e-12 allowance lets high itself be tried despite rounding in the summed
                // steps.
                for (double shift = low; shift <= high + 1e-12; shift += step)
                {
                    // Earlier clusters are already at their best while later ones still hold their
                    // old shifts.
                    shifts[k] = shift;
                    trial.setShifts(compound, shifts);
                    double projection = 0.0;
                    double norm = 0.0;
                    for (int p = from; p <= to; p++)
                    {
                        double m = model.clusterValueAt(k, p, true);
                        projection += m * target[p];
                        norm += m * m;
                    }
                    // Dividing by the shape's norm makes the score independent of the cluster's
                    // height. A shape that is zero over the range scores 0.
                    double score = norm > 0.0 ? projection / Math.sqrt(norm) : 0.0;
                    if (score > bestScore)
                    {
                        bestScore = score;
                        best = shift;
                    }
                }
                // The fine pass searches one coarse step either side of the best, kept within the
                // window.
                low = Math.max(centre - halfWindow, best - step);
                high = Math.min(centre + halfWindow, best + step);
            }
            shifts[k] = best;
        }
        return shifts;
    }
}
