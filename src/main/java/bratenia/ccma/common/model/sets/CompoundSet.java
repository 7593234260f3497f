/*
 * Holds a set of compounds fixed at construction and answers contains and getCompounds from it.
 * Equality and hashing both go by id, name and compounds.
 */
package bratenia.ccma.common.model.sets;

import bratenia.ccma.core.model.profile.compound.Compound;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A source holding a fixed set of compounds; equal to another with the same id, name and compounds.
 */
public class CompoundSet extends CompoundSource
{
    private final Set<Compound> compounds;

    public CompoundSet(UUID id, String name, Set compounds)
    {
        super(id, name, true);
        // Copies the given compounds into a LinkedHashSet, keeping their iteration order, and
        // wraps it read-only, so later changes to the argument do not reach this set.
        this.compounds = Collections.unmodifiableSet(new LinkedHashSet<Compound>(compounds));
    }

    @Override
    public boolean contains(Compound compound)
    {
        return compounds.contains(compound);
    }

    @Override
    public Set<Compound> getCompounds()
    {
        return compounds;
    }

    @Override
    public boolean equals(Object o)
    {
        // The compounds are compared as sets, so their order does not matter.
        return o instanceof CompoundSet && ((CompoundSet) o).getId().equals(getId()) && ((CompoundSet) o).getName().equals(getName())
                && ((CompoundSet) o).compounds.equals(compounds);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getId(), getName(), compounds);
    }
}
