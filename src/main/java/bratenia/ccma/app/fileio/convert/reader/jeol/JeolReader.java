package bratenia.ccma.app.fileio.convert.reader.jeol;

import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.FileType;
import bratenia.ccma.fileio.reader.SpectrumReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads 1D JEOL Delta (.jdf) files. The 1360-byte big-endian header starts with "JEOL.NMR" and
 * gives the body's byte order (offset 8: 1 little-endian), the dimension count (12), the axis
 * type (24: 1 real, 3 complex), the axis unit (32, second byte: 28 seconds, 26 ppm, 13 Hz), the
 * points (176) and the valid range (208, 240), the axis start and stop (272, 336), the base
 * frequency in MHz (1064), the parameter section (1212, 1216) and the data start (1284). The
 * data are 64-bit floats: all real points, then the imaginary ones. Parameters are 64-byte
 * records after a 16-byte header: unit at 6 and 7, value at 16, type at 32 (0 text, 1 integer,
 * 2 float), name at 36; x_offset (ppm), x_domain, solvent and temp_get are used.
 */
public final class JeolReader extends ReaderBase
{
    /**
     * Unit codes as read from the second byte of the axis unit field (offset 33).
     */
    private static final int SECONDS = 28;
    private static final int PPM = 26;
    private static final int HERTZ = 13;
    /**
     * The unit code of temp_get that marks a Celsius value.
     */
    private static final int CELSIUS = 4;

    public static boolean canRead(Path path)
    {
        return headText(path, 8).equals("JEOL.NMR");
    }

    /** JEOL_FID for a 1D time-domain file, JEOL_PROC for a 1D spectrum; null otherwise. */
    public static FileType detectType(Path path)
    {
        byte[] h = head(path, 1360);
        // A file shorter than the header, or one with a dimension count other than 1, is not
        // handled.
        if (h.length < 1360 || h[12] != 1)
            return null;
        return h[33] == SECONDS ? FileType.JEOL_FID : h[33] == PPM || h[33] == HERTZ ? FileType.JEOL_PROC : null;
    }

    public static SpectrumReader read(Path path)
    {
        return attempt(path, () -> new JeolReader(path));
    }

    private JeolReader(Path path) throws IOException
    {
        FileType type = detectType(path);
        if (type == null)
            throw new IOException("not a 1D JEOL file");
        ByteBuffer header = bytes(path, ByteOrder.BIG_ENDIAN);
        // Header fields are always big-endian. The body and parameters use the order at offset 8;
        // duplicate shares the same bytes.
        ByteBuffer body = header.duplicate().order(header.get(8) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        Map<String, String> par = params(body, header.getInt(1212), header.getInt(1216));
        int points = header.getInt(176);
        int first = header.getInt(208);
        // The valid range is inclusive, e.g. 0 to 1023 gives 1024 points.
        int valid = header.getInt(240) - first + 1;
        int start = header.getInt(1284);
        boolean complex = header.get(24) == 3;
        // Points before first are skipped, at 8 bytes per double.
        double[] real = numbers(body, start + 8 * first, valid, 'd');
        double axisStart = header.getDouble(272);
        double axisStop = header.getDouble(336);
        double frequency = header.getDouble(1064);
        boolean celsius = ("" + CELSIUS).equals(par.get("temp_get#unit"));
        describe(par.get("x_domain"), par.get("solvent"), number(par, "temp_get", Double.NaN) + (celsius ? 273.15 : 0));
        if (type == FileType.JEOL_FID)
        {
            // A FID's axis is in seconds, so valid - 1 intervals over its span give Hz.
            setHeader(frequency, (valid - 1) / (axisStop - axisStart), 2L * valid);
            // The imaginary block starts after all points of the real block, hence points + first.
            double[] imag = numbers(body, start + 8 * (points + first), valid, 'd');
            setFid(real, imag, number(par, "x_offset", 0), 0, 0, 0, null);
        }
        else
        {
            double scale = header.get(33) == HERTZ ? 1.0 / frequency : 1.0;
            // The span is turned into Hz and stretched by n / (n - 1). A complex spectrum counts
            // both parts in the data size.
            setHeader(frequency, Math.abs(axisStop - axisStart) * frequency * scale * valid / (valid - 1), (complex ? 2L : 1L) * valid);
            setSpectrum(real, axisStart * scale, axisStop * scale);
        }
    }

    /** The parameter section's values by lower-case name; name#unit holds a value's unit code. */
    private static Map<String, String> params(ByteBuffer body, int offset, int length)
    {
        Map<String, String> map = new HashMap<>();
        // The record count comes from the section's index range, capped at what length holds after
        // its 16-byte header.
        int count = Math.min(body.getInt(offset + 8) - body.getInt(offset + 4) + 1, (length - 16) / 64);
        for (int i = 0; i < count; i++)
        {
            int at = offset + 16 + 64 * i;
            String name = text(body, at + 36, 28).toLowerCase();
            int type = body.getInt(at + 32);
            map.put(name, type == 0 ? text(body, at + 16, 16) : type == 1 ? "" + body.getInt(at + 16) : "" + body.getDouble(at + 16));
            map.put(name + "#unit", "" + body.get(at + 7));
        }
        return map;
    }

    private static String text(ByteBuffer body, int at, int length)
    {
        // Offsets are absolute in the backing array; NUL padding is removed.
        return new String(body.array(), at, length, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }
}
