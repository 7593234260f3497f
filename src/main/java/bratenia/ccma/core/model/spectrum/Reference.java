package bratenia.ccma.core.model.spectrum;

/**
 * The spectrum's concentration reference (DSS, nine equivalent protons at 0 ppm): its position in
 * points and its concentration in mM.
 */
public final class Reference
{
    /**
     * Heights per proton divide the reference height by this.
     */
    public static final int PROTONS = 9;

    private final double position;
    private final double amount;

    /**
     * The position may be fractional; refresh with locateReference sets it to a whole point.
     */
    public Reference(double position, double amount)
    {
        this.position = position;
        this.amount = amount;
    }

    public double getPosition()
    {
        return position;
    }

    public double getAmount()
    {
        return amount;
    }

    @Override
    public boolean equals(Object o)
    {
        // Exact double comparison, matching hashCode.
        return o instanceof Reference && ((Reference) o).position == position && ((Reference) o).amount == amount;
    }

    @Override
    public int hashCode()
    {
        return Double.hashCode(position) * 31 + Double.hashCode(amount);
    }
}
