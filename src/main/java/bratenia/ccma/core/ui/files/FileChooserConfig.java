package bratenia.ccma.core.ui.files;

import bratenia.ccma.core.workspace.base.FileChooserSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

/**
 * What a file chooser field shows: its title and filters; it opens in the folder of the
 * context's chooser settings.
 */
public class FileChooserConfig
{
    /**
     * Not put into filters here; a chooser shows it only if it is added to getFilters().
     */
    public static final FileChooser.ExtensionFilter DEFAULT_FILTER = new FileChooser.ExtensionFilter("CNX files (*.cnx)", "*.cnx");

    private final FileChooserSettings settings;
    private final List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
    private String title;

    public FileChooserConfig(FileChooserSettings settings)
    {
        this.settings = settings;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public List<FileChooser.ExtensionFilter> getFilters()
    {
        // The live list: add filters here before calling createChooser.
        return filters;
    }

    /** A chooser with the title and filters, opening in the folder used last. */
    public FileChooser createChooser()
    {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(title);
        // setAll replaces, so each chooser gets exactly the current filters.
        chooser.getExtensionFilters().setAll(filters);
        Path dir = settings.getDirectory();
        // Without a remembered folder, the chooser opens in its own default.
        if (dir != null)
            chooser.setInitialDirectory(dir.toFile());
        return chooser;
    }

    /** Remembers the folder of the chosen file for the next chooser. */
    public void chosen(Path file)
    {
        settings.chosen(file);
    }
}
