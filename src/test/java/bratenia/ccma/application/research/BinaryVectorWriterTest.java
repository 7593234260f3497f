/*
 * Tests the binary vector writer on temporary files. Raw doubles written in either byte order are
 * read back with a ByteBuffer set to the matching order. Points are written as all x values
 * followed by all y values, and writing again to a path adds to the file. The magnitude of a ramp
 * combines its value and its slope. Overlap scores from a peak model are high for the compound
 * that made the simulated signal, low for a compound absent from it, and zero once the compound's
 * concentration is zero.
 */
package bratenia.ccma.application.research;

import static bratenia.ccma.testing.TestSpectra.compound;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.math.Point;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryVectorWriterTest
{
    /**
     * JUnit makes a fresh temporary directory for each test and injects it here.
     */
    @TempDir
    Path dir;

    /**
     * asDoubleBuffer only covers whole eight-byte values, so any trailing bytes of a file whose
     * length is not a multiple of eight are left unread.
     */
    private double[] read(Path file, ByteOrder order) throws IOException
    {
        DoubleBuffer values = ByteBuffer.wrap(Files.readAllBytes(file)).order(order).asDoubleBuffer();
        double[] out = new double[values.remaining()];
        values.get(out);
        return out;
    }

    @Test
    void writesVectorsInEitherByteOrderAndCoordinatesXThenY() throws IOException
    {
        // 1e-300 is near the bottom of the normal double range, so a swapped byte order or any
        // narrowing of the value would not give it back unchanged.
        double[] data = { 1.5, -2.0, 1e-300 };
        BinaryVectorWriter.writeVector(data, dir.resolve("big").toString(), false);
        // Passing true as the third argument is expected to give little-endian output, as the
        // second read checks.
        BinaryVectorWriter.writeVector(data, dir.resolve("little").toString(), true);
        assertArrayEquals(data, read(dir.resolve("big"), ByteOrder.BIG_ENDIAN));
        assertArrayEquals(data, read(dir.resolve("little"), ByteOrder.LITTLE_ENDIAN));

        // The points (1,10) and (2,20) must come out as 1, 2, 10, 20 in big-endian order: every x
        // first, then every y.
        BinaryVectorWriter.writeCoordinates(new Point[] { new Point(1, 10), new Point(2, 20) }, dir.resolve("xy"));
        assertArrayEquals(new double[] { 1, 2, 10, 20 }, read(dir.resolve("xy"), ByteOrder.BIG_ENDIAN));
    }

    @Test
    void writeVectorToPathAppendsInTheByteOrderAsked() throws IOException
    {
        Path file = dir.resolve("appended");
        // Both writes go to the same path, and the read expects 1.5 followed by -2.0, so a true
        // third argument must add to the file rather than replace it; false as the fourth argument
        // is read back as big-endian.
        BinaryVectorWriter.writeVectorToPath(new double[] { 1.5 }, file, true, false);
        BinaryVectorWriter.writeVectorToPath(new double[] { -2.0 }, file, true, false);
        assertArrayEquals(new double[] { 1.5, -2.0 }, read(file, ByteOrder.BIG_ENDIAN));
    }

    @Test
    void magnitudeOfARampIsItsValueAndSlope()
    {
        // For the ramp 0..5, the value at i is i and the slope is 1, so the expected magnitude is
        // sqrt(i*i + 1), for example sqrt(5) at i = 2. Only points 1 to 4 are checked; the end
        // points 0 and 5 are not.
        double[] magnitude = BinaryVectorWriter.computeMagnitude(new double[] { 0, 1, 2, 3, 4, 5 });
        for (int i = 1; i < 5; i++)
            assertEquals(Math.sqrt(i * i + 1.0), magnitude[i], 1e-12);
    }

    @Test
    void modelOverlapsItsOwnSignalButNotAnother()
    {
        Spectrum spectrum = TestSpectra.simulate(Map.of(compound("Alanine"), 1.0), 0.1);
        IdealTransforms profile = new IdealTransforms();
        profile.setConcentration(compound("Alanine"), Concentration.of(1.0));
        profile.setConcentration(compound("Formate"), Concentration.of(1.0));
        // For the compound that made the signal, own[0] must be about 100 (within 1) and own[1]
        // must be above 90.
        double[] own = scores("Alanine", spectrum, profile);
        assertEquals(100.0, own[0], 1.0);
        assertTrue(own[1] > 90.0, "overlap " + own[1]);
        // Formate is profiled but is absent from the spectrum, so its first score must stay below
        // 10.
        assertTrue(scores("Formate", spectrum, profile)[0] < 10.0);
        // With alanine's concentration set to zero, both scores must be exactly zero.
        profile.setConcentration(compound("Alanine"), Concentration.of(0.0));
        assertArrayEquals(new double[] { 0, 0 }, scores("Alanine", spectrum, profile));
    }

    /**
     * Builds a peak model from the library entry for the named compound, binds it to the spectrum
     * and the profile, and returns the writer's two scores for it.
     */
    private static double[] scores(String name, Spectrum spectrum, IdealTransforms profile)
    {
        PeakModel model = new PeakModel(LibraryDatabase.getLibrary().getModel(compound(name)));
        model.setSpectrum(spectrum);
        model.setTransforms(profile);
        return BinaryVectorWriter.computeOverlapScores(model, spectrum);
    }
}
