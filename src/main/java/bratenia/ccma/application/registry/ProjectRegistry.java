package bratenia.ccma.application.registry;

import bratenia.ccma.application.AppType;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The suite's programs running in this process: each registers, when it starts, the way it
 * executes commands, and is removed when it stops; listeners hear of both.
 */
public final class ProjectRegistry
{
    private static final ProjectRegistry INSTANCE = new ProjectRegistry();

    /**
     * Concurrent collections let programs start, stop and be looked up from several threads; the
     * copy-on-write listener list lets a listener remove itself while being notified.
     */
    private final Map<AppType, Consumer<Command>> running = new ConcurrentHashMap<>();
    private final List<ProjectListener> listeners = new CopyOnWriteArrayList<>();

    private ProjectRegistry()
    {
    }

    public static ProjectRegistry getInstance()
    {
        return INSTANCE;
    }

    public void started(AppType type, Consumer<Command> executor)
    {
        // Registering a type again replaces its executor, and listeners hear of a start again.
        running.put(type, executor);
        listeners.forEach(l -> l.applicationStarted(type));
    }

    public void stopped(AppType type)
    {
        // Listeners are told only when the type was registered, so a second stop is silent.
        if (running.remove(type) != null)
            listeners.forEach(l -> l.applicationStopped(type));
    }

    public boolean isAvailable(AppType type)
    {
        return running.containsKey(type);
    }

    public void addListener(ProjectListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(ProjectListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Hands a command to the Profiler's window to execute; with no window it runs on a
     * background thread.
     *
     * @param later whether the command may wait until the window is free (it always may here)
     */
    public static void submit(Command task, boolean later)
    {
        // Only the Profiler's executor is used, whichever program submits.
        Consumer<Command> executor = INSTANCE.running.get(AppType.PROFILER);
        if (executor != null)
            executor.accept(task);
        else
            BackgroundRunner.runInBackground(task);
    }
}
