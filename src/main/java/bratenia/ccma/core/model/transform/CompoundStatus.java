/*
 * Holds a user's three independent marks on a profiled compound, two flags and a nullable colour,
 * as a mutable value with a copy constructor and equality by content, so two statuses with the
 * same marks compare equal.
 */
package bratenia.ccma.core.model.transform;

import bratenia.ccma.core.display.CompoundColor;

import java.util.Objects;

/**
 * The user's marks on a profiled compound: starred, pinned, and its custom colour (or none).
 */
public final class CompoundStatus
{
    private boolean starred;
    private boolean pinned;
    private CompoundColor customColor;

    public CompoundStatus()
    {
    }

    /**
     * Copies field by field; the colour reference is shared with the other status, not duplicated.
     */
    public CompoundStatus(CompoundStatus other)
    {
        this.starred = other.starred;
        this.pinned = other.pinned;
        this.customColor = other.customColor;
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

    public boolean hasCustomColor()
    {
        return customColor != null;
    }

    /** The custom colour, or null when the compound has none. */
    public CompoundColor getCustomColor()
    {
        return customColor;
    }

    public void setCustomColor(CompoundColor customColor)
    {
        this.customColor = customColor;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares all three marks; Objects.equals lets two statuses without a colour match, and
        // instanceof is false for null.
        return o instanceof CompoundStatus && ((CompoundStatus) o).starred == starred && ((CompoundStatus) o).pinned == pinned
                && Objects.equals(((CompoundStatus) o).customColor, customColor);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal statuses give equal hash
        // codes.
        return Objects.hash(starred, pinned, customColor);
    }
}
