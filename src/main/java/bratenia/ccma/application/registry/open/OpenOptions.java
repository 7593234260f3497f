package bratenia.ccma.application.registry.open;

import java.nio.file.Path;

/**
 * How a spectrum is opened: a given path, or (none) one the user chooses.
 */
public class OpenOptions
{
    private final Path path;

    public OpenOptions()
    {
        this(null);
    }

    /**
     * A null path means the user is asked for the file.
     */
    public OpenOptions(Path path)
    {
        this.path = path;
    }

    /** The file to open, or null to ask the user. */
    public Path getPath()
    {
        return path;
    }
}
