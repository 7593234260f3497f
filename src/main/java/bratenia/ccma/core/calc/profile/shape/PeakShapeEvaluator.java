package bratenia.ccma.core.calc.profile.shape;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.refs.PeakPoint;
import bratenia.ccma.core.model.spectrum.Spectrum;

import java.util.Set;

/**
 * Evaluates a peak's simulated shape at two positions: its height (the model's intensity there,
 * zero unless the position lies strictly between two of the peak's points, so the shape ends where
 * its points end) and its width (the line width in points).
 */
public class PeakShapeEvaluator
{
    private final PeakModel model;
    private final Spectrum spectrum;
    private final Set<PeakPoint> points;
    private final boolean shifted;

    public PeakShapeEvaluator(PeakModel model, Spectrum spectrum, Set<PeakPoint> points, boolean shifted)
    {
        // Works on a new model built from the given one and placed on the spectrum.
        this.model = new PeakModel(model);
        this.model.setSpectrum(spectrum);
        this.spectrum = spectrum;
        this.points = points;
        this.shifted = shifted;
    }

    /** Fills [0] for the start position and [1] for the end position (in points). */
    public void evaluate(double startPt, double endPt, double[] width, double[] height)
    {
        double[] at = { startPt, endPt };
        for (int i = 0; i < 2; i++)
        {
            double x = at[i];
            // Takes the first peak with a point strictly below x and a point strictly above it; x
            // equal to a point index needs points on both sides, and -1 means none.
            int peak = points.stream().filter(below -> below.getPointIndex() < x).mapToInt(PeakPoint::getPeakId)
                    .filter(id -> points.stream().anyMatch(above -> above.getPeakId() == id && above.getPointIndex() > x))
                    .findFirst().orElse(-1);
            // The position is rounded to the nearest point: 12.4 uses point 12, 12.5 uses point
            // 13.
            height[i] = peak < 0 ? 0.0 : model.clusterValueAt(peak, (int) Math.round(x), shifted);
            // The width is the same at both positions: a 1.0 Hz line width at 2 points per Hz
            // gives 2 points.
            width[i] = spectrum.getLineWidth() * spectrum.pointsPerHz();
        }
    }
}
