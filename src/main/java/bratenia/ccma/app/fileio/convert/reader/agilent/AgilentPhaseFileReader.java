package bratenia.ccma.app.fileio.convert.reader.agilent;

import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.SpectrumReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads an Agilent (Varian) {@code phasefile}: the phased spectrum VnmrJ saves in its data
 * folder, in the FID's binary layout with the spectrum flag set. It is read as the whole
 * spectral width from the high ppm end, as saved with the full spectrum displayed; the axis
 * comes from the {@code procpar} beside it or one folder up (sw, sfrq, rfl, rfp).
 */
public final class AgilentPhaseFileReader extends ReaderBase
{
    public static boolean canRead(Path path)
    {
        Path dir = folderOf(path, "phasefile");
        return dir != null && procpar(dir) != null && (AgilentFidReader.status(dir.resolve("phasefile")) & AgilentFidReader.S_SPEC) != 0;
    }

    public static SpectrumReader read(Path path)
    {
        return attempt(path, () -> new AgilentPhaseFileReader(folderOf(path, "phasefile")));
    }

    private static Path procpar(Path dir)
    {
        // The procpar beside the phasefile comes before the one a folder up.
        for (Path p : new Path[] { dir.resolve("procpar"), dir.resolve("../procpar") })
            if (Files.isRegularFile(p))
                return p;
        return null;
    }

    private AgilentPhaseFileReader(Path dir) throws IOException
    {
        double[] values = AgilentFidReader.firstBlock(dir.resolve("phasefile"));
        Map<String, String> par = AgilentFidReader.describe(this, readFileText(procpar(dir)), values.length);
        // The right edge in ppm, from the referencing in Hz.
        double right = (number(par, "rfp", 0) - number(par, "rfl", 0)) / frequency;
        // The first point lies (n - 1)/n of the width above the right edge: 4 points over 8 ppm
        // put it 6 ppm above.
        setSpectrum(values, right + sweepWidth / frequency * (values.length - 1) / values.length, right);
    }
}
