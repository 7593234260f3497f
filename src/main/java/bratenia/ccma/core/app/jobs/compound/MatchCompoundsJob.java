/*
 * run scores every library compound against the session spectrum and keeps those above MIN_SCORE.
 * It sorts them from the highest score down and stores a ListCommand for them as the result
 * command, which is null until run has finished.
 */
package bratenia.ccma.core.app.jobs.compound;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.utils.commands.Command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Ranks the library's compounds by how well their clusters meet the spectrum's peaks: a
 * compound's score is the mean, over its clusters, of the correlation between the cluster's shape
 * and the spectrum in the cluster's region. Compounds scoring above MIN_SCORE are listed in the
 * table, best first.
 */
public class MatchCompoundsJob extends Command
{
    public static final double MIN_SCORE = 0.5;

    private final ProjectContext context;
    private Command result;

    public MatchCompoundsJob(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        Spectrum spectrum = context.getState().getSpectrum();
        CompoundLibrary library = context.getState().getLibrary();
        Map<Compound, Double> scores = new HashMap<>();
        for (Compound c : library.getCompounds())
            scores.put(c, score(library.getModel(c), spectrum));
        // The filter is strict, so a score of exactly 0.5 is left out. Compounds with equal scores
        // come out in HashMap order, which is not defined.
        List<Compound> ranked = scores.entrySet().stream().filter(e -> e.getValue() > MIN_SCORE)
                .sorted(Map.Entry.<Compound, Double>comparingByValue().reversed()).map(Map.Entry::getKey)
                .collect(Collectors.toList());
        result = new ListCompoundsJob.ListCommand(context, ranked);
    }

    static double score(PeakModel library, Spectrum spectrum)
    {
        // Scoring works on a new PeakModel built from the library's model, placed on the spectrum
        // at concentration 1.0.
        PeakModel model = new PeakModel(library);
        model.setSpectrum(spectrum);
        model.setConcentration(Concentration.of(1.0));
        double[] data = spectrum.getIntensities();
        double total = 0.0;
        for (int k = 0; k < model.getPeakCount(); k++)
        {
            // The lambda needs an effectively final copy of k.
            int cluster = k;
            List<double[]> pairs = new ArrayList<>();
            model.forEachPoint(k, p -> pairs.add(new double[] { model.clusterValueAt(cluster, p, true), data[p] }));
            total += correlation(pairs);
        }
        // A model without peaks scores 0.0 instead of dividing by zero.
        return model.getPeakCount() == 0 ? 0.0 : total / model.getPeakCount();
    }

    private static double correlation(List<double[]> pairs)
    {
        // Pearson correlation of the cluster values against the spectrum. For the pairs (1,2),
        // (2,4) and (3,6), the means are 2 and 4, sxy is 4, sxx is 2 and syy is 8, so the result
        // is 4/sqrt(16) = 1.
        int n = pairs.size();
        double mx = pairs.stream().mapToDouble(p -> p[0]).sum() / n;
        double my = pairs.stream().mapToDouble(p -> p[1]).sum() / n;
        double sxy = 0.0, sxx = 0.0, syy = 0.0;
        for (double[] p : pairs)
        {
            sxy += (p[0] - mx) * (p[1] - my);
            sxx += (p[0] - mx) * (p[0] - mx);
            syy += (p[1] - my) * (p[1] - my);
        }
        // A constant side gives 0.0 rather than a division by zero. An empty list, where the loop
        // never runs, also gives 0.0.
        return sxx == 0.0 || syy == 0.0 ? 0.0 : sxy / Math.sqrt(sxx * syy);
    }

    @Override
    public Command getResultCommand()
    {
        return result;
    }
}
