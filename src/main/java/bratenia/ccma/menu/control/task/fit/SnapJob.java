package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Snaps the selected compounds: sets each one's concentration (its shifts stay) so that at its
 * tallest line the sum line meets the spectrum, or the compound meets the subtraction line, the
 * spectrum less the other compounds as they stood. The result command puts the new profile in
 * place (undoable).
 */
public final class SnapJob extends Command
{
    private static final int SWEEPS = 100;

    private final ProjectContext context;
    private final boolean onSubtractionLine;
    private Command result;

    private SnapJob(ProjectContext context, boolean onSubtractionLine)
    {
        super(false, false);
        this.context = context;
        this.onSubtractionLine = onSubtractionLine;
    }

    /**
     * @param onSubtractionLine true: the compound meets the subtraction line; false: the sum line
     *            meets the spectrum
     */
    public static Command create(ProjectContext context, boolean onSubtractionLine)
    {
        return new SnapJob(context, onSubtractionLine);
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        IdealTransforms transforms = new IdealTransforms(state.getTransforms());
        snap(state.getSpectrum(), transforms, state.getSelection(), state.getLibrary(), onSubtractionLine);
        result = new ProfileEdit(state, transforms);
    }

    @Override
    public Command getResultCommand()
    {
        return result;
    }

    /**
     * Snaps the compounds that the library has at the tallest line of all their clusters; their
     * concentrations are written into the transforms.
     *
     * @param onSubtractionLine true: each compound meets the spectrum less the other compounds as
     *            they stood; false: the sum line after the snap meets the spectrum
     */
    public static void snap(Spectrum spectrum, IdealTransforms transforms, Set<Compound> compounds, CompoundLibrary library,
            boolean onSubtractionLine)
    {
        List<Compound> snapped = new ArrayList<>();
        List<PeakModel> models = new ArrayList<>();
        List<Integer> tallest = new ArrayList<>();
        for (Compound compound : compounds)
        {
            PeakModel model = ProfileEdit.place(library, compound, spectrum, transforms);
            if (model == null)
                continue;
            model.setConcentration(Concentration.of(1.0));
            // Single-element arrays let the lambda update the running maximum.
            int[] top = { -1 };
            double[] height = { 0.0 };
            for (int k = 0; k < model.getPeakCount(); k++)
                model.forEachPoint(k, p -> {
                    // The strict comparison keeps the first of equal maxima. Only heights above
                    // zero count.
                    if (model.valueAt(p) > height[0])
                    {
                        height[0] = model.valueAt(p);
                        top[0] = p;
                    }
                });
            // A compound with no point above zero is skipped, and its concentration stays as it
            // was.
            if (top[0] < 0)
                continue;
            snapped.add(compound);
            models.add(model);
            tallest.add(top[0]);
        }
        int n = snapped.size();
        Set<Compound> rest = new HashSet<>(transforms.getCompounds());
        rest.removeAll(snapped);
        double[] restSum = ProfileEdit.sumOf(rest, spectrum, transforms, library);
        // At compound i's tallest point p, the equations are sum over j of unit[i][j] * c[j] =
        // free[i]. Here unit[i][j] is compound j's value at p at concentration 1.
        double[][] unit = new double[n][n];
        double[] free = new double[n];
        double[] c = new double[n];
        for (int i = 0; i < n; i++)
        {
            int p = tallest.get(i);
            // free is the spectrum less the profiled compounds that are not snapped.
            free[i] = spectrum.getIntensities()[p] - restSum[p];
            for (int j = 0; j < n; j++)
                unit[i][j] = models.get(j).valueAt(p);
            // The iteration starts from the current concentrations.
            c[i] = transforms.getConcentration(snapped.get(i)).getValue();
        }
        // subtraction line: one step from the concentrations as they stood; sum line: until all meet
        double[] before = c.clone();
        // The subtraction line uses one Jacobi step on the old values. The sum line uses
        // Gauss-Seidel sweeps on the updated values, at most SWEEPS of them.
        for (int sweep = 0; sweep < (onSubtractionLine ? 1 : SWEEPS); sweep++)
            for (int i = 0; i < n; i++)
            {
                double others = 0.0;
                for (int j = 0; j < n; j++)
                    if (j != i)
                        others += unit[i][j] * (onSubtractionLine ? before[j] : c[j]);
                // unit[i][i] is the tallest height, above zero. Results are clamped at zero. For
                // example, free 10, others 4 and unit 2 give c = 3.
                c[i] = Math.max(0.0, (free[i] - others) / unit[i][i]);
            }
        // With no snapped compounds nothing is written.
        for (int i = 0; i < n; i++)
            transforms.setConcentration(snapped.get(i), Concentration.of(c[i]));
    }
}
