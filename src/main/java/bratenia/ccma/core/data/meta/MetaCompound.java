package bratenia.ccma.core.data.meta;

import bratenia.ccma.core.model.profile.compound.Compound;

/**
 * A compound known to the program with where it comes from: a system one ships with the program,
 * a user one was added by the user.
 */
public final class MetaCompound
{
    private final Compound compound;
    /**
     * True for a compound shipped with the program, false for one the user added.
     */
    private final boolean system;

    public MetaCompound(Compound compound, boolean system)
    {
        this.compound = compound;
        this.system = system;
    }

    public Compound getCompound()
    {
        return compound;
    }

    public boolean isSystem()
    {
        return system;
    }
}
