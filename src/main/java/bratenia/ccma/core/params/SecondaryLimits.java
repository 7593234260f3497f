package bratenia.ccma.core.params;

import bratenia.utils.ranges.Region2;

/**
 * Limits of a secondary (scale) parameter.
 */
public final class SecondaryLimits
{
    /**
     * The range a secondary parameter may take: 0 to 100.
     */
    public static final Region2 RANGE = new Region2(0.0, 100.0);

    private SecondaryLimits()
    {
    }
}
