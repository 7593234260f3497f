package bratenia.ccma.core.model.registry;

/**
 * A CompoundRegistryListener that does nothing; subclasses override what they need.
 */
public class CompoundRegistryAdapter implements CompoundRegistryListener
{
    /**
     * CompoundRegistry.add raises this only for an id not yet present.
     */
    @Override
    public void entryAdded(RegistryEntry entry, String id, boolean isOriginal)
    {
    }

    @Override
    public void entryRemoved(RegistryEntry entry, String id, boolean isOriginal)
    {
    }

    @Override
    public void visibilityChanged(boolean folderVisibility)
    {
    }
}
