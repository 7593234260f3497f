package bratenia.ccma.app.fileio.convert.reader.bruker;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.SpectrumReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads a Bruker FID: an experiment folder's {@code acqus} parameters (SW_h, SFO1, BF1, O1, TD,
 * DTYPA, BYTORDA, GRPDLY, NUC1, SOLVENT, TE) and its {@code fid} of interleaved complex points,
 * 32-bit integers or 64-bit floats. The carrier lies at O1 / BF1 ppm; the digital filter's delay
 * is taken from GRPDLY, which older files lack.
 */
public final class BrukerFidReader extends ReaderBase
{
    /**
     * A path is readable when folderOf finds the folder for a "fid" file and that folder also
     * holds an acqus file.
     */
    public static boolean canRead(Path path)
    {
        Path dir = folderOf(path, "fid");
        return dir != null && Files.isRegularFile(dir.resolve("acqus"));
    }

    public static SpectrumReader read(Path path, ConverterState state)
    {
        return attempt(path, () -> new BrukerFidReader(folderOf(path, "fid"), state));
    }

    private BrukerFidReader(Path dir, ConverterState state) throws IOException
    {
        Map<String, String> acqus = labels(readFileText(dir.resolve("acqus")));
        sweepWidth = number(acqus, "SWH", Double.NaN);
        frequency = number(acqus, "SFO1", Double.NaN);
        describe(acqus.get("NUC1"), acqus.get("SOLVENT"), number(acqus, "TE", Double.NaN));
        ByteBuffer buffer = bytes(dir.resolve("fid"), order(acqus, "BYTORDA"));
        // TD values are read from offset 0 and split into real and imaginary by deinterleave.
        // DTYPA 2 reads 64-bit floats; any other value, including a missing one, reads 32-bit
        // integers.
        double[] values = numbers(buffer, 0, (int) number(acqus, "TD", 0), number(acqus, "DTYPA", 0) == 2 ? 'd' : 'i');
        dataSize = values.length;
        double[][] fid = deinterleave(values);
        Path procs = dir.resolve("pdata/1/procs");
        // Without pdata/1/procs, SI and LB both fall back to 0.
        Map<String, String> proc = Files.isRegularFile(procs) ? labels(readFileText(procs)) : Map.of();
        // BF1 falls back to SFO1, so the carrier O1 / bf1 is still in ppm; with both missing it is
        // NaN.
        double bf1 = number(acqus, "BF1", frequency);
        // GRPDLY falls back to 0 when absent, as in older files.
        setFid(fid[0], fid[1], number(acqus, "O1", 0) / bf1, number(acqus, "GRPDLY", 0), (int) number(proc, "SI", 0),
                number(proc, "LB", 0), state);
    }

    /** The byte order a Bruker BYTORD parameter gives: 0 little-endian, 1 big-endian. */
    static ByteOrder order(Map<String, String> params, String key)
    {
        // Any value other than 1, including a missing key, gives little-endian.
        return number(params, key, 0) == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }
}
