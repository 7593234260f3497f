/*
 * Checks the vendor readers. It tests format detection on files, folders, a missing path and plain
 * text; header values and chosen data points read from each generated sample; the mapping from
 * codes to types; and converting a FID into a spectrum whose tallest point lands where expected,
 * with and without a reference. The two JCAMP texts are written inline, one a processed spectrum
 * and one an FID in NTUPLES form; the other samples come from VendorSamples.
 */
package bratenia.ccma.fileio.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.utils.math.Point;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VendorReadersTest
{
    /**
     * Processed sample at 600 MHz with seven points from 6000 Hz down to -600 Hz, a Y factor of
     * 0.5, compressed XY data and a two-entry peak table.
     */
    static final String JCAMP = "##TITLE= t\n##JCAMP-DX= 5.01\n##DATA TYPE= NMR SPECTRUM\n##.OBSERVE FREQUENCY= 600\n"
            + "##.OBSERVE NUCLEUS= ^1H\n##XUNITS= HZ\n##FIRSTX= 6000\n##LASTX= -600\n##NPOINTS= 7\n##YFACTOR= 0.5\n"
            + "##XYDATA= (X++(Y..Y))\n6000A1J3%Tj0\n2400A4JJ\n##PEAK TABLE= (XY..XY)\n1200, 24; 600, 12\n##END=\n";
    /**
     * FID sample with one real page and one imaginary page of four points each, X running from 0
     * to 0.003 s, and a factor for each symbol.
     */
    static final String JCAMP_FID = "##TITLE= f\n##JCAMP-DX= 5.01\n##DATA TYPE= NMR FID\n##.OBSERVE FREQUENCY= 600\n"
            + "##NTUPLES= NMR FID\n##SYMBOL= X, R, I, N\n##FIRST= 0, 1, 0, 1\n##LAST= 0.003, 1, 0, 2\n##FACTOR= 0.001, 2, 3, 1\n"
            + "##PAGE= N=1\n##DATA TABLE= (X++(R..R)), XYDATA\n0 1 2 3 4\n##PAGE= N=2\n##DATA TABLE= (X++(I..I)), XYDATA\n"
            + "0 5 6 7 8\n##END NTUPLES= NMR FID\n##END=\n";

    @TempDir
    Path dir;

    @Test
    void detectsEachFormatFromItsFiles() throws Exception
    {
        Path bruker = VendorSamples.bruker(dir.resolve("bruker/1"), 0);
        // A sample's fid and its folder must detect as the same type, a sibling acqus file alone
        // is unknown, and a missing path gives UNKNOWN rather than an error. Map.ofEntries would
        // also reject any repeated path.
        Map<Path, FileType> expected = Map.ofEntries(Map.entry(bruker, FileType.BRUKER_FID),
                Map.entry(bruker.getParent(), FileType.BRUKER_FID),
                Map.entry(bruker.resolveSibling("pdata/1/1r"), FileType.BRUKER_1R),
                Map.entry(bruker.resolveSibling("acqus"), FileType.UNKNOWN),
                Map.entry(VendorSamples.agilent(dir.resolve("a.fid")), FileType.AGILENT_FID),
                Map.entry(VendorSamples.write(dir.resolve("s.jdx"), JCAMP), FileType.JCAMP),
                Map.entry(VendorSamples.write(dir.resolve("f.jdx"), JCAMP_FID), FileType.JCAMP_FID),
                Map.entry(VendorSamples.pipe(dir.resolve("p.ft2"), true), FileType.NMRPIPE_FT2),
                Map.entry(VendorSamples.pipe(dir.resolve("p.fid"), false), FileType.NMRPIPE_FID),
                Map.entry(VendorSamples.jeol(dir.resolve("f.jdf"), 28), FileType.JEOL_FID),
                Map.entry(VendorSamples.jeol(dir.resolve("p.jdf"), 26), FileType.JEOL_PROC),
                Map.entry(VendorSamples.write(dir.resolve("x.mnova"), "?"), FileType.MNOVA),
                Map.entry(VendorSamples.write(dir.resolve("notes.txt"), "hello"), FileType.UNKNOWN),
                Map.entry(dir.resolve("missing"), FileType.UNKNOWN));
        expected.forEach((path, type) -> assertEquals(type, FileType.detect(path), path.toString()));
        // The file is recognized, yet open returns null, so being recognized does not mean a file
        // can be read.
        assertTrue(FileType.isRecognized(dir.resolve("x.mnova")));
        assertNull(SpectrumReader.open(dir.resolve("x.mnova"), null), "the Mnova layout is not public");
    }

    @Test
    void readsHeaderValuesAndData() throws Exception
    {
        SpectrumReader r = SpectrumReader.open(VendorSamples.bruker(dir.resolve("b"), 0), null);
        // The expected start is 4.7 ppm plus half of 1000 Hz expressed in ppm at 600 MHz: 1000 /
        // 1200 ≈ 0.833.
        assertHeader(r, 1000, 4.7 + 1000 / 1200.0, VendorSamples.N, "1H", 298);
        assertEquals("D2O", r.getSolvent());
        // The data size is twice the point count because the complex FID holds a real and an
        // imaginary value for each point.
        assertEquals(2 * VendorSamples.N, r.getDataSize());
        assertEquals(1e6, r.getParameters()[0].getY());
        assertTrue(r.isComplex());

        r = SpectrumReader.open(dir.resolve("b/pdata/1/1r"), null);
        assertHeader(r, 6000, 10, VendorSamples.N, "1H", 298);
        // 6000 Hz at 600 MHz is 10 ppm, so the end is 10 ppm less 255 steps of 10/256 ppm, one
        // step above 0.
        assertEquals(10 - 10.0 * 255 / 256, r.getEndPpm(), 1e-9);
        assertEquals(6.0 * 7, r.getParameters()[7].getY());

        r = SpectrumReader.open(VendorSamples.agilent(dir.resolve("a.fid")), null);
        assertHeader(r, 1000, 1000 / 600.0, VendorSamples.N, "H1", 298.15);
        assertEquals(6.0, r.getParameters()[3].getY());
        assertEquals(new ConverterState(1024, 0, 0, 0, 0, 0.5), SpectrumReader.getCurrentLoader().getFileState());

        r = SpectrumReader.open(VendorSamples.write(dir.resolve("s.jdx"), JCAMP), null);
        // FIRSTX minus LASTX is 6600 Hz over 6 intervals, that is 1100 Hz per point, and 7 points
        // give a sweep width of 7700 Hz. The start is 6000 / 600 = 10 ppm, and with no temperature
        // given the expected value is NaN.
        assertHeader(r, 6600 * 7 / 6.0, 10, 7, "1H", Double.NaN);
        assertArrayEquals(new double[] { 5.5, 12, 12, 12, 7, 7.5, 8 }, Arrays.stream(r.getParameters()).mapToDouble(Point::getY).toArray());
        // The first peak's 1200 Hz becomes 2.0 ppm at 600 MHz.
        assertEquals(2.0, ((Point) r.getPeaks().get(0)).getX());

        r = SpectrumReader.open(VendorSamples.write(dir.resolve("f.jdx"), JCAMP_FID), null);
        // Four points 0.001 s apart give a sweep width of 1 / 0.001 = 1000 Hz. No nucleus is given
        // in the text, so it is expected to be empty.
        assertHeader(r, 1000, 1000 / 1200.0, 4, "", Double.NaN);
        assertEquals(8.0, r.getParameters()[3].getY());

        r = SpectrumReader.open(VendorSamples.pipe(dir.resolve("p.ft2"), true), null);
        // With 8 points across 6000 Hz, the start is 7/8 of the sweep above -600 Hz. The end, -600
        // / 600, is -1 ppm.
        assertHeader(r, 6000, (-600 + 6000 * 7 / 8.0) / 600, 8, "1H", Double.NaN);
        assertEquals(-1.0, r.getEndPpm(), 1e-6);
        assertEquals(5.0, r.getParameters()[5].getY());

        r = SpectrumReader.open(VendorSamples.jeol(dir.resolve("f.jdf"), 28), null);
        assertHeader(r, 1000, 1000 / 1200.0, VendorSamples.N, "1H", 298.15);
        assertEquals(9.0, r.getParameters()[9].getY());
    }

    /**
     * Every header check assumes a 600 MHz observe frequency. A NaN temperature passes, because
     * JUnit's double assertEquals treats NaN as equal to NaN.
     */
    private static void assertHeader(SpectrumReader r, double sw, double startPpm, int points, String nucleus, double kelvin)
    {
        assertEquals(sw, r.getSweepWidth(), 1e-6);
        assertEquals(600, r.getObservFrequency(), 1e-6);
        assertEquals(startPpm, r.getStartPpm(), 1e-6);
        assertEquals(points, r.getPointCount());
        assertEquals(nucleus, r.getNucleus());
        assertEquals(kelvin, r.getTemperature(), 1e-6);
    }

    @Test
    void fromCodeGivesTheTypeOrUnknown()
    {
        assertEquals(FileType.BRUKER_FID, FileType.fromCode("1002"));
        assertEquals(FileType.UNKNOWN, FileType.fromCode("999"));
        // A code that is not a number gives UNKNOWN rather than an exception.
        assertEquals(FileType.UNKNOWN, FileType.fromCode("bruker"));
    }

    @Test
    void convertsAFidWithTheStateToItsPeakPosition() throws Exception
    {
        SpectrumReader.open(VendorSamples.bruker(dir.resolve("b"), 180), null);
        // The same FID is converted with no reference and then with a reference of 5. The tallest
        // point's ppm is expected at 5.0 minus the reference, within one point spacing.
        for (double reference : new double[] { 0, 5 })
        {
            Experiment e = SpectrumReader.getCurrentLoader().load(new ConverterState(1024, 1, 0, 0, reference, 0.5));
            double[] y = e.getData();
            int top = 0;
            // Strict > keeps the first index when several points share the maximum.
            for (int i = 1; i < y.length; i++)
                top = y[i] > y[top] ? i : top;
            // This is the ppm spacing between neighbouring points, which is also the tolerance for
            // the peak position.
            double step = (e.getStartPpm() - e.getEndPpm()) / (y.length - 1);
            assertEquals(5.0 - reference, e.getStartPpm() - top * step, step);
            // T2 0.1 s and 1 Hz broadening, within the FID's truncation and the point spacing; no line at 0 ppm uncalibrated
            assertEquals(reference > 0 ? 1 / (Math.PI * 0.1) + 1 : 1.0, e.getLineWidth(), 0.5);
            // A reference position is only checked when one was given, and it must be within one
            // point of the tallest point.
            if (reference > 0)
                assertEquals(top, e.getReference().getPosition(), 1.0);
        }
    }
}
