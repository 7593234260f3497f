package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Reference;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.CompoundStatus;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.units.Concentration;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

/**
 * The CNX file: a spectrum with its profile, as a java.util.Properties text file. The spectrum
 * keys start with "spectrum.", the profile holds one group of keys per compound,
 * "profile.N.…".
 */
public final class CnxFiles
{
    private static final String META = "spectrum.meta.";

    private CnxFiles()
    {
    }

    public static void write(Path path, Spectrum spectrum, IdealTransforms transforms) throws IOException
    {
        Properties p = new Properties();
        p.setProperty("spectrum.intensities", join(spectrum.getIntensities()));
        p.setProperty("spectrum.start", Double.toString(spectrum.getStartPpm()));
        p.setProperty("spectrum.end", Double.toString(spectrum.getEndPpm()));
        p.setProperty("spectrum.frequency", Double.toString(spectrum.getFrequency()));
        p.setProperty("spectrum.scale", Double.toString(spectrum.getScaleFactor()));
        p.setProperty("spectrum.linewidth", Double.toString(spectrum.getLineWidth()));
        p.setProperty("spectrum.reference.position", Double.toString(spectrum.getReference().getPosition()));
        p.setProperty("spectrum.reference.amount", Double.toString(spectrum.getReference().getAmount()));
        spectrum.toExperiment().getMetadata().forEach((key, value) -> p.setProperty(META + key, value));
        if (transforms != null)
        {
            p.setProperty("profile.count", Integer.toString(transforms.getCount()));
            int i = 0;
            for (Compound c : transforms.getCompounds())
            {
                String k = "profile." + i++ + ".";
                CompoundStatus status = transforms.getStatus(c);
                p.setProperty(k + "uuid", c.getUuid().toString());
                p.setProperty(k + "version", Long.toString(c.getVersion()));
                p.setProperty(k + "name", c.getName());
                p.setProperty(k + "concentration", Double.toString(transforms.getConcentration(c).getValue()));
                p.setProperty(k + "fitted", Boolean.toString(transforms.getConcentration(c).isFitted()));
                p.setProperty(k + "assigned", Boolean.toString(transforms.isAssigned(c)));
                p.setProperty(k + "shifts", join(transforms.getShifts(c)));
                p.setProperty(k + "starred", Boolean.toString(status.isStarred()));
                p.setProperty(k + "pinned", Boolean.toString(status.isPinned()));
                p.setProperty(k + "marked", Boolean.toString(transforms.isMarked(c)));
                if (status.hasCustomColor())
                    p.setProperty(k + "color", status.getCustomColor().getColor().toString());
            }
        }
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
        {
            p.store(out, "CNX spectrum and profile");
        }
    }

    static Properties load(Path path) throws IOException
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(path, StandardCharsets.UTF_8))
        {
            p.load(in);
        }
        return p;
    }

    /** The file's spectrum data, or null when it holds no spectrum. */
    public static Experiment readExperiment(Path path) throws IOException
    {
        return experiment(load(path));
    }

    /** The file's profile, or null when it holds none. */
    public static IdealTransforms readTransforms(Path path) throws IOException
    {
        return transforms(load(path));
    }

    static Experiment experiment(Properties p)
    {
        if (p.getProperty("spectrum.intensities") == null)
            return null;
        Map<String, String> metadata = new TreeMap<>();
        p.stringPropertyNames().stream().filter(k -> k.startsWith(META))
                .forEach(k -> metadata.put(k.substring(META.length()), p.getProperty(k)));
        return new Experiment(split(p.getProperty("spectrum.intensities")), number(p, "spectrum.start"),
                number(p, "spectrum.end"), number(p, "spectrum.frequency"), number(p, "spectrum.scale"),
                number(p, "spectrum.linewidth"),
                new Reference(number(p, "spectrum.reference.position"), number(p, "spectrum.reference.amount")), metadata);
    }

    static IdealTransforms transforms(Properties p)
    {
        if (p.getProperty("profile.count") == null)
            return null;
        IdealTransforms transforms = new IdealTransforms();
        int count = Integer.parseInt(p.getProperty("profile.count"));
        for (int i = 0; i < count; i++)
        {
            String k = "profile." + i + ".";
            Compound c = new Compound(UUID.fromString(p.getProperty(k + "uuid")),
                    Long.parseLong(p.getProperty(k + "version")), p.getProperty(k + "name"));
            transforms.add(c);
            if (Boolean.parseBoolean(p.getProperty(k + "assigned")))
                transforms.setConcentration(c, Concentration.of(number(p, k + "concentration"),
                        Boolean.parseBoolean(p.getProperty(k + "fitted"))));
            transforms.setShifts(c, split(p.getProperty(k + "shifts")));
            transforms.getStatus(c).setStarred(Boolean.parseBoolean(p.getProperty(k + "starred")));
            transforms.getStatus(c).setPinned(Boolean.parseBoolean(p.getProperty(k + "pinned")));
            transforms.setMarked(c, Boolean.parseBoolean(p.getProperty(k + "marked")));
            if (p.getProperty(k + "color") != null)
                transforms.getStatus(c).setCustomColor(CompoundColor.of(Color.web(p.getProperty(k + "color"))));
        }
        return transforms;
    }

    private static double number(Properties p, String key)
    {
        return Double.parseDouble(p.getProperty(key));
    }

    private static String join(double[] values)
    {
        return Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(","));
    }

    private static double[] split(String text)
    {
        return text.isEmpty() ? new double[0] : Arrays.stream(text.split(",")).mapToDouble(Double::parseDouble).toArray();
    }
}
