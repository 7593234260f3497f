/*
 * Pairs a numeric parameter's allowed minimum and maximum with a decimal format that shows a
 * bounded number of fraction digits; one factory serves decimal parameters, the other whole
 * numbers.
 */
package bratenia.ccma.core.params;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

/**
 * The range and display format of a numeric parameter: its minimum and maximum and how many
 * fraction digits it shows (at least, at most).
 */
public final class ParameterFormat
{
    private final double min;
    private final double max;
    private final DecimalFormat format;

    private ParameterFormat(double min, double max, int minFractionDigits, int maxFractionDigits)
    {
        this.min = min;
        this.max = max;
        // Locale.ROOT symbols make the separator a '.' whatever the user's locale, and the "0"
        // pattern keeps a leading digit, so 0.5 shows as "0.5", not ".5".
        this.format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        this.format.setMinimumFractionDigits(minFractionDigits);
        this.format.setMaximumFractionDigits(maxFractionDigits);
    }

    public static ParameterFormat create(double min, double max, int minFractionDigits, int maxFractionDigits)
    {
        return new ParameterFormat(min, max, minFractionDigits, maxFractionDigits);
    }

    /**
     * Bounds widen from long to double; with no fraction digits allowed, 2.6 is shown rounded, as
     * "3".
     */
    public static ParameterFormat create(long min, long max)
    {
        return new ParameterFormat(min, max, 0, 0);
    }

    public double getMin()
    {
        return min;
    }

    public double getMax()
    {
        return max;
    }

    /**
     * Returns the held format itself, not a copy.
     */
    public Format getFormat()
    {
        return format;
    }
}
