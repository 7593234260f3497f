package bratenia.ccma.app.fileio.convert.reader;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.SpectrumLoader;
import bratenia.ccma.fileio.reader.SpectrumReader;
import bratenia.utils.logging.Logger;
import bratenia.utils.math.Point;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the vendor file readers share: the header values SpectrumReader exposes, handing the data
 * to a SpectrumLoader, and the parsing of parameter text and binary numbers.
 */
public abstract class ReaderBase extends SpectrumReader
{
    /** Concentration of the DSS reference in mM where the file does not say. */
    public static final double DEFAULT_REFERENCE_MM = 0.5;

    /**
     * NaN until setHeader or a reader sets them; check rejects an unset frequency or width.
     */
    protected double sweepWidth = Double.NaN;
    protected double frequency = Double.NaN;
    protected long dataSize;
    protected String nucleus = "";
    protected String solvent = "";
    protected double temperature = Double.NaN;
    protected final List<Point> peaks = new ArrayList<>();
    private double startPpm = Double.NaN;
    private double endPpm = Double.NaN;
    /**
     * Null until setSpectrum or setFid runs; getPointCount and getParameters need one of them
     * first. imag stays null for a processed spectrum.
     */
    private double[] data;
    private double[] imag;

    /** Opens a reader, or logs why it cannot be read and gives null. */
    protected static SpectrumReader attempt(Path path, Opener opener)
    {
        try
        {
            return opener.open();
        }
        catch (IOException | RuntimeException e)
        {
            Logger.log("Couldn't read spectrum file: " + path, e);
            return null;
        }
    }

    /** Constructs a reader. */
    protected interface Opener
    {
        SpectrumReader open() throws IOException;
    }

    /** Hands a processed spectrum whose first point lies at firstPpm to the loader. */
    protected final void setSpectrum(double[] values, double firstPpm, double lastPpm)
    {
        // The signed ppm span; any nonzero span passes, in either order.
        check(values, firstPpm - lastPpm);
        data = values;
        startPpm = firstPpm;
        endPpm = lastPpm;
        // Zero fill set to the point count, no broadening or phase, reference ppm 0: loading this
        // state keeps the file's axis.
        ConverterState state = new ConverterState(values.length, 0, 0, 0, 0, DEFAULT_REFERENCE_MM);
        currentLoader = SpectrumLoader.spectrum(values, firstPpm, lastPpm, frequency, state);
    }

    /**
     * Hands a FID to the loader, with its carrier at carrierPpm and the digital filter's delay in
     * points; state converts it when given, else the file's zero filling and line broadening.
     */
    protected final void setFid(double[] real, double[] imaginary, double carrierPpm, double groupDelay,
            int zeroFill, double lineBroadening, ConverterState state)
    {
        // Needs frequency set beforehand, here and for the ppm range below.
        check(real, sweepWidth);
        data = real;
        imag = imaginary;
        startPpm = carrierPpm + sweepWidth / 2.0 / frequency;
        endPpm = carrierPpm - sweepWidth / 2.0 / frequency;
        if (state == null)
            state = new ConverterState(SpectrumLoader.powerOfTwo(Math.max(zeroFill, real.length)), lineBroadening, 0, 0, 0,
                    DEFAULT_REFERENCE_MM);
        currentLoader = SpectrumLoader.fid(real, imaginary, sweepWidth, carrierPpm, frequency, groupDelay, state);
    }

    private void check(double[] values, double width)
    {
        // !(x > 0) also rejects NaN, so an unset frequency or width fails here.
        if (values.length < 2 || !(frequency > 0) || !(Math.abs(width) > 0))
            throw new IllegalArgumentException("no data, frequency or width: " + values.length + ", " + frequency + ", " + width);
    }

    /** Sets header values; the readers' helpers call it. */
    public final void setHeader(double frequency, double sweepWidth, long dataSize)
    {
        this.frequency = frequency;
        this.sweepWidth = sweepWidth;
        this.dataSize = dataSize;
    }

    /** Sets header values; temperature in kelvin, NaN when unknown. */
    public final void describe(String nucleus, String solvent, double temperature)
    {
        // Null becomes "", so the getters never give null for these.
        this.nucleus = nucleus == null ? "" : nucleus;
        this.solvent = solvent == null ? "" : solvent;
        this.temperature = temperature;
    }

    @Override
    public double getSweepWidth()
    {
        return sweepWidth;
    }

    @Override
    public double getObservFrequency()
    {
        return frequency;
    }

    @Override
    public long getDataSize()
    {
        return dataSize;
    }

    @Override
    public String getNucleus()
    {
        return nucleus;
    }

    @Override
    public int getPointCount()
    {
        return data.length;
    }

    @Override
    public double getStartPpm()
    {
        return startPpm;
    }

    @Override
    public double getEndPpm()
    {
        return endPpm;
    }

    @Override
    public String getSolvent()
    {
        return solvent;
    }

