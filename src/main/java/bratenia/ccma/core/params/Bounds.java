package bratenia.ccma.core.params;

/**
 * The ends of a bounded (percentage) parameter.
 */
public enum Bounds
{
    /**
     * Percentages, so the full range is 0 to 100.
     */
    LOWER(0.0),
    UPPER(100.0);

    private final double value;

    Bounds(double value)
    {
        this.value = value;
    }

    public double value()
    {
        return value;
    }
}
