package bratenia.ccma.analysis.tools;

import bratenia.utils.ranges.Region2;

/**
 * Facts about a Lorentzian line given by its centre and amplitude (its height scaled to unit
 * area, 1/(pi hw) for the half width hw).
 */
public final class LineModel
{
    private LineModel()
    {
    }

    /**
     * The region around the centre that holds the given fraction (0 to 1) of the line's area:
     * centre plus or minus hw tan(pi fraction / 2).
     */
    public static Region2 computeRegion(double center, double amplitude, double fraction)
    {
        // Fraction 0.5 gives tan(pi/4) = 1, so the region is the centre plus or minus one half
        // width.
        double half = Math.tan(Math.PI * fraction / 2.0) / (Math.PI * amplitude);
        return new Region2(center - half, center + half);
    }
}
