package bratenia.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads text files.
 */
public final class TextFiles
{
    private TextFiles()
    {
    }

    /** Reads the file's first maxBytes bytes (all of a smaller file) as text. */
    public static String read(Path path, Charset charset, long maxBytes) throws IOException
    {
        try (InputStream in = Files.newInputStream(path))
        {
            // The cap keeps the int cast from wrapping when maxBytes is large. A negative maxBytes
            // makes readNBytes throw.
            return new String(in.readNBytes((int) Math.min(maxBytes, Integer.MAX_VALUE - 8)), charset);
        }
    }
}
