package bratenia.utils.files;

import bratenia.utils.logging.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File operations that report failures to the log instead of throwing.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /** Deletes the file; a file that does not exist is fine. */
    public static void delete(Path file)
    {
        try
        {
            Files.deleteIfExists(file);
        }
        catch (IOException e)
        {
            // A failure, such as a non-empty directory, is only logged, so the caller cannot tell
            // that it happened.
            Logger.log("cannot delete " + file, e);
        }
    }
}
