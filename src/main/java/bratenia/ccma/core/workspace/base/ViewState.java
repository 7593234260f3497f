package bratenia.ccma.core.workspace.base;

import bratenia.ccma.core.workspace.color.ColorState;
import bratenia.ccma.core.workspace.color.SpectrumColorer;
import bratenia.ccma.core.workspace.fitting.FitState;
import bratenia.ccma.core.workspace.labels.LabelState;
import bratenia.ccma.core.workspace.regions.RegionState;
import bratenia.utils.threads.BackgroundRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The state of a view. Listeners hear each change on the FX thread; changes made while an
 * operation runs (beginOperation .. endOperation) are announced once, when it ends.
 */
public abstract class ViewState implements ColorState, LabelState, RegionState, FitState
{
    /** The change announced when an operation ends. */
    public static final Object OPERATION_ENDED = new Object();

    /**
     * Copy-on-write, so listeners can be added or removed from any thread, even while a change is
     * being delivered.
     */
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();
    /**
     * A list, not a set: the same name may run twice, and each endOperation removes one entry.
     */
    private final List<String> operations = new ArrayList<>();
    private final SpectrumColorer colorer = new SpectrumColorer();

    public void addChangeListener(Consumer<Object> listener)
    {
        listeners.add(listener);
    }

    public void removeChangeListener(Consumer<Object> listener)
    {
        listeners.remove(listener);
    }

    protected void fireChange(Object change)
    {
        synchronized (this)
        {
            // While any operation runs, changes are dropped, not queued; only OPERATION_ENDED is
            // announced afterwards.
            if (!operations.isEmpty())
                return;
        }
        // Each listener hears the change through BackgroundRunner.run.
        BackgroundRunner.run(() -> listeners.forEach(l -> l.accept(change)));
    }

    public void beginOperation(String name)
    {
        synchronized (this)
        {
            operations.add(name);
        }
    }

    public void endOperation(String name)
    {
        synchronized (this)
        {
            operations.remove(name);
        }
        // Fired after the removal, so it is heard only when the last running operation ends.
        // Ending an inner operation is silent while an outer one still runs.
        fireChange(OPERATION_ENDED);
    }

    /** The names of the operations running on the state now, oldest first. */
    public synchronized List<String> getProcessingInfo()
    {
        // A copy, so callers may keep it while operations start and end.
        return List.copyOf(operations);
    }

    /** The colours of the view's overlays. */
    public SpectrumColorer getColorer()
    {
        return colorer;
    }

    /** Drops what the state holds for good. */
    public void dispose()
    {
        listeners.clear();
    }

    /** Returns the state to its start. */
    public void reset()
    {
    }
}
