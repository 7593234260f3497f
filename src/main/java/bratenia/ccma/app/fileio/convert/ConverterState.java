package bratenia.ccma.app.fileio.convert;

import java.util.Objects;

/**
 * How a vendor file is converted into a spectrum: the processing of a FID (zero filling to a
 * number of points, exponential line broadening in Hz, zero- and first-order phase in degrees)
 * and the calibration (the ppm, on the file's axis, where the DSS reference lies and becomes
 * 0 ppm, and the reference's concentration in mM). Processed spectra use the calibration only.
 */
public final class ConverterState
{
    private final int zeroFill;
    private final double lineBroadening;
    private final double phase0;
    private final double phase1;
    private final double referencePpm;
    private final double referenceAmount;

    /**
     * Values are kept as given; nothing is checked here. zeroFill must be a power of two for a FID
     * to load, and a processed spectrum ignores the processing fields.
     */
    public ConverterState(int zeroFill, double lineBroadening, double phase0, double phase1, double referencePpm,
            double referenceAmount)
    {
        this.zeroFill = zeroFill;
        this.lineBroadening = lineBroadening;
        this.phase0 = phase0;
        this.phase1 = phase1;
        this.referencePpm = referencePpm;
        this.referenceAmount = referenceAmount;
    }

    public int getZeroFill()
    {
        return zeroFill;
    }

    public double getLineBroadening()
    {
        return lineBroadening;
    }

    public double getPhase0()
    {
        return phase0;
    }

    public double getPhase1()
    {
        return phase1;
    }

    public double getReferencePpm()
    {
        return referencePpm;
    }

    public double getReferenceAmount()
    {
        return referenceAmount;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ConverterState))
            return false;
        ConverterState s = (ConverterState) o;
        // Equal only when all six fields are exactly equal; states that differ by rounding are
        // different.
        return zeroFill == s.zeroFill && lineBroadening == s.lineBroadening && phase0 == s.phase0 && phase1 == s.phase1
                && referencePpm == s.referencePpm && referenceAmount == s.referenceAmount;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields that equals compares, so equal states hash alike.
        return Objects.hash(zeroFill, lineBroadening, phase0, phase1, referencePpm, referenceAmount);
    }
}
