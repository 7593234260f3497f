package bratenia.ccma.core.display;

import java.util.List;

import javafx.scene.paint.Color;

/**
 * The colour a compound is drawn in; the default colour marks a compound with no colour of its own.
 */
public final class CompoundColor
{
    /**
     * DEFAULT is gray with the flag set, and equals compares the flag, so of(Color.GRAY) is not
     * equal to DEFAULT.
     */
    public static final CompoundColor DEFAULT = new CompoundColor(Color.GRAY, true);

    /** The colours given to library compounds in turn. */
    public static final List<Color> PALETTE = List.of(Color.web("#1f77b4"), Color.web("#ff7f0e"), Color.web("#2ca02c"),
            Color.web("#d62728"), Color.web("#9467bd"), Color.web("#8c564b"), Color.web("#e377c2"), Color.web("#17becf"),
            Color.web("#bcbd22"), Color.web("#7f7f7f"));

    private final Color color;
    private final boolean isDefault;

    private CompoundColor(Color color, boolean isDefault)
    {
        this.color = color;
        this.isDefault = isDefault;
    }

    public static CompoundColor of(Color color)
    {
        return new CompoundColor(color, false);
    }

    public Color getColor()
    {
        return color;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    @Override
    public boolean equals(Object o)
    {
        // Colour and flag both count, matching hashCode.
        return o instanceof CompoundColor && ((CompoundColor) o).color.equals(color) && ((CompoundColor) o).isDefault == isDefault;
    }

    @Override
    public int hashCode()
    {
        return color.hashCode() + (isDefault ? 1 : 0);
    }
}
