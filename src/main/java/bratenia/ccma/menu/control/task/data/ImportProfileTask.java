package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.FileChooser;

/**
 * Replaces the session's profile (concentrations, shifts, flags) with the profile of a .cnx file
 * the user chooses; undoable.
 */
public class ImportProfileTask extends Command
{
    private final ProjectContext context;

    public ImportProfileTask(ProjectContext context)
    {
        super(false, true);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        IdealTransforms profile = readProfile(context, null, "Import Profile");
        if (profile == null)
        {
            setCancelled(true);
            return;
        }
        // The whole profile is replaced at once, on the FX thread.
        BackgroundRunner.runAndWait(() -> context.getState().setTransforms(profile));
    }

    /**
     * The profile of the .cnx file (one the user chooses when path is null), or null when none was
     * chosen or it holds none, which the user is told.
     */
    static IdealTransforms readProfile(ProjectContext context, Path path, String title)
    {
        // With no path given, the user chooses a file. Declining returns null without a message.
        if (path == null)
        {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(title);
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CNX files", "*.cnx"));
            path = context.choose(chooser, false);
            if (path == null)
                return null;
        }
        String problem;
        try
        {
            IdealTransforms profile = CnxFiles.readTransforms(path);
            // A null from the reader means the file holds no profile, and the user is told so.
            if (profile != null)
                return profile;
            problem = "it holds no profile";
        }
        catch (IOException | RuntimeException e)
        {
            Logger.log("cannot read a profile from " + path, e);
            // String.valueOf turns a missing message into the text "null" rather than failing.
            problem = String.valueOf(e.getMessage());
        }
        // Both kinds of problem lead to the same single alert.
        Alerts.show(context.getOwnerWindow(), path.getFileName() + " could not be imported: " + problem, title, Alerts.ERROR, true);
        return null;
    }
}
