/*
 * An immutable concentration value with a flag for values that came from a fit. Equality and hash
 * take both into account, so a fitted and an entered value of 2.0 differ.
 */
package bratenia.ccma.core.units;

/**
 * A concentration in mM; fitted marks a value that came from a fit.
 */
public final class Concentration
{
    private final double value;
    private final boolean fitted;

    private Concentration(double value, boolean fitted)
    {
        this.value = value;
        this.fitted = fitted;
    }

    public static Concentration of(double value)
    {
        return new Concentration(value, false);
    }

    public static Concentration of(double value, boolean fitted)
    {
        return new Concentration(value, fitted);
    }

    public double getValue()
    {
        return value;
    }

    public boolean isFitted()
    {
        return fitted;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Concentration && ((Concentration) o).value == value && ((Concentration) o).fitted == fitted;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(value) * 31 + (fitted ? 1 : 0);
    }

    @Override
    public String toString()
    {
        // The flag is left out: a fitted 2.5 prints as "2.5 mM", the same as an entered one.
        return value + " mM";
    }
}
