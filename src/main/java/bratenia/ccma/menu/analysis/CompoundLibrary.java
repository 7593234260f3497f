package bratenia.ccma.menu.analysis;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A set of compound models, read from the library's text format (see compounds.txt). A library
 * bound to a spectrum and a profile hands out models placed on them.
 */
public class CompoundLibrary
{
    private final Map<Compound, PeakModel> models = new LinkedHashMap<>();
    private final Map<Compound, Double> molarMasses = new LinkedHashMap<>();

    public CompoundLibrary()
    {
    }

    /** A copy of the library whose models are placed on the spectrum under the transforms. */
    public CompoundLibrary(CompoundLibrary library, Spectrum spectrum, IdealTransforms transforms)
    {
        library.models.forEach((compound, model) -> {
            PeakModel placed = new PeakModel(model);
            placed.setSpectrum(spectrum);
            placed.setTransforms(transforms);
            models.put(compound, placed);
        });
        molarMasses.putAll(library.molarMasses);
    }

    public static CompoundLibrary read(Reader in) throws IOException
    {
        CompoundLibrary library = new CompoundLibrary();
        BufferedReader lines = new BufferedReader(in);
        Compound compound = null;
        List<PeakModel.Cluster> clusters = new ArrayList<>();
        for (String line = lines.readLine(); line != null; line = lines.readLine())
        {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("compound"))
            {
                library.add(compound, clusters);
                compound = new Compound(UUID.fromString(f[1]), Long.parseLong(f[2]), f[3]);
                library.molarMasses.put(compound, Double.parseDouble(f[4]));
                clusters = new ArrayList<>();
            }
            else if (f[0].equals("cluster"))
            {
                String[] lineTexts = f[3].split(";");
                double[] offsets = new double[lineTexts.length];
                double[] intensities = new double[lineTexts.length];
                for (int i = 0; i < lineTexts.length; i++)
                {
                    String[] pair = lineTexts[i].split(":");
                    offsets[i] = Double.parseDouble(pair[0]);
                    intensities[i] = Double.parseDouble(pair[1]);
                }
                clusters.add(new PeakModel.Cluster(Double.parseDouble(f[1]), Double.parseDouble(f[2]), offsets, intensities));
            }
        }
        library.add(compound, clusters);
        return library;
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
        return Collections.unmodifiableMap(molarMasses);
    }
}
