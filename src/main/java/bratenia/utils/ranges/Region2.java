package bratenia.utils.ranges;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A range of doubles, in ppm or in points. Start and end are kept as given; min/max (also named
 * lower/upper) are the sorted ends.
 */
public final class Region2
{
    /** The widest region a region field accepts; regions outside it are refused. */
    public static final Region2 DEFAULT = new Region2(-1000.0, 1000.0);

    private final double start;
    private final double end;

    public Region2(double start, double end)
    {
        this.start = start;
        this.end = end;
    }

    /**
     * Boxed, unlike getMin and getMax; start and end keep the order they were given in.
     */
    public Double getStart()
    {
        return start;
    }

    public Double getEnd()
    {
        return end;
    }

    public double getMin()
    {
        return Math.min(start, end);
    }

    public double getMax()
    {
        return Math.max(start, end);
    }

    public double getLower()
    {
        return getMin();
    }

    public double getUpper()
    {
        return getMax();
    }

    public boolean contains(double value)
    {
        // Both ends are included, whichever order start and end came in.
        return value >= getMin() && value <= getMax();
    }

    public double clamp(double value)
    {
        return Math.max(getMin(), Math.min(getMax(), value));
    }

    public Region2 union(Region2 other)
    {
        // The result spans any gap between the two: [0,1] with [5,6] gives [0,6].
        return new Region2(Math.min(getMin(), other.getMin()), Math.max(getMax(), other.getMax()));
    }

    /** The common part, or null when the two do not meet. */
    public Region2 intersection(Region2 other)
    {
        double lo = Math.max(getMin(), other.getMin());
        double hi = Math.min(getMax(), other.getMax());
        // Touching regions meet: [0,1] and [1,2] give the zero-width [1,1].
        return lo <= hi ? new Region2(lo, hi) : null;
    }

    /** The point indices the region covers, ends rounded to the nearest point. */
    public Bounds toPointBounds()
    {
        // Math.round rounds halves up, so 1.5..3.5 covers points 2 to 4, and -2.5 rounds to -2.
        return new Bounds((int) Math.round(getMin()), (int) Math.round(getMax()));
    }

    public Bounds getBounds()
    {
        return toPointBounds();
    }

    public String toRangeString()
    {
        return format(getMin()) + "-" + format(getMax());
    }

    private static String format(double value)
    {
        // Locale.ROOT keeps the decimal dot. Trailing zeros go but one digit stays after the dot:
        // 2.5000 gives 2.5 and 3.0000 gives 3.0.
        String text = String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "");
        return text.endsWith(".") ? text + "0" : text;
    }

    /** Merges overlapping regions; the result is sorted by its lower ends. */
    public static Collection<Region2> simplify(Collection<Region2> regions)
    {
        List<Region2> sorted = new ArrayList<>(regions);
        sorted.sort(Comparator.comparingDouble(Region2::getMin));
        List<Region2> merged = new ArrayList<>();
        for (Region2 r : sorted)
        {
            Region2 last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // Equal ends count as overlap, so touching regions merge too. Each kept region has its
            // start at its lower end.
            if (last != null && r.getMin() <= last.getMax())
                merged.set(merged.size() - 1, last.union(r));
            else
                merged.add(new Region2(r.getMin(), r.getMax()));
        }
        // A new list; the input collection is left as it was, and empty input gives an empty list.
        return merged;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares the sorted ends, so (1, 2) equals (2, 1). hashCode uses the same sorted ends.
        return o instanceof Region2 && ((Region2) o).getMin() == getMin() && ((Region2) o).getMax() == getMax();
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(getMin()) * 31 + Double.hashCode(getMax());
    }

    @Override
    public String toString()
    {
        return toRangeString();
    }
}
