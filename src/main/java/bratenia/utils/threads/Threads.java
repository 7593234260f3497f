package bratenia.utils.threads;

public final class Threads
{
    private Threads()
    {
    }

    /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Restored so that a later BackgroundRunner.checkpoint still sees the cancellation.
            Thread.currentThread().interrupt();
        }
    }
}
