package bratenia.ccma.common.model.sets;

import bratenia.ccma.core.model.profile.compound.Compound;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/**
 * A named source of compounds, such as a library; a marker source (e.g. "all profiled
 * compounds") holds no compounds of its own.
 */
public abstract class CompoundSource
{
    private final UUID id;
    private final String name;
    /**
     * Whether the source is offered to choose compounds from.
     */
    private final boolean listed;

    /** @param listed whether the source is offered to choose compounds from */
    protected CompoundSource(UUID id, String name, boolean listed)
    {
        this.id = id;
        this.name = name;
        this.listed = listed;
    }

    /**
     * Whether the compound belongs to this source.
     */
    public abstract boolean contains(Compound compound);

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean isListed()
    {
        return listed;
    }

    /** The source's compounds; none for a marker. */
    public Set<Compound> getCompounds()
    {
        // An empty immutable set; a source that holds compounds returns its own.
        return Collections.emptySet();
    }
}
