package bratenia.ccma.core.model.registry;

import bratenia.ccma.core.model.profile.compound.Compound;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The compounds known to the program: the shipped library's (original entries) and those added
 * while it runs. Listeners hear of additions and removals.
 */
public class CompoundRegistry
{
    private final Map<String, RegistryEntry> entries = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets a listener add or remove itself while being notified.
     */
    private final List<CompoundRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(CompoundRegistryListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(CompoundRegistryListener listener)
    {
        listeners.remove(listener);
    }

    public void add(Compound compound, boolean original)
    {
        String id = compound.getUuid().toString();
        RegistryEntry entry = new RegistryEntry(compound);
        // Keyed by uuid alone: a second version of a registered compound is dropped, and no
        // listener hears of it.
        if (entries.putIfAbsent(id, entry) == null)
            listeners.forEach(l -> l.entryAdded(entry, id, original));
    }

    public boolean contains(Compound compound)
    {
        // Matches by uuid only, so any version counts.
        return entries.containsKey(compound.getUuid().toString());
    }
}
