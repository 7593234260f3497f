package bratenia.utils.files;

import java.nio.file.Path;

/**
 * Accepts the files whose name ends in one extension (any case).
 */
public class ExtensionFilter
{
    private final String extension;

    /** @param extension the extension without the dot, e.g. "cnx" */
    public ExtensionFilter(String extension)
    {
        this.extension = extension;
    }

    public boolean accept(Path file)
    {
        // The dot is part of the match, so "cnx" accepts "a.CNX" but not "acnx".
        return PathUtils.hasExtension(file, extension);
    }
}
