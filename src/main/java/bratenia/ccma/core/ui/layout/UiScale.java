package bratenia.ccma.core.ui.layout;

import javafx.scene.text.Font;

/**
 * Sizes in font-relative units: one unit is the height of the default font.
 */
public final class UiScale
{
    private UiScale()
    {
    }

    public static double scale(double units)
    {
        // Rounded up to whole pixels. For a 13 px font, 0.25 units gives 3.25, drawn as 4.
        return Math.ceil(units * Font.getDefault().getSize());
    }
}
