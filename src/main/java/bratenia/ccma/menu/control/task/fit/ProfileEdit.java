package bratenia.ccma.menu.control.task.fit;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.analysis.Profile;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The result of a fit job: puts the profile the job made in place of the session's, as one
 * undoable step. Also places the library's models for the jobs.
 */
final class ProfileEdit extends Command
{
    private final SessionState state;
    private final IdealTransforms transforms;

    ProfileEdit(SessionState state, IdealTransforms transforms)
    {
        super(true, true);
        this.state = state;
        this.transforms = transforms;
    }

    @Override
    public void run()
    {
        super.run();
        // An unchanged profile cancels the command, so nothing is recorded and the session is not
        // marked dirty.
        if (transforms.equals(state.getTransforms()))
            setCancelled(true);
        else
            state.setTransforms(new IdealTransforms(transforms));
    }

    /** The compound's model on the spectrum under the transforms, or null when the library has none. */
    static PeakModel place(CompoundLibrary library, Compound compound, Spectrum spectrum, IdealTransforms transforms)
    {
        PeakModel model = library.getModel(compound);
        if (model == null)
            return null;
        // A new PeakModel made from the library's model is placed, not the library's model itself.
        model = new PeakModel(model);
        model.setSpectrum(spectrum);
        model.setTransforms(transforms);
        return model;
    }

    /** The sum of the compounds' models under the transforms, one value per spectrum point. */
    static double[] sumOf(Collection<Compound> compounds, Spectrum spectrum, IdealTransforms transforms, CompoundLibrary library)
    {
        Set<PeakModel> models = new HashSet<>();
        // Compounds the library has no model for add nothing to the sum.
        for (Compound compound : compounds)
        {
            PeakModel model = place(library, compound, spectrum, transforms);
            if (model != null)
                models.add(model);
        }
        // The true argument makes the profile's cluster shifts apply, as on the session's sum
        // line.
        Profile profile = new Profile(spectrum, true);
        profile.add(models);
        return profile.getValues();
    }
}
