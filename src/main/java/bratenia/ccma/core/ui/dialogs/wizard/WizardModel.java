package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.model.events.ChangeListener2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The state a wizard's steps edit. Listeners register for some of its properties, or for every
 * change; changes are fired on the FX thread.
 */
public abstract class WizardModel
{
    /**
     * Keeps registration order for firing. Adding a listener again replaces its properties.
     */
    private final Map<ChangeListener2, Set<Object>> listeners = new LinkedHashMap<>();

    /** The model's state as text, for the log of a finished wizard. */
    public String describe()
    {
        return getClass().getSimpleName();
    }

    /** Tells the listeners of the property, and those of every change, that it changed. */
    protected void fireChange(Object property)
    {
        // Iterates a copy and rechecks membership. Listeners may then add or remove listeners
        // while being called, and a listener removed meanwhile is not called.
        for (Map.Entry<ChangeListener2, Set<Object>> entry : new ArrayList<>(listeners.entrySet()))
            if (listeners.containsKey(entry.getKey()) && (entry.getValue().isEmpty() || entry.getValue().contains(property)))
                entry.getKey().changed(this);
    }

    /** @param properties the properties listened to; none: every change */
    public void addListener(ChangeListener2 listener, Object... properties)
    {
        // An empty set means the listener hears every change.
        listeners.put(listener, new HashSet<>(Arrays.asList(properties)));
    }

    public void removeListener(ChangeListener2 listener)
    {
        listeners.remove(listener);
    }
}
