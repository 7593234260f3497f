package bratenia.ccma.core.ui.dialogs.wizard;

/**
 * Told when a wizard step's state changed: a task of the step started or ended.
 */
public interface StepStateListener
{
    /**
     * Called after the step's task count changed, before the wizard refreshes its buttons.
     */
    void stateChanged();
}
