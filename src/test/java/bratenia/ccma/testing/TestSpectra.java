package bratenia.ccma.testing;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Reference;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;

import java.util.Map;
import java.util.Random;
import java.util.stream.Stream;

import javafx.application.Platform;

/**
 * Test spectra simulated from the shipped library, and the JavaFX start the controls need.
 */
public final class TestSpectra
{
    public static final int POINTS = 16384;

    private TestSpectra()
    {
    }

    public static Compound compound(String name)
    {
        // get() throws NoSuchElementException when no library compound has this name.
        return Stream.of(LibraryDatabase.getLibrary().getCompounds()).filter(c -> c.getName().equals(name)).findFirst().get();
    }

    /**
     * A 600 MHz spectrum from 10 to -0.5 ppm with a 0.5 mM DSS signal of height 1000 and the given
     * compounds at their concentrations (mM), plus noise of the given standard deviation.
     */
    public static Spectrum simulate(Map<Compound, Double> concentrations, double noise)
    {
        Spectrum spectrum = new Spectrum(new double[POINTS], 10.0, -0.5, 600.0, null);
        double[] data = spectrum.getIntensities();
        int dss = (int) Math.round(spectrum.ppmToPoint(0.0));
        spectrum.setReference(new Reference(dss, 0.5));
        // The half width in points is the line width in Hz times the points per Hz, halved. It
        // gives the Lorentzian DSS peak of height 1000 at its point.
        double halfWidth = spectrum.getLineWidth() * spectrum.pointsPerHz() / 2.0;
        for (int p = 0; p < POINTS; p++)
            data[p] = 1000.0 / (1.0 + Math.pow((p - dss) / halfWidth, 2));
        IdealTransforms transforms = new IdealTransforms();
        concentrations.forEach((c, v) -> transforms.setConcentration(c, Concentration.of(v)));
        double[] signal = new double[POINTS];
        for (Compound c : concentrations.keySet())
        {
            PeakModel model = new PeakModel(LibraryDatabase.getLibrary().getModel(c));
            model.setSpectrum(spectrum);
            // All models share one set of transforms, so each one sees its own concentration.
            model.setTransforms(transforms);
            for (int p = 0; p < POINTS; p++)
                signal[p] += model.valueAt(p);
        }
        // A fixed seed gives every call the same noise sequence. With noise 0 the data has no
        // noise at all.
        Random random = new Random(7);
        for (int p = 0; p < POINTS; p++)
            data[p] += signal[p] + noise * random.nextGaussian();
        return spectrum;
    }

    public static void startFx()
    {
        try
        {
            // Platform.startup throws IllegalStateException once the toolkit runs, so a second
            // call skips to the catch.
            Platform.startup(() -> {});
            // tests close the main window; the toolkit stays for the next test
            Platform.setImplicitExit(false);
        }
        catch (IllegalStateException alreadyStarted)
        {
            // started by an earlier test
        }
    }
}
