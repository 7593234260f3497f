package bratenia.ccma.core.data.spectrum;

import bratenia.ccma.core.model.spectrum.Reference;

import java.util.Map;
import java.util.TreeMap;

/**
 * Spectrum data as a file holds it: intensities (the first point at the high ppm end), the ppm of
 * the first and last point, the spectrometer frequency in MHz, the scale factor, the line width
 * in Hz, the reference and the metadata.
 */
public final class Experiment
{
    private final double[] data;
    private final double startPpm;
    private final double endPpm;
    /**
     * In MHz, so a shift in ppm times this frequency is in Hz: 0.01 ppm at 400 MHz is 4 Hz.
     */
    private final double frequency;
    private final double scaleFactor;
    private final double lineWidth;
    private final Reference reference;
    private final Map<String, String> metadata;

    public Experiment(double[] data, double startPpm, double endPpm, double frequency, double scaleFactor,
            double lineWidth, Reference reference, Map<String, String> metadata)
    {
        // The array is kept and returned as passed, so changes to it show through getData.
        this.data = data;
        this.startPpm = startPpm;
        this.endPpm = endPpm;
        this.frequency = frequency;
        this.scaleFactor = scaleFactor;
        this.lineWidth = lineWidth;
        this.reference = reference;
        // Copied into a sorted map: the metadata is ordered by key, and later changes to the
        // argument do not reach it.
        this.metadata = new TreeMap<>(metadata);
    }

    public double[] getData()
    {
        return data;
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

    public double getLineWidth()
    {
        return lineWidth;
    }

    public Reference getReference()
    {
        return reference;
    }

    public Map<String, String> getMetadata()
    {
        return metadata;
    }
}
