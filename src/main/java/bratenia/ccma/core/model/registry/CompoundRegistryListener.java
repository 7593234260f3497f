/*
 * Callbacks for registry entries being added or removed and for a change of folder visibility;
 * isOriginal marks shipped library entries.
 */
package bratenia.ccma.core.model.registry;

public interface CompoundRegistryListener
{
    void entryAdded(RegistryEntry entry, String id, boolean isOriginal);

    void entryRemoved(RegistryEntry entry, String id, boolean isOriginal);

    void visibilityChanged(boolean folderVisibility);
}
