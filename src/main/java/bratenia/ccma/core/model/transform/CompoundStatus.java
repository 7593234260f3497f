package bratenia.ccma.core.model.transform;

import java.util.Objects;

/**
 * The user's marks on a profiled compound: starred, pinned.
 */
public final class CompoundStatus
{
    private boolean starred;
    private boolean pinned;

    public CompoundStatus()
    {
    }

    public CompoundStatus(CompoundStatus other)
    {
        this.starred = other.starred;
        this.pinned = other.pinned;
    }

    public boolean isStarred()
    {
        return starred;
    }

    public void setStarred(boolean starred)
    {
        this.starred = starred;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public void setPinned(boolean pinned)
    {
        this.pinned = pinned;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CompoundStatus && ((CompoundStatus) o).starred == starred && ((CompoundStatus) o).pinned == pinned;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(starred, pinned);
    }
}
