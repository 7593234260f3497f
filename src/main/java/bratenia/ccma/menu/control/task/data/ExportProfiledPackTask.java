/*
 * Writes the profiled compounds to a text file in the library's format. A header line naming the
 * spectrum goes first, and then the session library writes the profile's compounds. A missing or
 * empty profile cancels silently before the chooser opens. A cancelled chooser or a write error
 * also cancels, the latter after an alert.
 */
package bratenia.ccma.menu.control.task.data;

import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.FileChooser;

/**
 * Writes the profiled compounds as fitted (each cluster at its fitted shift) in the compound
 * library's own format, to a file the user chooses, so that it can be read as a library.
 */
public class ExportProfiledPackTask extends Command
{
    private final ProjectContext context;

    public ExportProfiledPackTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        IdealTransforms profile = context.getState().getTransforms();
        if (profile == null || profile.getCount() == 0)
        {
            setCancelled(true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Profiled Compounds");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Compound library files", "*.txt"));
        Path path = context.choose(chooser, true);
        if (path == null)
        {
            setCancelled(true);
            return;
        }
        // try-with-resources closes the writer whether the write succeeds or throws.
        try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8))
        {
            // The header names the source spectrum's file, or says an untitled spectrum when the
            // session has no path.
            out.write("# Profiled compounds of " + (context.getState().getPath() == null ? "an untitled spectrum"
                    : context.getState().getPath().getFileName()) + ", at their fitted shifts\n");
            // The library does the formatting; this task only decides which compounds are written,
            // namely the profile's.
            context.getState().getLibrary().write(out, profile.getCompounds());
        }
        catch (IOException e)
        {
            Alerts.show(context.getOwnerWindow(), "The compounds could not be written: " + e.getMessage(), "Export", Alerts.ERROR, true);
            setCancelled(true);
        }
    }
}
