package bratenia.ccma.processing.filters;

/**
 * Smooths signals.
 */
public final class SignalFilter
{
    private SignalFilter()
    {
    }

    /**
     * A weighted moving average, repeated: each point becomes the average of the points within
     * width/2 of it, the point itself weighing centreWeight and each neighbour 1 (near the ends
     * only the neighbours there count).
     *
     * @return a new array; the signal is left as it is
     */
    public static double[] filter(double[] signal, int width, int centreWeight, int passes)
    {
        double[] out = signal.clone();
        int half = width / 2;
        for (int pass = 0; pass < passes; pass++)
        {
            // A copy per pass, so each point averages the previous pass's values, not ones already
            // changed in this pass.
            double[] in = out.clone();
            for (int i = 0; i < in.length; i++)
            {
                double sum = centreWeight * in[i];
                double weight = centreWeight;
                // With width 5 and centreWeight 2, half is 2: an inner point weighs 2 + 4 = 6,
                // point 0 only 2 + 2 = 4. An even width acts like the next odd one, and 0 passes
                // returns a plain copy.
                for (int k = Math.max(0, i - half); k <= Math.min(in.length - 1, i + half); k++)
                {
                    if (k != i)
                    {
                        sum += in[k];
                        weight += 1.0;
                    }
                }
                out[i] = sum / weight;
            }
        }
        return out;
    }
}
