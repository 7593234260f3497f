package bratenia.ccma.core.model.spectrum.analysis;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.units.Concentration;

/**
 * The largest concentration of a compound that the spectrum allows: at the tallest point of each
 * of its clusters the model may not rise above the spectrum.
 */
public final class PotentialConcentration
{
    private PotentialConcentration()
    {
    }

    public static Concentration compute(Spectrum spectrum, PeakModel model)
    {
        // Concentration 1 makes each model value a height per unit concentration, so spectrum
        // height over model height is the concentration at which the two meet, e.g. 3.0 / 1.5 =
        // 2.0.
        PeakModel unit = new PeakModel(model);
        unit.setSpectrum(spectrum);
        unit.setConcentration(Concentration.of(1.0));
        double[] data = spectrum.getIntensities();
        double potential = Double.MAX_VALUE;
        for (int k = 0; k < unit.getPeakCount(); k++)
        {
            int cluster = k;
            // One-element arrays, because the lambda cannot assign local variables.
            int[] tallest = { -1 };
            double[] height = { 0.0 };
            unit.forEachPoint(k, p -> {
                double v = unit.clusterValueAt(cluster, p, true);
                if (v > height[0])
                {
                    height[0] = v;
                    tallest[0] = p;
                }
            });
            // A cluster with no positive point sets no limit; a negative intensity limits the
            // result to 0.
            if (tallest[0] >= 0)
                potential = Math.min(potential, Math.max(0.0, data[tallest[0]]) / unit.valueAt(tallest[0]));
        }
        // When no cluster sets a limit, the result is 0 and not the largest double.
        return Concentration.of(potential == Double.MAX_VALUE ? 0.0 : potential);
    }
}
