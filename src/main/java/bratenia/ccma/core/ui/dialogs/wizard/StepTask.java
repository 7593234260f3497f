package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.ui.dialogs.progress.ProgressDisplay;

/**
 * Work a wizard step hands to its wizard's task queue: execute() runs off the FX thread, then
 * onSucceeded() on it when execute() did not fail. While it runs the step is busy and the wizard
 * shows getStatusMessage().
 */
public abstract class StepTask
{
    private final WizardStep step;
    private final ProgressDisplay.Mode mode;
    private final boolean cancellable;
    private final boolean blocking;
    /**
     * Volatile because Stop or closing the wizard sets it while execute() reads it on the task
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * @param cancellable whether the user may stop the task
     * @param blocking whether the step's controls are disabled while the task runs
     */
    protected StepTask(WizardStep step, ProgressDisplay.Mode mode, boolean cancellable, boolean blocking)
    {
        this.step = step;
        this.mode = mode;
        this.cancellable = cancellable;
        this.blocking = blocking;
    }

    protected abstract void execute() throws Exception;

    /**
     * Runs only when execute() ended without an exception and the wizard is still open.
     */
    protected void onSucceeded()
    {
    }

    /** The text shown while the task runs. */
    protected String getStatusMessage()
    {
        return "Working...";
    }

    public WizardStep getStep()
    {
        return step;
    }

    /** Whether the user stopped the task or closed the wizard; execute() should then end soon. */
    public boolean isCancelled()
    {
        return cancelled;
    }

    void cancel()
    {
        // Only sets the flag. A running execute() goes on until it checks isCancelled().
        cancelled = true;
    }

    ProgressDisplay.Mode getMode()
    {
        return mode;
    }

    boolean isCancellable()
    {
        return cancellable;
    }

    boolean isBlocking()
    {
        return blocking;
    }
}
