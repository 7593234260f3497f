package bratenia.ccma.core.compute.spectra.simulation;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.regions.RegionPoint;
import bratenia.ccma.core.model.spectrum.Spectrum;

import java.util.Set;

/**
 * Simulates a peak model on a spectrum's axis at a chosen set of points.
 */
public class SpectrumSimulator
{
    private final PeakModel model;
    private final Set<RegionPoint> points;

    /**
     * @param model the model, at its concentration and shifts
     * @param spectrum the spectrum whose axis the model is placed on
     * @param points the points to compute
     * @param shifted whether the model's cluster shifts apply
     */
    public SpectrumSimulator(PeakModel model, Spectrum spectrum, Set<RegionPoint> points, boolean shifted)
    {
        // Works on a new model built from the given one and placed on the spectrum.
        this.model = new PeakModel(model);
        this.model.setSpectrum(spectrum);
        this.points = points;
    }

    /**
     * Writes the model's intensity at each of the points into out[0]; other points are left as
     * they are, unless clear is true, which zeroes out[0] first.
     */
    public void compute(boolean clear, double[][] out)
    {
        if (clear)
            java.util.Arrays.fill(out[0], 0.0);
        // Each point is computed once even when several region points share it; out[0] must reach
        // the largest point index.
        points.stream().mapToInt(RegionPoint::getPoint).distinct()
                .forEach(p -> out[0][p] = model.valueAt(p));
    }
}
