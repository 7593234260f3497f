package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.util.List;

/**
 * An undoable edit of the session's profile, applied to each selected compound (or to every
 * profiled compound) on the FX thread; the session then regenerates its sum line and tells its
 * listeners. Subclasses may first ask the user what the edit needs.
 */
public abstract class ProfileEdit extends Command
{
    protected final ProjectContext context;
    private final boolean allCompounds;

    /**
     * @param allCompounds whether the edit applies to every profiled compound rather than the selected ones
     */
    protected ProfileEdit(ProjectContext context, boolean allCompounds)
    {
        super(false, true);
        this.context = context;
        this.allCompounds = allCompounds;
    }

    /** Runs on the command thread before the edit; false cancels it. */
    protected boolean prepare()
    {
        return true;
    }

    /** Edits one compound of the profile. */
    protected abstract void edit(IdealTransforms transforms, Compound compound);

    @Override
    public void run()
    {
        super.run();
        SessionState state = context.getState();
        // With no profile, or when prepare declines, the command is marked cancelled and no
        // compound is touched.
        if (state.getTransforms() == null || !prepare())
        {
            setCancelled(true);
            return;
        }
        // prepare has already run on the command thread, where it may show a dialog; the edits run
        // on the FX thread, and this call waits for them.
        BackgroundRunner.runAndWait(() -> {
            // The profile is read again here, on the FX thread, after prepare.
            IdealTransforms transforms = state.getTransforms();
            // A copy is taken because an edit may add compounds to the profile or remove them from
            // it while the loop runs.
            for (Compound c : List.copyOf(allCompounds ? transforms.getCompounds() : state.getSelection()))
                edit(transforms, c);
            // One change notification for the whole batch, not one per compound.
            state.profileChanged(true);
        });
    }

    /** Drops the compound's fit: concentration, cluster shifts and mark. */
    protected static void clearFit(IdealTransforms transforms, Compound compound)
    {
        // Compounds outside the profile are left alone, so clearing a fit never adds one.
        if (transforms.contains(compound))
        {
            transforms.clear(compound);
            // An empty array stands for no cluster shifts.
            transforms.setShifts(compound, new double[0]);
            transforms.setMarked(compound, false);
        }
    }
}
