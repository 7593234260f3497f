package bratenia.ccma.core.workspace.base;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * What a context's file choosers share: the folder the last file was chosen in.
 */
public class FileChooserSettings
{
    private Path directory;

    /** The folder to start in, or null when none was used yet or it is gone. */
    public Path getDirectory()
    {
        // Checked on each call, so a folder deleted since it was chosen is not offered.
        return directory != null && Files.isDirectory(directory) ? directory : null;
    }

    /** Remembers the folder of a chosen file. */
    public void chosen(Path file)
    {
        if (file != null)
            directory = file.toAbsolutePath().getParent();
    }
}
