package bratenia.ccma.menu.control;

import bratenia.ccma.core.model.profile.compound.Compound;

/**
 * A ColorRegistryListener that does nothing; subclasses override what they need.
 */
public class ColorRegistryAdapter implements ColorRegistryListener
{
    /**
     * Empty bodies, so a subclass overrides only the events it needs.
     */
    @Override
    public void registryChanged()
    {
    }

    @Override
    public void registryCleared()
    {
    }

    @Override
    public void compoundChanged(Compound compound, boolean displayed)
    {
    }
}
