package bratenia.ccma.core.model.spectrum;

import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.units.ShiftUnit;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A 1D spectrum: intensities on a ppm axis whose first point is at the high ppm end, the
 * spectrometer frequency in MHz, a scale factor, the line width in Hz of its signals, the DSS
 * reference and metadata (inclusion region, excluded regions, pH).
 */
public class Spectrum
{
    public static final String INCLUSION_REGION = "inclusionregion";
    public static final String EXCLUDED_REGIONS = "excludedregions";
    public static final String PH = "ph";

    private double[] data;
    private final double startPpm;
    private final double endPpm;
    private final double frequency;
    private double scaleFactor;
    private double lineWidth;
    private Reference reference;
    private final Map<String, String> metadata;

    public Spectrum(double[] data, double startPpm, double endPpm, double frequency, Reference reference)
    {
        this(new Experiment(data, startPpm, endPpm, frequency, 1.0, 1.0, reference, new TreeMap<>()));
    }

    public Spectrum(Experiment experiment)
    {
        this.data = experiment.getData().clone();
        this.startPpm = experiment.getStartPpm();
        this.endPpm = experiment.getEndPpm();
        this.frequency = experiment.getFrequency();
        this.scaleFactor = experiment.getScaleFactor();
        this.lineWidth = experiment.getLineWidth();
        this.reference = experiment.getReference();
        this.metadata = new TreeMap<>(experiment.getMetadata());
    }

    public Spectrum(Spectrum other)
    {
        this(other.toExperiment());
    }

    public Experiment toExperiment()
    {
        return new Experiment(data, startPpm, endPpm, frequency, scaleFactor, lineWidth, reference, metadata);
    }

    /** The one place positions are converted between units. */
    public double convert(ShiftUnit from, ShiftUnit to, double value)
    {
        if (from == to)
            return value;
        double ppmPerPoint = (startPpm - endPpm) / (data.length - 1);
        return from == ShiftUnit.PPM ? (startPpm - value) / ppmPerPoint : startPpm - value * ppmPerPoint;
    }

    public double ppmToPoint(double ppm)
    {
        return convert(ShiftUnit.PPM, ShiftUnit.PTS, ppm);
    }

    /** Points per Hz on this axis. */
    public double pointsPerHz()
    {
        return (data.length - 1) / ((startPpm - endPpm) * frequency);
    }

    /** The ppm of each point. */
    public double[] getPoints()
    {
        double[] ppm = new double[data.length];
        for (int i = 0; i < ppm.length; i++)
            ppm[i] = convert(ShiftUnit.PTS, ShiftUnit.PPM, i);
        return ppm;
    }

    public int getPointCount()
    {
        return data.length;
    }

    public double[] getIntensities()
    {
        return data;
    }

    public int getSize()
    {
        return data.length;
    }

    /**
     * What remains to be explained: the intensities. (A subtraction spectrum, spectrum minus sum
     * line, holds the residuals of a profile.)
     */
    public double[] getResiduals()
    {
        return data;
    }

    /** The area (intensity x points) of one reference proton: a Lorentzian of this line width. */
    public double getAreaScale()
    {
        return getReferenceHeight() / Reference.PROTONS * Math.PI * lineWidth * pointsPerHz() / 2.0;
    }

    /** Hz per point: turns a line height per unit area in 1/Hz into one in 1/points. */
    public double getAmplitudeScale()
    {
        return 1.0 / pointsPerHz();
    }

    public void setIntensities(double[] data)
    {
        this.data = data;
    }

    public double getStartPpm()
    {
        return startPpm;
    }

    public double getEndPpm()
    {
        return endPpm;
    }

    public double getFrequency()
    {
        return frequency;
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public void setScaleFactor(double scaleFactor)
    {
        this.scaleFactor = scaleFactor;
    }

    public double getLineWidth()
    {
        return lineWidth;
    }

    public void setLineWidth(double lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    public Reference getReference()
    {
        return reference;
    }

    public void setReference(Reference reference)
    {
        this.reference = reference;
    }

    /**
     * The height of the reference signal: the largest intensity within two points of its
     * position. Compound signals are scaled against it.
     */
    public double getReferenceHeight()
    {
        int centre = (int) Math.round(reference.getPosition());
        double height = 0.0;
        for (int i = Math.max(0, centre - 2); i <= Math.min(data.length - 1, centre + 2); i++)
            height = Math.max(height, data[i]);
        return height;
    }

    public String getMetadata(String key)
    {
        return metadata.get(key);
    }

    public void setMetadata(String key, String value)
    {
        if (value == null)
            metadata.remove(key);
        else
            metadata.put(key, value);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Spectrum))
            return false;
        Spectrum s = (Spectrum) o;
        return Arrays.equals(data, s.data) && startPpm == s.startPpm && endPpm == s.endPpm && frequency == s.frequency
                && scaleFactor == s.scaleFactor && lineWidth == s.lineWidth && Objects.equals(reference, s.reference)
                && metadata.equals(s.metadata);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(data) * 31 + Objects.hash(startPpm, endPpm, frequency, metadata);
    }
}
