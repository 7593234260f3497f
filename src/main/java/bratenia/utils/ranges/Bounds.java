/*
 * Immutable inclusive index range that can be iterated, intersected and used as a map or set key;
 * iteration yields start through end, and nothing when end is below start.
 */
package bratenia.utils.ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An integer range of point indices; both ends are included. A range whose end lies before its
 * start is empty.
 */
public final class Bounds implements Iterable<Integer>
{
    private final int start;
    private final int end;

    public Bounds(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }

    public Bounds intersect(Bounds other)
    {
        // Disjoint ranges give an empty range, not null: [0..3] with [5..9] gives [5..3], which
        // iterates nothing.
        return new Bounds(Math.max(start, other.start), Math.min(end, other.end));
    }

    @Override
    public Iterator<Integer> iterator()
    {
        return new Iterator<Integer>()
        {
            private int next = start;

            @Override
            public boolean hasNext()
            {
                // Inclusive end: [2..4] yields 2, 3 and 4, then stops.
                return next <= end;
            }

            @Override
            public Integer next()
            {
                // Calling next past the end throws as the Iterator contract requires, instead of
                // returning numbers beyond the range.
                if (next > end)
                    throw new NoSuchElementException();
                return next++;
            }
        };
    }

    @Override
    public boolean equals(Object o)
    {
        // Two ranges are equal only when both ends match, so two different empty ranges such as
        // [5..3] and [9..1] are not equal.
        return o instanceof Bounds && ((Bounds) o).start == start && ((Bounds) o).end == end;
    }

    @Override
    public int hashCode()
    {
        return 31 * start + end;
    }

    @Override
    public String toString()
    {
        return "[" + start + ".." + end + "]";
    }
}
