/*
 * Turns a JCAMP-DX text into one spectrum or FID for ReaderBase. canRead and detectType look only
 * at the labels in the file's head, while read decodes the whole file in the constructor. The
 * constructor walks the ##LABEL= lines, decodes each XYDATA or DATA TABLE block into a table
 * through decode and decodeAsdf, keeps the first PEAK TABLE, and scales the tables by their
 * factors. A FID takes its first two tables as real and imaginary parts for setFid; anything else
 * uses the first table as a spectrum with ppm ends for setSpectrum.
 */
package bratenia.ccma.app.fileio.convert.reader.jcamp;

import bratenia.ccma.app.fileio.convert.reader.ReaderBase;
import bratenia.ccma.fileio.reader.FileType;
import bratenia.ccma.fileio.reader.SpectrumReader;
import bratenia.utils.math.Point;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JCAMP-DX NMR files (JCAMP-DX 4.24 and the NMR 5.01 standard): a spectrum as XYDATA
 * (X++(Y..Y)) between FIRSTX and LASTX in HZ or PPM scaled by YFACTOR, or NTUPLES pages of
 * real and imaginary points (an NMR FID over time in seconds, or an NMR SPECTRUM), their values
 * in AFFN or ASDF (SQZ, DIF, DUP) form; a PEAK TABLE (XY..XY) gives the peaks. The observe
 * frequency and nucleus come from .OBSERVE FREQUENCY and .OBSERVE NUCLEUS; a FID's carrier from
 * Bruker's $O1 / $BF1 where given, else 0 ppm.
 */
public final class JcampReader extends ReaderBase
{
    /**
     * One AFFN number: an optional sign, digits with an optional point or a leading point, and an
     * optional exponent, e.g. "-1.5E3" or ".25".
     */
    private static final Pattern AFFN = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([Ee][+-]?\\d+)?");
    /**
     * A line made only of these characters is read as plain AFFN; any other letter sends the line
     * to decodeAsdf.
     */
    private static final Pattern AFFN_LINE = Pattern.compile("[\\s\\d.,;+Ee-]*");
    /**
     * Captures the first Y symbol of a table form, e.g. "R" from "(X++(R..R))".
     */
    private static final Pattern SYMBOL = Pattern.compile("\\(\\s*\\w+\\s*\\+\\+\\s*\\(\\s*(\\w+)");
    /**
     * In these ASDF tables a character's index is its leading digit, so 'C' starts 3; the negative
     * sets count from 1, so 'c' starts -3; DUP counts start at 1 with 'S'.
     */
    private static final String SQZ = "@ABCDEFGHI";
    private static final String SQZ_NEG = "abcdefghi";
    private static final String DIF = "%JKLMNOPQR";
    private static final String DIF_NEG = "jklmnopqr";
    private static final String DUP = "STUVWXYZs";

    public static boolean canRead(Path path)
    {
        // Both labels must appear within what headText(path, 4096) returns, so labels that come
        // later in the file are not seen.
        Map<String, String> head = labels(headText(path, 4096));
        return head.containsKey("TITLE") && head.containsKey("JCAMPDX");
    }

    /** JCAMP_FID or JCAMP by the file's data type; null when it holds neither (e.g. parameters). */
    public static FileType detectType(Path path)
    {
        Map<String, String> head = labels(headText(path, 16384));
        // The DATATYPE and NTUPLES values are joined, so "NMR FID" in either gives JCAMP_FID; FID
        // is tested before SPECTRUM, so a text containing both counts as a FID.
        String type = (head.getOrDefault("DATATYPE", "") + " " + head.getOrDefault("NTUPLES", "")).toUpperCase();
        return type.contains("FID") ? FileType.JCAMP_FID : type.contains("SPECTRUM") ? FileType.JCAMP : null;
    }

    public static SpectrumReader read(Path path)
    {
        // ISO-8859-1 maps every byte to one char, so no byte sequence makes the decoding fail.
        return attempt(path, () -> new JcampReader(Files.readString(path, StandardCharsets.ISO_8859_1)));
    }

