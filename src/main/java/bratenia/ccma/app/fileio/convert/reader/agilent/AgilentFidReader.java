package bratenia.ccma.app.fileio.convert.reader.agilent;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.SpectrumReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an Agilent (Varian) FID: a {@code .fid} folder's {@code procpar} parameters (sw, sfrq, tn,
 * solvent, temp in degrees C, rfl and rfp for the axis, fn and lb when active) and the first
 * block of its {@code fid}: a 32-byte file header, a 28-byte block header and interleaved complex
 * points, big-endian, 16- or 32-bit integers or 32-bit floats as the header's status says.
 */
public final class AgilentFidReader extends ReaderBase
{
    /**
     * Status bits of the file header: spectrum data, 32-bit integers, floats.
     */
    static final int S_SPEC = 0x2;
    private static final int S_32 = 0x4;
    private static final int S_FLOAT = 0x8;

    public static boolean canRead(Path path)
    {
        Path dir = folderOf(path, "fid");
        // A fid with the spectrum bit set is left to AgilentPhaseFileReader; -1 for a short file
        // has every bit set, so it is refused too.
        return dir != null && Files.isRegularFile(dir.resolve("procpar")) && (status(dir.resolve("fid")) & S_SPEC) == 0;
    }

    public static SpectrumReader read(Path path, ConverterState state)
    {
        return attempt(path, () -> new AgilentFidReader(folderOf(path, "fid"), state));
    }

    private AgilentFidReader(Path dir, ConverterState state) throws IOException
    {
        double[] values = firstBlock(dir.resolve("fid"));
        Map<String, String> par = describe(this, readFileText(dir.resolve("procpar")), values.length);
        double[][] fid = deinterleave(values);
        // rfp - rfl is the right edge in Hz from 0 ppm; plus half the width gives the carrier.
        // E.g. rfl 600, rfp 0, sw 6000, sfrq 600: (0 - 600 + 3000)/600 = 4 ppm.
        double carrier = (number(par, "rfp", 0) - number(par, "rfl", 0) + sweepWidth / 2) / frequency;
        // fn counts real and imaginary values, so half of it is complex points. The group delay is
        // 0.
        setFid(fid[0], fid[1], carrier, 0, (int) number(par, "fn", 0) / 2, number(par, "lb", 0), state);
    }

    /** Parses procpar text and sets the reader's header values from it (temp in degrees C). */
    static Map<String, String> describe(ReaderBase reader, String procpar, long dataSize)
    {
        Map<String, String> par = procpar(procpar);
        reader.setHeader(number(par, "sfrq", Double.NaN), number(par, "sw", Double.NaN), dataSize);
        // Degrees C plus 273.15 give kelvin; a missing temp stays NaN.
        reader.describe(par.get("tn"), par.get("solvent"), number(par, "temp", Double.NaN) + 273.15);
        return par;
    }

    /** The file header's status word, or -1 when the file has none. */
    static int status(Path file)
    {
        byte[] head = head(file, 32);
        // Big-endian, the ByteBuffer default.
        return head.length < 32 ? -1 : ByteBuffer.wrap(head).getShort(26);
    }

    /** The values of a data file's first block. */
    static double[] firstBlock(Path file) throws IOException
    {
        ByteBuffer buffer = bytes(file, ByteOrder.BIG_ENDIAN);
        int np = buffer.getInt(8);
        int ebytes = buffer.getInt(12);
        int status = buffer.getShort(26);
        int blockHeaders = buffer.getInt(28);
        // The float bit wins, then 32-bit integers by status or a 4-byte element size, else
        // 16-bit.
        char type = (status & S_FLOAT) != 0 ? 'f' : (status & S_32) != 0 || ebytes == 4 ? 'i' : 's';
        // Skips the 32-byte file header and at least one 28-byte block header; np values are read,
        // fewer when the file ends first.
        return numbers(buffer, 32 + 28 * Math.max(1, blockHeaders), np, type);
    }

    /**
     * The active values of procpar text: per parameter a line "name subtype basictype ... active
     * intptr", a line "count values" (further string values one per line) and an enumeration line.
     */
    static Map<String, String> procpar(String text)
    {
        Map<String, String> map = new HashMap<>();
        String[] lines = text.split("\r?\n");
        for (int i = 0; i + 1 < lines.length;)
        {
            String[] head = lines[i].trim().split("\\s+");
            // Lines with fewer than 11 fields are no parameter heads; step one line.
            if (head.length < 11)
            {
                i++;
                continue;
            }
            String[] values = lines[i + 1].trim().split("\\s+", 2);
            // A malformed count throws, so the reader gives null through attempt.
            int count = Integer.parseInt(values[0]);
            // head[9] is the active flag; inactive parameters are still stepped over below.
            if (head[9].equals("1") && values.length > 1)
                map.put(head[0], head[2].equals("2") ? values[1].replaceAll("^\"|\"$", "") : values[1].split("\\s+")[0]);
            // Head, values and enumeration lines make three; a string array has count - 1 more
            // value lines.
            i += 3 + (head[2].equals("2") ? Math.max(0, count - 1) : 0);
        }
        return map;
    }
}
