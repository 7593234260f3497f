package bratenia.ccma.menu.analysis;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.spectrum.Spectrum;

import java.util.Set;

/**
 * The sum of a set of compound models over a spectrum's points.
 */
public class Profile
{
    /**
     * Kept so every added model is placed on this same spectrum.
     */
    private final Spectrum spectrum;
    private final boolean shifted;
    private final double[] values;

    /**
     * @param shifted whether the models' cluster shifts apply
     */
    public Profile(Spectrum spectrum, boolean shifted)
    {
        this.spectrum = spectrum;
        this.shifted = shifted;
        // One slot per spectrum point, all zero until the first add.
        this.values = new double[spectrum.getPointCount()];
    }

    /**
     * Adds every model's value at every point. Adding the same set twice counts it twice; an empty
     * set changes nothing.
     */
    public void add(Set<PeakModel> models)
    {
        for (PeakModel model : models)
        {
            // setSpectrum is called on the new PeakModel built from model, not on model itself, so
            // the caller's model stays placed where it was.
            PeakModel placed = new PeakModel(model);
            placed.setSpectrum(spectrum);
            for (int p = 0; p < values.length; p++)
                values[p] += placed.valueAt(p, shifted);
        }
    }

    /** One value per spectrum point. */
    public double[] getValues()
    {
        // The live array, not a copy: later adds change what callers already hold.
        return values;
    }
}
