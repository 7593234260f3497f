package bratenia.ccma.app.fileio.convert.reader.mnova;

import bratenia.ccma.fileio.reader.SpectrumReader;
import bratenia.utils.logging.Logger;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Mnova documents (.mnova). Their layout is not published, so a document is recognised by its
 * name alone and its data cannot be read: read logs why and gives null. Export the spectrum from
 * Mnova as JCAMP-DX or NMRPipe to open it.
 */
public final class MnovaReader
{
    private MnovaReader()
    {
    }

    public static boolean canRead(Path path)
    {
        Path name = path.getFileName();
        // Only the extension (any case) and that it is a regular file are checked; the content is
        // never read.
        return name != null && name.toString().toLowerCase().endsWith(".mnova") && Files.isRegularFile(path);
    }

    public static SpectrumReader read(Path path)
    {
        // Always null, so callers must handle a null reader.
        Logger.log("Can't read " + path + ": the Mnova document layout is not published");
        return null;
    }
}
