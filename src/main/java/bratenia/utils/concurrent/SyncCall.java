/*
 * Runs a Callable on the FX thread through BackgroundRunner.runAndWait and hands its return value
 * back to the calling thread, which blocks until then; called from the FX thread itself, it runs
 * at once.
 */
package bratenia.utils.concurrent;

import bratenia.utils.threads.BackgroundRunner;

import java.util.concurrent.Callable;

/**
 * Calls on the FX thread and waits for the answer.
 */
public final class SyncCall
{
    private SyncCall()
    {
    }

    public static <T> T callAndWait(Callable<T> call)
    {
        Object[] result = new Object[1];
        BackgroundRunner.runAndWait(() -> {
            try
            {
                result[0] = call.call();
            }
            catch (Exception e)
            {
                // Wrapping the checked exception in an unchecked one lets runAndWait rethrow it in
                // the waiting caller.
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }
}