    private JcampReader(String text) throws IOException
    {
        Map<String, String> ldr = labels(text);
        frequency = number(ldr, "OBSERVEFREQUENCY", Double.NaN);
        // TE is used as it stands; TEMPERATURE is taken as Celsius and shifted to kelvin, so 25
        // gives 298.15, and a missing value stays NaN.
        describe(ldr.getOrDefault("OBSERVENUCLEUS", "").replace("^", ""), ldr.getOrDefault("SOLVENTNAME", ldr.get("SOLVENT")),
                ldr.containsKey("TE") ? number(ldr, "TE", Double.NaN) : number(ldr, "TEMPERATURE", Double.NaN) + 273.15);
        List<double[]> tables = new ArrayList<>();
        List<String> forms = new ArrayList<>();
        List<String> peakLines = null;
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            int eq = lines[i].indexOf('=');
            if (!lines[i].startsWith("##") || eq < 0)
                continue;
            String key = label(lines[i].substring(2, eq));
            List<String> block = new ArrayList<>();
            // A label's block is every following line up to the next ## line, with $$ comments cut
            // off; the outer loop passes over these lines because they lack a leading ##.
            for (int j = i + 1; j < lines.length && !lines[j].startsWith("##"); j++)
                block.add(lines[j].replaceAll("\\$\\$.*", ""));
            if (key.equals("XYDATA") || key.equals("DATATABLE"))
            {
                tables.add(decode(block));
                // The text after '=' is the table's form, e.g. "(X++(R..R)), XYDATA", from which
                // factor reads the variable symbol.
                forms.add(lines[i].substring(eq + 1));
            }
            else if (key.equals("PEAKTABLE") && peakLines == null)
                peakLines = block;
        }
        if (tables.isEmpty())
            throw new IOException("no XYDATA or DATA TABLE");
        boolean ntuples = ldr.containsKey("NTUPLES");
        // An NTUPLES file lists one unit per variable, the first being X; a simple spectrum names
        // its X unit in XUNITS.
        String[] units = (ntuples ? ldr.getOrDefault("UNITS", "") : ldr.getOrDefault("XUNITS", "")).split(",");
        boolean hz = units[0].trim().equalsIgnoreCase("HZ");
        // Hz values are divided by the observe frequency in MHz to give ppm, so a missing
        // frequency makes every ppm value NaN.
        double xScale = hz ? 1.0 / frequency : 1.0;
        // list throws when FIRST or LAST is absent, while a missing FIRSTX or LASTX falls back to
        // NaN.
        double first = ntuples ? list(ldr, "FIRST", 0) : number(ldr, "FIRSTX", Double.NaN);
        double last = ntuples ? list(ldr, "LAST", 0) : number(ldr, "LASTX", Double.NaN);
        // Tables are scaled in place: an NTUPLES page by the FACTOR of its own symbol, an XYDATA
        // table by YFACTOR, which defaults to 1.
        double[] real = scale(tables.get(0), ntuples ? factor(ldr, forms.get(0)) : number(ldr, "YFACTOR", 1));
        dataSize = tables.stream().mapToInt(t -> t.length).sum();
        // DATATYPE decides; the NTUPLES value is consulted only when DATATYPE is absent.
        if (ldr.getOrDefault("DATATYPE", ldr.getOrDefault("NTUPLES", "")).toUpperCase().contains("FID"))
        {
            if (tables.size() < 2)
                throw new IOException("a FID without imaginary points");
            double[] imag = scale(tables.get(1), factor(ldr, forms.get(1)));
            // first and last are times in seconds, and n points span n - 1 intervals, so 8192
            // points from 0 to 0.8191 s give 10000 Hz.
            sweepWidth = (real.length - 1) / (last - first);
            // The carrier is O1 / BF1 ppm, with BF1 defaulting to the observe frequency; without
            // O1 it is 0 ppm.
            setFid(real, imag, number(ldr, "O1", 0) / number(ldr, "BF1", frequency), 0, 0, 0, null);
        }
        else
        {
            // first to last spans n - 1 point spacings, so the span in Hz is widened by n / (n -
            // 1): 10 ppm at 400 MHz over 1001 points gives 4004 Hz.
            sweepWidth = Math.abs(last - first) * (hz ? 1.0 : frequency) * real.length / (real.length - 1);
            setSpectrum(real, first * xScale, last * xScale);
        }
        // The peak table is read as X,Y pairs; X gets the axis's ppm scaling, and an unpaired
        // trailing number is dropped.
        double[] pairs = peakLines == null ? new double[0] : numbers(peakLines);
        for (int i = 0; i + 1 < pairs.length; i += 2)
            peaks.add(new Point(pairs[i] * xScale, pairs[i + 1]));
    }

    /** The index-th number of a comma-separated LDR value. */
    private static double list(Map<String, String> ldr, String key, int index)
    {
        // Throws NumberFormatException when the key is absent or the entry is blank, and
        // ArrayIndexOutOfBoundsException when there are fewer than index + 1 entries.
        return Double.parseDouble(ldr.getOrDefault(key, "").split(",")[index].trim());
    }

    /** The FACTOR of the variable a data table "(X++(R..R))" lists. */
    private static double factor(Map<String, String> ldr, String form)
    {
        Matcher m = SYMBOL.matcher(form);
        String[] symbols = ldr.getOrDefault("SYMBOL", "").split(",");
        // find(0) restarts at the start of the form, so each pass compares the same captured
        // symbol with the next SYMBOL entry; if nothing is captured the loop ends at once.
        for (int i = 0; i < symbols.length && m.find(0); i++)
        {
            if (symbols[i].trim().equalsIgnoreCase(m.group(1)))
                return list(ldr, "FACTOR", i);
        }
        return 1.0;
    }

    /**
     * Multiplies in place and returns the same array.
     */
    private static double[] scale(double[] values, double factor)
    {
        for (int i = 0; i < values.length; i++)
            values[i] *= factor;
        return values;
    }

    /**
     * Collects every AFFN number in the lines, in order and without any X/Y structure; it is used
     * for the peak table.
     */
    private static double[] numbers(List<String> lines)
    {
        List<Double> values = new ArrayList<>();
        for (String line : lines)
            for (Matcher m = AFFN.matcher(line); m.find();)
                values.add(Double.parseDouble(m.group()));
        return values.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * The Y values of (X++(Y..Y)) lines, each starting with its X value; after a line ending in
     * DIF form the next line's first Y repeats the last one (the Y check) and is dropped.
     */
    static double[] decode(List<String> lines)
    {
        List<Double> ys = new ArrayList<>();
        boolean difEnd = false;
        for (String line : lines)
        {
            if (line.isBlank())
                continue;
            List<Double> values = new ArrayList<>();
            boolean dif = false;
            // Pure AFFN lines are split into numbers, so "1 10 12 14" yields X 1 and the Ys 10, 12
            // and 14.
            if (AFFN_LINE.matcher(line).matches())
                for (Matcher m = AFFN.matcher(line); m.find();)
                    values.add(Double.parseDouble(m.group()));
            else
                dif = decodeAsdf(line, values);
            if (values.isEmpty())
                continue;
            values.remove(0);
            // The Y check: "100A0JJ" gives 10, 11, 12 and ends in DIF form, so the next line's
            // first Y, which repeats 12, is dropped.
            if (difEnd && !values.isEmpty() && !ys.isEmpty())
                values.remove(0);
            ys.addAll(values);
            difEnd = dif;
        }
        return ys.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** Decodes one ASDF line into values; true when it ends in DIF form. */
    private static boolean decodeAsdf(String line, List<Double> values)
    {
        boolean dif = false;
        double delta = 0;
        // Characters outside the number and ASDF sets, such as spaces or commas, are skipped.
        for (int i = 0; i < line.length();)
        {
            char c = line.charAt(i);
            boolean number = Character.isDigit(c) || c == '.' || c == '+' || c == '-';
            if (!number && (SQZ + SQZ_NEG + DIF + DIF_NEG + DUP).indexOf(c) < 0)
            {
                i++;
                continue;
            }
            int j = i + 1;
            while (j < line.length() && (Character.isDigit(line.charAt(j)) || line.charAt(j) == '.'))
                j++;
            String digits = line.substring(i + 1, j);
            // last is the value written before this token, or 0 at the start of a line, so a DIF
            // token there counts up from 0.
            double last = values.isEmpty() ? 0 : values.get(values.size() - 1);
            if (number)
            {
                values.add(Double.parseDouble(line.substring(i, j)));
                dif = false;
            }
            else if (SQZ.indexOf(c) >= 0 || SQZ_NEG.indexOf(c) >= 0)
            {
                values.add(asdf(c, digits, SQZ, SQZ_NEG));
                dif = false;
            }
            else if (DIF.indexOf(c) >= 0 || DIF_NEG.indexOf(c) >= 0)
            {
                // delta is kept so that a DUP after a DIF repeats the step: "A0JT" gives 10, 11,
                // 12.
                delta = asdf(c, digits, DIF, DIF_NEG);
                values.add(last + delta);
                dif = true;
            }
            else if (DUP.indexOf(c) >= 0)
            {
                // The DUP letter's index + 1 is the count's leading digit, so "T" is 2 and "S5" is
                // 15; the count includes the value already written, so count - 1 copies are added.
                int count = Integer.parseInt((DUP.indexOf(c) + 1) + digits);
                for (int k = 1; k < count; k++)
                    values.add(values.get(values.size() - 1) + (dif ? delta : 0));
            }
            i = j;
        }
        // A trailing DUP leaves the flag as the repeated token set it, so "JT" still ends in DIF
        // form.
        return dif;
    }

    private static double asdf(char c, String digits, String positive, String negative)
    {
        int p = positive.indexOf(c);
        // The digit and the following digits are joined as text, so 'C' with "45" is 345 and 'c'
        // with "45" is -345.
        return p >= 0 ? Double.parseDouble(p + digits) : -Double.parseDouble((negative.indexOf(c) + 1) + digits);
    }
}
