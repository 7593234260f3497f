package bratenia.ccma.core.data.library;

import bratenia.ccma.menu.analysis.CompoundLibrary;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The compound library shipped with the program (compounds.txt beside this class), loaded once.
 */
public final class LibraryDatabase
{
    /**
     * Set after the first successful load; after a failed load it stays null and the next call
     * tries again.
     */
    private static CompoundLibrary library;

    private LibraryDatabase()
    {
    }

    /**
     * Synchronized, so concurrent first calls load the library only once.
     */
    public static synchronized CompoundLibrary getLibrary()
    {
        if (library == null)
        {
            // Read as UTF-8; the reader is closed even when reading fails.
            try (Reader in = new InputStreamReader(LibraryDatabase.class.getResourceAsStream("compounds.txt"), StandardCharsets.UTF_8))
            {
                library = CompoundLibrary.read(in);
            }
            catch (IOException e)
            {
                // A read failure reaches the caller as an unchecked exception.
                throw new UncheckedIOException(e);
            }
        }
        return library;
    }

    /** The library's compound sets: the shipped library is one set. */
    public static CompoundSets getCompoundSets()
    {
        // A new list each call, holding the shipped library as its single set.
        return new CompoundSets(List.of(getLibrary()));
    }

    /** A list of compound sets. */
    public static final class CompoundSets
    {
        private final List<CompoundLibrary> sets;

        CompoundSets(List<CompoundLibrary> sets)
        {
            this.sets = sets;
        }

        public int count()
        {
            return sets.size();
        }
    }
}
