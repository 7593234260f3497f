package bratenia.utils.files;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Helpers for the parts of a path: its folder, its name and the name's extension.
 */
public final class PathUtils
{
    private PathUtils()
    {
    }

    /** The folder holding the path (made absolute first), or null when there is none. */
    public static Path getParentDirectory(Path path)
    {
        // The path is made absolute first so that a bare name like "a.cnx" yields the working
        // folder instead of null.
        return path.toAbsolutePath().getParent();
    }

    public static Path getFileName(Path path)
    {
        return path.getFileName();
    }

    /** Whether the name ends in '.' and the extension, in any case. */
    public static boolean hasExtension(Path path, String extension)
    {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT));
    }

    /**
     * The name with its extension oldExtension replaced by newExtension; an empty newExtension
     * drops the extension. A name without oldExtension is returned unchanged.
     */
    public static Path replaceExtension(Path name, String newExtension, String oldExtension)
    {
        if (!hasExtension(name, oldExtension))
            return name;
        String text = name.getFileName().toString();
        // Example: "data.CNX" with new "txt" and old "cnx" has a stem length of 8 - 3 - 1 = 4,
        // which gives "data".
        String stem = text.substring(0, text.length() - oldExtension.length() - 1);
        // resolveSibling keeps the folder, so the result above is "data.txt" in the same folder.
        return name.resolveSibling(newExtension.isEmpty() ? stem : stem + "." + newExtension);
    }
}
