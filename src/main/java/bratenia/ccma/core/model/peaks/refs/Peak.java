package bratenia.ccma.core.model.peaks.refs;

import bratenia.ccma.core.model.profile.compound.Compound;

import java.util.Objects;

/**
 * A peak (cluster) of a compound, chosen by the user, by its index in the compound's model.
 */
public final class Peak
{
    private final Compound compound;
    private final int id;

    /**
     * id is a cluster index; it is not checked against the compound's model.
     */
    public Peak(Compound compound, int id)
    {
        this.compound = compound;
        this.id = id;
    }

    public Compound getCompound()
    {
        return compound;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compounds compare by uuid and version, so the same cluster of another version is another
        // peak.
        return o instanceof Peak && ((Peak) o).compound.equals(compound) && ((Peak) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(compound, id);
    }
}
