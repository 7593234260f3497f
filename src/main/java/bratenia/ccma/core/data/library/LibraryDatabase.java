package bratenia.ccma.core.data.library;

import bratenia.ccma.menu.analysis.CompoundLibrary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The compound library shipped with the program (compounds.txt beside this class), loaded once.
 */
public final class LibraryDatabase
{
    private static CompoundLibrary library;

    private LibraryDatabase()
    {
    }

    public static synchronized CompoundLibrary getLibrary()
    {
        if (library == null)
        {
            try (Reader in = new InputStreamReader(LibraryDatabase.class.getResourceAsStream("compounds.txt"), StandardCharsets.UTF_8))
            {
                library = CompoundLibrary.read(in);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return library;
    }
}
