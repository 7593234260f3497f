package bratenia.utils.concurrent;

import bratenia.utils.threads.BackgroundRunner;

/**
 * Work that a background command hands to the FX thread (it may ask the user); execute() blocks
 * until its result.
 */
public abstract class BlockingTask<T>
{
    protected abstract T compute();

    /**
     * The one-slot array carries the result out of the lambda, which cannot assign a local. It is
     * read only after runAndWait returns.
     */
    public T execute()
    {
        Object[] result = new Object[1];
        BackgroundRunner.runAndWait(() -> result[0] = compute());
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
