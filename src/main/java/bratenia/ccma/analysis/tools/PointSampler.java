package bratenia.ccma.analysis.tools;

import bratenia.utils.math.Point;

/**
 * Turns a signal into points (index, value).
 */
public final class PointSampler
{
    private PointSampler()
    {
    }

    /**
     * One point per sample, x its index; y its value, or with derivative set the signal's slope
     * there (central differences, one-sided at the ends).
     */
    public static Point[] sample(double[] signal, boolean derivative)
    {
        Point[] points = new Point[signal.length];
        int last = signal.length - 1;
        for (int i = 0; i <= last; i++)
        {
            int lo = Math.max(i - 1, 0);
            int hi = Math.min(i + 1, last);
            // Interior slopes span two steps; at an end lo or hi is i itself, so one step. A
            // single sample has no neighbour and gets slope 0.
            double y = !derivative ? signal[i] : hi == lo ? 0.0 : (signal[hi] - signal[lo]) / (hi - lo);
            points[i] = new Point(i, y);
        }
        return points;
    }
}
