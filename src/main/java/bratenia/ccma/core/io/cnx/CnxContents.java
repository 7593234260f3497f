package bratenia.ccma.core.io.cnx;

import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.model.transform.IdealTransforms;

/**
 * What a CNX file holds: its spectrum data and its profile.
 */
public final class CnxContents
{
    private final Experiment spectrumData;
    private final IdealTransforms profile;

    /**
     * Built in this package, by CnxReader from a single load of the file; either part may be null.
     */
    CnxContents(Experiment spectrumData, IdealTransforms profile)
    {
        this.spectrumData = spectrumData;
        this.profile = profile;
    }

    /**
     * Null when the file has no "spectrum.intensities" key.
     */
    public Experiment getSpectrumData()
    {
        return spectrumData;
    }

    /** The profile, or null when the file has none. */
    public IdealTransforms getProfile()
    {
        return profile;
    }
}
