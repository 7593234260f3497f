/*
 * Runs the Open command in order: confirmClose from CloseSpectrumTask may save or keep the current
 * spectrum, then the path comes from the options or a file chooser, and the file name picks the
 * reader. A .cnx file is read by CnxReader, and its spectrum, profile and path go into the
 * session. Any other file goes through VendorFiles with no profile and no path, so a later save
 * asks for a file. Session changes run through BackgroundRunner.runAndWait before the undo history
 * is cleared, and a failure is logged, shown in an error alert and marks the command cancelled.
 */
package bratenia.ccma.menu.control.task.file;

import bratenia.ccma.application.registry.open.OpenOptions;
import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.fileio.reader.VendorFiles;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javafx.stage.FileChooser;

/**
 * Opens a .cnx file (the one the options name, else one the user chooses) with its profile into
 * the session, after asking about unsaved changes of the open one. A file from an instrument opens
 * through the converter dialog as a new spectrum without a profile.
 */
public class OpenSpectrumTask extends Command
{
    private final ProjectContext context;
    private final OpenOptions options;

    public OpenSpectrumTask(ProjectContext context, OpenOptions options)
    {
        super(false, false);
        this.context = context;
        this.options = options;
    }

    @Override
    public void run()
    {
        super.run();
        // Declining, or a save that did not happen, stops here before any chooser opens, so the
        // open spectrum is left as it was.
        if (!CloseSpectrumTask.confirmClose(context))
        {
            setCancelled(true);
            return;
        }
        Path path = options.getPath();
        if (path == null)
        {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Open Spectrum");
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("CNX files", "*.cnx"), VendorFiles.FILTER);
            path = context.choose(chooser, false);
        }
        // Null here means the options named no file and the chooser was dismissed.
        if (path == null)
        {
            setCancelled(true);
            return;
        }
        try
        {
            // Locale.ROOT keeps the test independent of the default locale, so "a.cnx" and "A.CNX"
            // both take the CNX branch.
            if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".cnx"))
            {
                Experiment data = VendorFiles.open(path, context.getOwnerWindow());
                if (data == null)
                    setCancelled(true);
                else
                    BackgroundRunner.runAndWait(() -> context.getState().open(new Spectrum(data), null, null));
                context.clearHistory();
                return;
            }
            CnxContents contents = CnxReader.read(path);
            // A file without spectrum data becomes an IOException so it ends in the same alert as
            // a read failure.
            if (contents.getSpectrumData() == null)
                throw new IOException("it holds no spectrum");
            Spectrum spectrum = new Spectrum(contents.getSpectrumData());
            // Needed because the lambda can capture only an effectively final local, and path is
            // reassigned above.
            Path opened = path;
            BackgroundRunner.runAndWait(() -> context.getState().open(spectrum, contents.getProfile(), opened));
            context.clearHistory();
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught too, so a malformed file ends the command as cancelled;
            // path cannot be null here, as that case returned above.
            Logger.log("cannot open " + path, e);
            Alerts.show(context.getOwnerWindow(), path.getFileName() + " could not be opened: " + e.getMessage(), "Open", Alerts.ERROR, true);
            setCancelled(true);
        }
    }
}
