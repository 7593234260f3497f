/*
 * Loads a CNX file's properties once and builds both the spectrum data and the profile from them;
 * a part is null when missing.
 */
package bratenia.ccma.core.io.cnx;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads a whole CNX file at once.
 */
public final class CnxReader
{
    private CnxReader()
    {
    }

    public static CnxContents read(Path path) throws IOException
    {
        Properties p = CnxFiles.load(path);
        return new CnxContents(CnxFiles.experiment(p), CnxFiles.transforms(p));
    }
}
