package bratenia.ccma.overlay;

/**
 * The id of an overlay in a view; ids sort in the order the overlays were added.
 */
public final class OverlayId implements Comparable<OverlayId>
{
    private final int id;

    public OverlayId(int id)
    {
        this.id = id;
    }

    @Override
    public int compareTo(OverlayId other)
    {
        // Ids order by number, which is the order the overlays were added.
        return Integer.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof OverlayId && ((OverlayId) o).id == id;
    }

    @Override
    public int hashCode()
    {
        // Equal ids have equal hash codes, matching equals.
        return id;
    }

    @Override
    public String toString()
    {
        return "overlay " + id;
    }
}
