package bratenia.ccma.core.params;

import bratenia.utils.ranges.Region2;

/**
 * Limits of a primary (fine) parameter.
 */
public final class PrimaryLimits
{
    /**
     * The range a primary parameter may take: 0 to 1000.
     */
    public static final Region2 RANGE = new Region2(0.0, 1000.0);

    private PrimaryLimits()
    {
    }
}