    /** The data as read: (ppm, intensity) of a spectrum, (seconds, real part) of a FID. */
    @Override
    public Point[] getParameters()
    {
        Point[] points = new Point[data.length];
        // A FID's x is time from 0 in steps of 1/sweepWidth seconds; a spectrum's x steps from
        // startPpm to endPpm.
        double step = isComplex() ? 1.0 / sweepWidth : (endPpm - startPpm) / (data.length - 1);
        for (int i = 0; i < data.length; i++)
            points[i] = new Point((isComplex() ? 0 : startPpm) + i * step, data[i]);
        return points;
    }

    @Override
    public boolean isComplex()
    {
        return imag != null;
    }

    /** In kelvin; NaN when the file does not say. */
    @Override
    public double getTemperature()
    {
        return temperature;
    }

    /** The file's peak list as (ppm, intensity) points; empty when it has none. */
    @Override
    public List<Point> getPeaks()
    {
        return peaks;
    }

    // --- parsing helpers

    /**
     * The labelled values of JCAMP-DX style text ("##LABEL= value", also Bruker's "##$LABEL="):
     * labels upper-cased without spaces, '$', '.', '-', '/' and '_'; values trimmed, a value
     * in angle brackets without them.
     */
    public static Map<String, String> labels(String text)
    {
        Map<String, String> map = new HashMap<>();
        for (String line : text.split("\r?\n"))
        {
            // Splits at the first '=', so values may hold '='.
            int eq = line.indexOf('=');
            if (!line.startsWith("##") || eq < 0)
                continue;
            String value = line.substring(eq + 1).trim();
            if (value.startsWith("<") && value.endsWith(">"))
                value = value.substring(1, value.length() - 1);
            // The first value wins for a repeated label.
            map.putIfAbsent(label(line.substring(2, eq)), value);
        }
        return map;
    }

    public static String label(String name)
    {
        // E.g. "$SW_p" becomes "SWP" and "NC_proc" becomes "NCPROC", the keys Bruker1rReader looks
        // up.
        return name.toUpperCase().replaceAll("[\\s$._/-]", "");
    }

    /** A number from a map of values, or def when absent or not a number. */
    public static double number(Map<String, String> values, String key, double def)
    {
        try
        {
            // A missing key throws NullPointerException, caught here like a bad number.
            return Double.parseDouble(values.get(key).trim());
        }
        catch (RuntimeException e)
        {
            return def;
        }
    }

    /** The file's first bytes (fewer when it is shorter); empty when it is no readable file. */
    public static byte[] head(Path path, int count)
    {
        if (!Files.isRegularFile(path))
            return new byte[0];
        try (InputStream in = Files.newInputStream(path))
        {
            // readNBytes stops at the end of the file, so a short file gives fewer bytes.
            return in.readNBytes(count);
        }
        catch (IOException e)
        {
            return new byte[0];
        }
    }

    public static String headText(Path path, int count)
    {
        // ISO-8859-1 maps every byte to one char, so any bytes decode, one char each.
        return new String(head(path, count), StandardCharsets.ISO_8859_1);
    }

    /** The folder holding the named file when path is that file or a folder holding it; else null. */
    public static Path folderOf(Path path, String name)
    {
        if (Files.isDirectory(path) && Files.isRegularFile(path.resolve(name)))
            return path;
        Path file = path.getFileName();
        // A path without a file name part, such as a root, gives null; the absolute path gives a
        // bare "fid" its parent.
        return file != null && file.toString().equals(name) && Files.isRegularFile(path) ? path.toAbsolutePath().getParent() : null;
    }

    public static ByteBuffer bytes(Path path, ByteOrder order) throws IOException
    {
        return ByteBuffer.wrap(Files.readAllBytes(path)).order(order);
    }

    /**
     * Reads count numbers from offset: type 'i' int32, 's' int16, 'f' float32, 'd' float64; fewer
     * when the buffer ends first.
     */
    public static double[] numbers(ByteBuffer buffer, int offset, int count, char type)
    {
        int size = type == 'd' ? 8 : type == 's' ? 2 : 4;
        // Only whole values between offset and the limit are read; an offset past the end gives
        // none.
        count = Math.max(0, Math.min(count, (buffer.limit() - offset) / size));
        double[] values = new double[count];
        for (int i = 0; i < count; i++)
        {
            int at = offset + i * size;
            values[i] = type == 'i' ? buffer.getInt(at) : type == 's' ? buffer.getShort(at)
                    : type == 'f' ? buffer.getFloat(at) : buffer.getDouble(at);
        }
        return values;
    }

    /** Splits interleaved (re, im) values into {re, im}. */
    public static double[][] deinterleave(double[] values)
    {
        // An odd last value is dropped.
        double[][] parts = new double[2][values.length / 2];
        for (int i = 0; i < parts[0].length; i++)
        {
            parts[0][i] = values[2 * i];
            parts[1][i] = values[2 * i + 1];
        }
        return parts;
    }
}
