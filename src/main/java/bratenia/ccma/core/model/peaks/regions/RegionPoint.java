/*
 * An immutable pair of a region index and a spectrum point, compared by value so it can serve as a
 * map or set key.
 */
package bratenia.ccma.core.model.peaks.regions;

/**
 * A spectrum point that belongs to a region of a peak model.
 */
public final class RegionPoint
{
    private final int regionIndex;
    private final int point;

    public RegionPoint(int regionIndex, int point)
    {
        this.regionIndex = regionIndex;
        this.point = point;
    }

    public int getRegionIndex()
    {
        return regionIndex;
    }

    public int getPoint()
    {
        return point;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof RegionPoint && ((RegionPoint) o).regionIndex == regionIndex && ((RegionPoint) o).point == point;
    }

    @Override
    public int hashCode()
    {
        // Equal pairs give equal hashes; int overflow in the multiplication only wraps and keeps
        // that rule.
        return regionIndex * 65599 + point;
    }
}
