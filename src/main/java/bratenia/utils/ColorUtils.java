/*
 * Formats a colour as a lowercase hex string.
 */
package bratenia.utils;

import java.util.Locale;

import javafx.scene.paint.Color;

/**
 * Colour helpers.
 */
public final class ColorUtils
{
    private ColorUtils()
    {
    }

    /** The colour as #rrggbb. */
    public static String toRgb(Color color)
    {
        // Each channel in 0..1 is scaled to 0..255 and rounded, so red 0.5 becomes 128, written
        // 80; opacity is dropped.
        return String.format(Locale.ROOT, "#%02x%02x%02x", Math.round(color.getRed() * 255),
                Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255));
    }
}
