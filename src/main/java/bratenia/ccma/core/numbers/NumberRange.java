package bratenia.ccma.core.numbers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The allowed values of a number field: integers or decimals between a minimum and a maximum, the
 * decimals shown with at least and at most the given fraction digits.
 */
public final class NumberRange
{
    private final double min;
    private final double max;
    private final boolean integers;
    /**
     * Locale.ROOT gives a '.' decimal separator in every user locale, matching what Double.valueOf
     * reads in parse.
     */
    private final DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private NumberRange(double min, double max, boolean integers, int minFractionDigits, int maxFractionDigits)
    {
        this.min = min;
        this.max = max;
        this.integers = integers;
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);
    }

    public static NumberRange ofIntegers(int min, int max)
    {
        return new NumberRange(min, max, true, 0, 0);
    }

    public static NumberRange ofDecimals(double min, double max, int minFractionDigits, int maxFractionDigits)
    {
        return new NumberRange(min, max, false, minFractionDigits, maxFractionDigits);
    }

    /** The number the text gives (Integer or Double), or null when it is not one in range. */
    public Number parse(String text)
    {
        try
        {
            // In integer mode, "2.5" and values beyond int range fail and give null.
            // Double.valueOf also reads "NaN", which fails both bounds. The text must not be null.
            Number value = integers ? (Number) Integer.valueOf(text.trim()) : (Number) Double.valueOf(text.trim());
            // Both bounds are inclusive: a range from 0 to 100 accepts "100".
            return value.doubleValue() >= min && value.doubleValue() <= max ? value : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public String format(Number value)
    {
        return format.format(value);
    }

    public String describe()
    {
        // With ofDecimals(0, 1, 1, 2) this gives "a number from 0.0 to 1.0".
        return (integers ? "a whole number" : "a number") + " from " + format(min) + " to " + format(max);
    }
}
