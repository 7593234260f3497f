package bratenia.utils.commands;

/**
 * A unit of work that a context executes: on the FX thread or on a background thread, undoable or
 * not. An undoable command goes on its context's undo history, which restores the profile as it
 * was before the command ran. A job (a command run by a JobRunner) hands its outcome on as a
 * result command.
 */
public abstract class Command implements Runnable
{
    private final boolean fxThread;
    private final boolean undoable;
    private final boolean continuableWithError;
    /**
     * Volatile because flags set on one thread are read on another when a command runs in the
     * background.
     */
    private volatile boolean redoing;
    private volatile boolean cancelled;
    private volatile boolean aborted;
    /**
     * Names start empty, never null.
     */
    private String undoName = "";
    private String redoName = "";

    /**
     * @param fxThread whether the command runs on the FX thread (else on a background thread)
     * @param undoable whether the command goes on the undo history
     */
    protected Command(boolean fxThread, boolean undoable)
    {
        // Not continuable after an error unless a subclass asks for it.
        this(fxThread, undoable, false);
    }

    protected Command(boolean fxThread, boolean undoable, boolean continuableWithError)
    {
        this.fxThread = fxThread;
        this.undoable = undoable;
        this.continuableWithError = continuableWithError;
    }

    /** Subclasses call this first; it starts the run with the command not cancelled. */
    @Override
    public void run()
    {
        // Clears the flags of an earlier run, so a redo or a second execute starts fresh. A
        // subclass that skips this keeps the old flags.
        cancelled = false;
        aborted = false;
    }

    /** Runs the command again after an undo. */
    public void redo()
    {
        redoing = true;
        try
        {
            // redoing is true only while run() runs here, and the finally block clears it even
            // when run() throws.
            run();
        }
        finally
        {
            redoing = false;
        }
    }

    /** Runs the command here and now, and returns it. */
    public Command execute()
    {
        // Runs on the calling thread, whatever isFxThread says.
        run();
        return this;
    }

    /** What the command produced; null unless a subclass has a result. */
    public Object getResult()
    {
        return null;
    }

    /** The command a job hands on to be executed after it; null when there is none. */
    public Command getResultCommand()
    {
        return null;
    }

    public boolean isFxThread()
    {
        return fxThread;
    }

    public boolean isUndoable()
    {
        return undoable;
    }

    public boolean isContinuableWithError()
    {
        return continuableWithError;
    }

    protected boolean isRedoing()
    {
        return redoing;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    protected void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    protected void setAborted(boolean aborted)
    {
        this.aborted = aborted;
    }

    public String getUndoName()
    {
        return undoName;
    }

    protected void setUndoName(String undoName)
    {
        this.undoName = undoName;
    }

    public String getRedoName()
    {
        return redoName;
    }

    protected void setRedoName(String redoName)
    {
        this.redoName = redoName;
    }
}
