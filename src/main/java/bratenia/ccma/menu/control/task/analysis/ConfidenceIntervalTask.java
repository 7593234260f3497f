/*
 * Takes a unit-concentration copy of the library model of each selected compound the profile
 * assigns. It gathers the spectrum points those models cover outside the fit-excluded regions, and
 * from them builds the normal matrix and the residual sum of squares. The variance is rss / (n -
 * k), and Cholesky gives the inverse of the normal matrix. Each half-width is 1.96 times the
 * square root of variance times the matching diagonal element. Results are converted from
 * millimolar to the session's unit and shown in one alert, and every failure shows a message and
 * cancels.
 */
package bratenia.ccma.menu.control.task.analysis;

import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.ranges.Region2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ojalgo.matrix.decomposition.Cholesky;
import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.matrix.store.Primitive64Store;

/**
 * Shows the 95 % confidence interval of the concentration of each selected fitted compound, from
 * the least-squares fit of those compounds over the points of their clusters (less the excluded
 * regions): the residual variance times the inverse of the model's normal matrix. With many more
 * points than compounds the t quantile is taken as the normal one, 1.96.
 */
public class ConfidenceIntervalTask extends Command
{
    private static final double Z95 = 1.96;

    private final ProjectContext context;

    public ConfidenceIntervalTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        Spectrum spectrum = state.getSpectrum();
        IdealTransforms profile = state.getTransforms();
        double[] residual = state.getSubtractionLine();
        List<PeakModel> models = new ArrayList<>();
        for (Compound c : state.getSelection())
            if (profile != null && profile.isAssigned(c) && state.getLibrary().getModel(c) != null)
            {
                PeakModel unit = new PeakModel(state.getLibrary().getModel(c));
                // At concentration 1 a model's value at a point is its per-unit contribution,
                // which is one column of the design matrix used for the normal matrix.
                unit.setConcentration(Concentration.of(1.0));
                models.add(unit);
            }
        if (models.isEmpty() || residual == null)
        {
            show("Select one or more fitted compounds first.");
            setCancelled(true);
            return;
        }
        Collection<Region2> excluded = RegionUtils.getFitExcludedRegions(spectrum);
        // A sorted set counts a point once even where peaks or compounds overlap, so n is the
        // number of distinct points.
        SortedSet<Integer> points = new TreeSet<>();
        for (PeakModel m : models)
            for (int k = 0; k < m.getPeakCount(); k++)
                m.forEachPoint(k, p -> {
                    // Points are converted to ppm because the excluded regions are compared in
                    // ppm.
                    double ppm = spectrum.convert(ShiftUnit.PTS, ShiftUnit.PPM, p);
                    if (excluded.stream().noneMatch(r -> r.contains(ppm)))
                        points.add(p);
                });
        int n = points.size();
        int k = models.size();
        // n - k is the degrees of freedom, and the variance below divides by it. Example: two
        // compounds left with only 2 usable points stop here.
        if (n <= k)
        {
            show("The compounds' clusters lie in excluded regions: no interval can be computed.");
            setCancelled(true);
            return;
        }
        double[][] normal = new double[k][k];
        double rss = 0.0;
        double[] column = new double[k];
        for (int p : points)
        {
            for (int j = 0; j < k; j++)
                column[j] = models.get(j).valueAt(p);
            for (int i = 0; i < k; i++)
                for (int j = 0; j < k; j++)
                    normal[i][j] += column[i] * column[j];
            // The residual is the session's subtraction line, squared at the same points the
            // models cover.
            rss += residual[p] * residual[p];
        }
        // Example: rss 0.5 over n = 52 points and k = 2 compounds gives variance 0.01, so s.d.
        // 0.1.
        double variance = rss / (n - k);
        Cholesky<Double> cholesky = Cholesky.R064.make();
        // A failed or unsolvable decomposition means the matrix is not positive definite, e.g.
        // when two models have proportional columns over these points, so their concentrations
        // cannot be separated.
        if (!cholesky.decompose(Primitive64Store.FACTORY.rows(normal)) || !cholesky.isSolvable())
        {
            show("The selected compounds cannot be told apart over their clusters: no interval can be computed.");
            setCancelled(true);
            return;
        }
        MatrixStore<Double> inverse = cholesky.getInverse();
        ConcentrationUnit unit = state.getConcentrationUnit();
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT,
                "95 %% confidence intervals from the least-squares fit over %d points (residual s.d. %.4g):%n%n", n, Math.sqrt(variance)));
        for (int j = 0; j < k; j++)
        {
            Compound c = models.get(j).getCompound();
            Double mass = state.getLibrary().getMolarMasses().get(c);
            // A compound with no molar mass passes 0 to the unit conversion.
            double m = mass == null ? 0.0 : mass;
            double value = profile.getConcentration(c).getValue();
            // Example: variance 0.01 and inverse diagonal 4 give sqrt(0.04) = 0.2, so the
            // half-width is 1.96 × 0.2 = 0.392 mM before conversion.
            double half = Z95 * Math.sqrt(variance * inverse.doubleValue(j, j));
            // The value, the half-width and both bounds are each converted from millimolar on
            // their own; Locale.ROOT keeps the decimal point the same in every locale.
            text.append(String.format(Locale.ROOT, "%s: %.4f \u00b1 %.4f %s (%.4f to %.4f)%n", c.getName(), unit.fromMillimolar(value, m),
                    unit.fromMillimolar(half, m), unit.getLabel(), unit.fromMillimolar(value - half, m), unit.fromMillimolar(value + half, m)));
        }
        show(text.toString());
    }

    private void show(String text)
    {
        Alerts.show(context.getOwnerWindow(), text, "Concentration Confidence Interval", Alerts.INFORMATION, true);
    }
}
