/*
 * Merges another .cnx profile into the session's profile. readProfile from ImportProfileTask opens
 * or asks for the file and reports any problem. Then, on the FX thread, each imported compound not
 * already in the session's profile is added with its concentration (when assigned), shifts, star,
 * pin, custom colour and mark. The session is notified once, at the end.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;

/**
 * Adds the compounds of another profile (a .cnx file; the user chooses one when none is given)
 * to the session's profile with their concentrations, shifts and flags; compounds already
 * profiled are kept as they are. Undoable.
 */
public final class ImportMetaProfileTask extends Command
{
    private final ProjectContext context;
    /**
     * When null, the user is asked for the file; create passes it on unchanged.
     */
    private final Path path;

    private ImportMetaProfileTask(ProjectContext context, Path path)
    {
        super(false, true);
        this.context = context;
        this.path = path;
    }

    public static Command create(ProjectContext context, Path path)
    {
        return new ImportMetaProfileTask(context, path);
    }

    @Override
    public void run()
    {
        super.run();
        IdealTransforms imported = ImportProfileTask.readProfile(context, path, "Import Meta Profile");
        // Null covers both a cancelled chooser and an unreadable file; readProfile has already
        // told the user about the latter.
        if (imported == null)
        {
            setCancelled(true);
            return;
        }
        BackgroundRunner.runAndWait(() -> {
            IdealTransforms profile = context.getState().getTransforms();
            for (Compound c : imported.getCompounds())
            {
                // Compounds already in the profile are left untouched, so importing the same file
                // twice adds nothing the second time.
                if (profile.contains(c))
                    continue;
                profile.add(c);
                // An unassigned imported compound is added without any concentration being set.
                if (imported.isAssigned(c))
                    profile.setConcentration(c, imported.getConcentration(c));
                profile.setShifts(c, imported.getShifts(c));
                profile.getStatus(c).setStarred(imported.getStatus(c).isStarred());
                profile.getStatus(c).setPinned(imported.getStatus(c).isPinned());
                profile.getStatus(c).setCustomColor(imported.getStatus(c).getCustomColor());
                profile.setMarked(c, imported.isMarked(c));
            }
            // One notification after the whole merge rather than one per compound.
            context.getState().profileChanged(true);
        });
    }
}
