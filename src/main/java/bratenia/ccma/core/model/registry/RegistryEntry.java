package bratenia.ccma.core.model.registry;

import bratenia.ccma.core.model.profile.compound.Compound;

/**
 * An entry of the compound registry: one compound known to the program.
 */
public final class RegistryEntry
{
    private final Compound compound;

    /**
     * The registry keys entries by this compound's uuid.
     */
    public RegistryEntry(Compound compound)
    {
        this.compound = compound;
    }

    public Compound getCompound()
    {
        return compound;
    }
}
