package bratenia.ccma.menu.analysis;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A set of compound models, read from the library's text format (see compounds.txt). A library
 * bound to a spectrum and a profile hands out models placed on them.
 */
public class CompoundLibrary
{
    /**
     * Insertion order follows the library file, and getCompounds returns compounds in that order.
     */
    private final Map<Compound, PeakModel> models = new LinkedHashMap<>();
    private final Map<Compound, Double> molarMasses = new LinkedHashMap<>();
    private final Map<Compound, PhShift> phShifts = new LinkedHashMap<>();

    /**
     * How one cluster of a pH-sensitive compound moves with pH: between its shift in the acid and
     * in the base form about the pKa (Henderson-Hasselbalch, fast exchange).
     */
    public static final class PhShift
    {
        private final int cluster;
        private final double pKa;
        private final double acidShift;
        private final double baseShift;

        public PhShift(int cluster, double pKa, double acidShift, double baseShift)
        {
            this.cluster = cluster;
            this.pKa = pKa;
            this.acidShift = acidShift;
            this.baseShift = baseShift;
        }

        public int getCluster()
        {
            return cluster;
        }

        /** The pH at which the cluster lies at this shift (ppm), or NaN when no pH puts it there. */
        public double phAt(double shift)
        {
            // Henderson-Hasselbalch: pH = pKa + log10((shift - acid) / (base - shift)). With pKa
            // 4.0, acid 1.0 and base 2.0: shift 1.5 gives ratio 1 and pH 4.0; shift 1.9 gives
            // ratio 9 and pH about 4.95. Beyond either end shift the ratio is negative, and at the
            // acid shift it is 0; both give NaN.
            double ratio = (shift - acidShift) / (baseShift - shift);
            return ratio > 0.0 ? pKa + Math.log10(ratio) : Double.NaN;
        }
    }

    public CompoundLibrary()
    {
    }

    /** A copy of the library whose models are placed on the spectrum under the transforms. */
    public CompoundLibrary(CompoundLibrary library, Spectrum spectrum, IdealTransforms transforms)
    {
        // Every model is placed through a new PeakModel, not the source library's own object.
        library.models.forEach((compound, model) -> {
            PeakModel placed = new PeakModel(model);
            placed.setSpectrum(spectrum);
            placed.setTransforms(transforms);
            models.put(compound, placed);
        });
        // PhShift has only final fields, so sharing the objects lets neither library change the
        // other's.
        molarMasses.putAll(library.molarMasses);
        phShifts.putAll(library.phShifts);
    }

    public static CompoundLibrary read(Reader in) throws IOException
    {
        CompoundLibrary library = new CompoundLibrary();
        BufferedReader lines = new BufferedReader(in);
        Compound compound = null;
        List<PeakModel.Cluster> clusters = new ArrayList<>();
        for (String line = lines.readLine(); line != null; line = lines.readLine())
        {
            // Fields are split on "|" after trimming. A blank line or an unknown tag matches no
            // branch and is skipped.
            String[] f = line.trim().split("\\|");
            if (f[0].equals("compound"))
            {
                // The previous compound is stored when the next one starts; the first call has a
                // null compound and stores nothing.
                library.add(compound, clusters);
                // Layout: compound|uuid|version|name|molar mass.
                compound = new Compound(UUID.fromString(f[1]), Long.parseLong(f[2]), f[3]);
                library.molarMasses.put(compound, Double.parseDouble(f[4]));
                clusters = new ArrayList<>();
            }
            else if (f[0].equals("cluster"))
            {
                // Layout, as write makes it:
                // cluster|centre|protons|offset:intensity;offset:intensity...
                String[] lineTexts = f[3].split(";");
                double[] offsets = new double[lineTexts.length];
                double[] intensities = new double[lineTexts.length];
                for (int i = 0; i < lineTexts.length; i++)
                {
                    String[] pair = lineTexts[i].split(":");
                    offsets[i] = Double.parseDouble(pair[0]);
                    intensities[i] = Double.parseDouble(pair[1]);
                }
                // A cluster line before any compound line is dropped, because add ignores a null
                // compound.
                clusters.add(new PeakModel.Cluster(Double.parseDouble(f[1]), Double.parseDouble(f[2]), offsets, intensities));
            }
            else if (f[0].equals("ph"))
                library.phShifts.put(compound, new PhShift(Integer.parseInt(f[1]), Double.parseDouble(f[2]),
                        Double.parseDouble(f[3]), Double.parseDouble(f[4])));
        }
        // Stores the last compound, which no following compound line flushes.
        library.add(compound, clusters);
        return library;
    }

    /**
     * Writes these compounds of the library in its own format, each cluster at its position under
     * the profile the library is placed on; compounds the library lacks are left out.
     */
    public void write(Writer out, Collection<Compound> compounds) throws IOException
    {
        for (Compound c : compounds)
        {
            PeakModel model = models.get(c);
            if (model == null)
                continue;
            // Locale.ROOT keeps dots in numbers, so read can parse them again.
            out.write(String.format(Locale.ROOT, "compound|%s|%d|%s|%s%n", c.getUuid(), c.getVersion(), c.getName(), molarMasses.get(c)));
            for (int k = 0; k < model.getPeakCount(); k++)
            {
                PeakModel.Cluster cluster = model.getClusters().get(k);
                StringBuilder lines = new StringBuilder();
                for (int i = 0; i < cluster.getOffsets().length; i++)
                    lines.append(i == 0 ? "" : ";").append(cluster.getOffsets()[i]).append(':').append(cluster.getIntensities()[i]);
                // The centre is written under the transforms the library is placed on, rounded to
                // 5 decimals. Read back, it becomes the cluster's library centre.
                out.write(String.format(Locale.ROOT, "cluster|%.5f|%s|%s%n", model.getCentre(k, true), cluster.getProtons(), lines));
            }
            PhShift ph = phShifts.get(c);
            if (ph != null)
                out.write(String.format(Locale.ROOT, "ph|%d|%s|%s|%s%n", ph.cluster, ph.pKa, ph.acidShift, ph.baseShift));
        }
    }

    private void add(Compound compound, List<PeakModel.Cluster> clusters)
    {
        if (compound != null)
            models.put(compound, new PeakModel(compound, clusters));
    }

    public boolean isEmpty()
    {
        return models.isEmpty();
    }

    /** The compound's model, or null when the compound is not in the library. */
    public PeakModel getModel(Compound compound)
    {
        return models.get(compound);
    }

    public Compound[] getCompounds()
    {
        return models.keySet().toArray(new Compound[0]);
    }

    public Map<Compound, Double> getMolarMasses()
    {
        // A read-only view of the library's own map.
        return Collections.unmodifiableMap(molarMasses);
    }

    /** The compound's pH dependence, or null when the library has none for it. */
    public PhShift getPhShift(Compound compound)
    {
        return phShifts.get(compound);
    }
}
