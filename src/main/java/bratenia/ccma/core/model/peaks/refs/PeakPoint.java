/*
 * An immutable pair of a peak id and a spectrum point index, compared by value so it can serve as
 * a map or set key.
 */
package bratenia.ccma.core.model.peaks.refs;

/**
 * A spectrum point of a peak.
 */
public final class PeakPoint
{
    private final int peakId;
    private final int pointIndex;

    public PeakPoint(int peakId, int pointIndex)
    {
        this.peakId = peakId;
        this.pointIndex = pointIndex;
    }

    public int getPeakId()
    {
        return peakId;
    }

    public int getPointIndex()
    {
        return pointIndex;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof PeakPoint && ((PeakPoint) o).peakId == peakId && ((PeakPoint) o).pointIndex == pointIndex;
    }

    @Override
    public int hashCode()
    {
        // Equal pairs hash equally; distinct pairs can still collide, and overflow only wraps.
        return peakId * 65599 + pointIndex;
    }
}
