package bratenia.ccma.core.data.meta;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.model.profile.compound.Compound;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The meta compounds loaded: the compounds of the shipped library, all system compounds (this
 * program has no user compounds of its own).
 */
public final class MetaCompoundRegistry
{
    private MetaCompoundRegistry()
    {
    }

    public static Set<MetaCompound> getAll()
    {
        // Keeps the library's order; each call builds a new set.
        Set<MetaCompound> all = new LinkedHashSet<>();
        for (Compound compound : LibraryDatabase.getLibrary().getCompounds())
            all.add(new MetaCompound(compound, true));
        return all;
    }
}
