/*
 * Holds one lazily built CompoundRegistry for the program, filled on the first get with every
 * compound of the shipped library, each added as an original entry.
 */
package bratenia.ccma.core.model.registry;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.model.profile.compound.Compound;

/**
 * The program's compound registry, holding the shipped library's compounds from the start.
 */
public final class CompoundRegistries
{
    private static CompoundRegistry registry;

    private CompoundRegistries()
    {
    }

    /**
     * Synchronized so that concurrent first calls build and fill the registry only once.
     */
    public static synchronized CompoundRegistry get()
    {
        if (registry == null)
        {
            registry = new CompoundRegistry();
            for (Compound c : LibraryDatabase.getLibrary().getCompounds())
                registry.add(c, true);
        }
        return registry;
    }
}
