package bratenia.ccma.menu.control;

import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.utils.threads.BackgroundRunner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.paint.Color;

/**
 * The session's compound colours: each library compound is mapped to a palette colour in turn,
 * and a compound is drawn in its custom colour when the profile gives it one, else in that
 * mapped colour. Listeners hear of changes on the FX thread.
 */
public class ColorRegistry
{
    /**
     * Insertion order follows the library's order. Every access holds this map's monitor.
     */
    private final Map<Compound, Color> mapping = new LinkedHashMap<>();
    /**
     * Copy-on-write, so listeners may be added or removed while a notification is iterating.
     */
    private final List<ColorRegistryListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so isBusy on another thread sees the flag rebuild sets.
     */
    private volatile boolean busy;

    public void addListener(ColorRegistryListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ColorRegistryListener listener)
    {
        listeners.remove(listener);
    }

    /** Maps the library's compounds anew. */
    public void rebuild(CompoundLibrary library)
    {
        // Set before taking the lock, so a caller polling isBusy sees the rebuild as soon as it
        // starts.
        busy = true;
        synchronized (mapping)
        {
            mapping.clear();
            for (Compound c : library.getCompounds())
                mapping.put(c, CompoundColor.PALETTE.get(mapping.size() % CompoundColor.PALETTE.size()));
        }
        // Listeners are notified only after the lock is released, so a listener that calls
        // getMapping does not wait on it.
        busy = false;
        BackgroundRunner.run(() -> listeners.forEach(ColorRegistryListener::registryChanged));
    }

    public void clear()
    {
        synchronized (mapping)
        {
            mapping.clear();
        }
        // Unlike rebuild, this leaves busy untouched.
        BackgroundRunner.run(() -> listeners.forEach(ColorRegistryListener::registryCleared));
    }

    public void fireCompoundChanged(Compound compound, boolean displayed)
    {
        // The compound is passed on as given; it need not be mapped.
        BackgroundRunner.run(() -> listeners.forEach(l -> l.compoundChanged(compound, displayed)));
    }

    public boolean isBusy()
    {
        return busy;
    }

    /** The registry's (mapped) colour of the compound, or the default colour when unmapped. */
    public CompoundColor getColor(Compound compound)
    {
        Color color = getMapping(compound);
        // Unmapped gives DEFAULT, never null.
        return color == null ? CompoundColor.DEFAULT : CompoundColor.of(color);
    }

    /** The compound's mapped colour, or null when it is not mapped. */
    public Color getMapping(Compound compound)
    {
        synchronized (mapping)
        {
            return mapping.get(compound);
        }
    }

    /** The colour the compound is drawn in under the profile. */
    public Color getDisplayColor(Compound compound, IdealTransforms transforms)
    {
        // A null profile means no custom colour.
        CompoundColor custom = transforms == null ? CompoundColor.DEFAULT : transforms.getColor(compound);
        // A default custom colour means none is set, so the mapped colour is used, or DEFAULT's
        // colour when unmapped.
        return custom.isDefault() ? getColor(compound).getColor() : custom.getColor();
    }
}
