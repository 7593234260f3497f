package bratenia.utils.threads;

/**
 * Work that must run on the FX thread, called from anywhere; execute() waits for its result.
 */
public abstract class UiTask
{
    protected abstract Object compute();

    public Object execute()
    {
        Object[] result = new Object[1];
        // The one-slot array carries the result out of the lambda.
        BackgroundRunner.runAndWait(() -> result[0] = compute());
        return result[0];
    }
}
