package bratenia.ccma.app.fileio.convert.reader.bruker;

import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.SpectrumReader;
import bratenia.utils.math.Point;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Bruker processed spectrum: a {@code pdata/N} folder's {@code procs} parameters (SI,
 * OFFSET = ppm of the first point, SW_p in Hz, SF, DTYPP, BYTORDP, NC_proc) and its real
 * {@code 1r} points scaled by 2^NC_proc; nucleus, solvent and temperature from the experiment's
 * {@code acqus} two folders up, peaks from {@code peaklist.xml} beside it when there.
 */
public final class Bruker1rReader extends ReaderBase
{
    /**
     * Peak1D elements with F1 (ppm) directly followed by intensity; other attribute orders do not
     * match.
     */
    private static final Pattern PEAK = Pattern.compile("<Peak1D\\s+F1=\"([-0-9.eE+]+)\"\\s+intensity=\"([-0-9.eE+]+)\"");

    public static boolean canRead(Path path)
    {
        Path dir = folderOf(path, "1r");
        return dir != null && Files.isRegularFile(dir.resolve("procs"));
    }

    public static SpectrumReader read(Path path)
    {
        return attempt(path, () -> new Bruker1rReader(folderOf(path, "1r")));
    }

    private Bruker1rReader(Path dir) throws IOException
    {
        Map<String, String> procs = labels(readFileText(dir.resolve("procs")));
        Path acqus = dir.resolve("../../acqus");
        Map<String, String> acq = Files.isRegularFile(acqus) ? labels(readFileText(acqus)) : Map.of();
        // NUC1 from acqus, else procs' AXNUC; without acqus these are empty and temperature NaN.
        describe(acq.getOrDefault("NUC1", procs.get("AXNUC")), acq.get("SOLVENT"), number(acq, "TE", Double.NaN));
        // Set directly rather than by setHeader, but before setSpectrum checks them.
        frequency = number(procs, "SF", Double.NaN);
        sweepWidth = number(procs, "SWP", Double.NaN);
        int size = (int) number(procs, "SI", 0);
        double[] values = numbers(bytes(dir.resolve("1r"), BrukerFidReader.order(procs, "BYTORDP")), 0, size,
                number(procs, "DTYPP", 0) == 2 ? 'd' : 'i');
        // The count actually read, which is below SI when the file is short.
        dataSize = values.length;
        // NC_proc is an exponent of two: -3 scales by 1/8, 2 by 4.
        double scale = Math.pow(2, number(procs, "NCPROC", 0));
        for (int i = 0; i < values.length; i++)
            values[i] *= scale;
        double first = number(procs, "OFFSET", Double.NaN);
        // OFFSET is the first point; the last lies (SI - 1)/SI of the width lower, e.g. SI 4 over
        // 8 ppm ends 6 ppm lower.
        setSpectrum(values, first, first - sweepWidth / frequency * (size - 1) / size);
        Path list = dir.resolve("peaklist.xml");
        if (Files.isRegularFile(list))
        {
            Matcher m = PEAK.matcher(readFileText(list));
            while (m.find())
                peaks.add(new Point(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
        }
    }
}
