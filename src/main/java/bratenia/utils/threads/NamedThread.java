package bratenia.utils.threads;

/**
 * A daemon thread with a name; subclasses override run().
 */
public class NamedThread extends Thread
{
    public NamedThread(String name)
    {
        super(name);
        // Set before the thread can start, so it never keeps the program from exiting.
        setDaemon(true);
    }
}
