package bratenia.ccma.core.ui.dialogs.wizard;

/**
 * A step state listener that does nothing, to override.
 */
public class StepStateAdapter implements StepStateListener
{
    /**
     * Does nothing, so a subclass overrides it only when it needs the call.
     */
    @Override
    public void stateChanged()
    {
    }
}
