package bratenia.ccma.core.model.peaks.regions;

/**
 * One region (cluster) of a peak model, by its index.
 */
public final class PeakRegion
{
    private final int index;

    public PeakRegion(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof PeakRegion && ((PeakRegion) o).index == index;
    }

    @Override
    public int hashCode()
    {
        // The index is the whole identity, so equal indexes of different models are equal.
        return index;
    }
}
