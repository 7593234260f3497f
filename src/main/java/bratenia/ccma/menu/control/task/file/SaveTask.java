/*
 * Saves the session's spectrum and profile to a .cnx file, for the Save commands and through the
 * static save that CloseSpectrumTask calls before closing. save asks for a file only on Save As or
 * when the session has none, writes through CnxFiles, then records the path and clears the dirty
 * flag on the background runner. A failed write is logged and alerted, and leaves the path and the
 * dirty flag untouched.
 */
package bratenia.ccma.menu.control.task.file;

import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.io.IOException;
import java.nio.file.Path;

import javafx.stage.FileChooser;

/**
 * Writes the spectrum with its profile to its .cnx file (Save As, or a spectrum with no file yet,
 * asks for one) and clears the dirty flag.
 */
public class SaveTask extends Command
{
    private final ProjectContext context;
    private final boolean saveAs;

    public SaveTask(ProjectContext context, boolean saveAs)
    {
        super(false, false);
        this.context = context;
        this.saveAs = saveAs;
    }

    @Override
    public void run()
    {
        super.run();
        // False covers both a dismissed chooser and a failed write; either marks the command
        // cancelled.
        if (!save(context, saveAs))
            setCancelled(true);
    }

    /** Saves; returns false when no file was chosen or writing failed. */
    static boolean save(ProjectContext context, boolean saveAs)
    {
        SessionState state = context.getState();
        Path path = state.getPath();
        if (saveAs || path == null)
        {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Save Spectrum");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CNX files", "*.cnx"));
            path = context.choose(chooser, true);
            if (path == null)
                return false;
            // Adds the extension when it is missing, e.g. "run1" becomes "run1.cnx" in the same
            // folder.
            if (!path.getFileName().toString().endsWith(".cnx"))
                path = path.resolveSibling(path.getFileName() + ".cnx");
        }
        try
        {
            CnxFiles.write(path, state.getSpectrum(), state.getTransforms());
        }
        catch (IOException e)
        {
            Logger.log("cannot write " + path, e);
            Alerts.show(context.getOwnerWindow(), "The file could not be written: " + e.getMessage(), "Save", Alerts.ERROR, true);
            return false;
        }
        // Copied into a final local so the lambda can capture it.
        Path saved = path;
        BackgroundRunner.runAndWait(() -> {
            // Both setters fire a DIRTY change, so listeners see the new path and the cleared
            // flag.
            state.setPath(saved);
            state.setDirty(false);
        });
        return true;
    }
}
