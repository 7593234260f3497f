package bratenia.ccma.core.ui.files;

import bratenia.ccma.core.workspace.base.BaseContext;
import bratenia.ccma.core.workspace.base.FileChooserSettings;

import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * A chooser for a spectrum file, starting in the folder of the context's chooser settings and
 * shown through the context, which remembers the folder chosen.
 */
public class SpectrumFileChooser
{
    /**
     * Matches files by extension only, "*.cnx". It is not added to a chooser by itself; callers
     * add it through getFilters.
     */
    public static final ExtensionFilter CNX_FILTER = new ExtensionFilter("CNX spectra (*.cnx)", "*." + FileType.CNX.getExtension());

    private final FileChooser chooser = new FileChooser();

    /**
     * The settings are read only here. A folder chosen later reaches a new chooser, not this one.
     */
    public SpectrumFileChooser(FileChooserSettings settings)
    {
        if (settings.getDirectory() != null)
            chooser.setInitialDirectory(settings.getDirectory().toFile());
    }

    public void setTitle(String title)
    {
        chooser.setTitle(title);
    }

    public List<ExtensionFilter> getFilters()
    {
        // The chooser's live filter list. Filters added to it show in the dialog.
        return chooser.getExtensionFilters();
    }

    /** The file chosen to open, or null on cancel. */
    public Path showOpenDialog(BaseContext context)
    {
        // Always an open dialog: save is false.
        return context.choose(chooser, false);
    }
}
