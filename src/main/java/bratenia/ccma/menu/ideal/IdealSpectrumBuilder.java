package bratenia.ccma.menu.ideal;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.analysis.Profile;

import java.util.HashSet;
import java.util.Set;

/**
 * The ideal spectrum of a profile: the sum of the library models of its compounds, placed on the
 * spectrum under the profile, as the session's sum line is made.
 */
public class IdealSpectrumBuilder
{
    private final Spectrum spectrum;
    private final IdealTransforms transforms;
    private final boolean shifted;

    /**
     * @param transforms the profile; null is an empty one
     * @param shifted whether the profile's cluster shifts apply
     */
    public IdealSpectrumBuilder(Spectrum spectrum, IdealTransforms transforms, boolean shifted)
    {
        this.spectrum = spectrum;
        // A null profile is replaced by an empty one, so build never meets null transforms.
        this.transforms = transforms != null ? transforms : new IdealTransforms();
        this.shifted = shifted;
    }

    /** One value per spectrum point. */
    public double[] build()
    {
        // A fresh library is placed under these transforms, so the session's library and sum line
        // stay as they are.
        CompoundLibrary library = new CompoundLibrary(LibraryDatabase.getLibrary(), spectrum, transforms);
        Set<PeakModel> models = new HashSet<>();
        for (Compound c : transforms.getCompounds())
            if (library.getModel(c) != null)
                models.add(library.getModel(c));
        // With shifted false, the ideal spectrum ignores the profile's cluster shifts.
        Profile profile = new Profile(spectrum, shifted);
        profile.add(models);
        return profile.getValues();
    }
}
