package bratenia.utils.threads;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

/**
 * Moves work between the FX thread and background threads.
 */
public final class BackgroundRunner
{
    /**
     * Daemon threads never keep the program from exiting. The pool grows as needed, and its
     * threads all share one name.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "background");
        t.setDaemon(true);
        return t;
    });

    private BackgroundRunner()
    {
    }

    /** Runs on the FX thread: now when already there, else later, in call order. */
    public static void run(Runnable work)
    {
        // On the FX thread the work runs at once, ahead of anything already queued.
        if (Platform.isFxApplicationThread())
            work.run();
        else
            Platform.runLater(work);
    }

    /** Queues the work on the FX thread, behind what is queued already. */
    public static void submit(Runnable work)
    {
        // Unlike run, this queues even on the FX thread, so the current work finishes first.
        Platform.runLater(work);
    }

    /** Runs later on the FX thread; the caller does not wait. */
    public static void runLater(Runnable work)
    {
        Platform.runLater(work);
    }

    /** Runs on the FX thread and waits until it is done; its exception is thrown here. */
    public static void runAndWait(Runnable work)
    {
        // Runs inline on the FX thread, because waiting there for queued work would block forever.
        if (Platform.isFxApplicationThread())
        {
            work.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Platform.runLater(() -> {
            try
            {
                work.run();
            }
            catch (Throwable t)
            {
                // Caught so the latch always opens and the failure reaches the waiting caller,
                // with its FX-thread stack trace.
                failure.set(t);
            }
            finally
            {
                done.countDown();
            }
        });
        try
        {
            done.await();
        }
        catch (InterruptedException e)
        {
            // The interrupt is restored for the caller. The queued work still runs later on the FX
            // thread.
            Thread.currentThread().interrupt();
            throw new CancellationException("interrupted while waiting for the FX thread");
        }
        Throwable t = failure.get();
        if (t instanceof RuntimeException)
            throw (RuntimeException) t;
        if (t instanceof Error)
            throw (Error) t;
    }

    public static void runInBackground(Runnable work)
    {
        // Tasks run concurrently, in no set order.
        BACKGROUND.execute(work);
    }

    /** Fails unless the current thread is the FX thread (true) or is not (false). */
    public static void checkFxThread(boolean onFx)
    {
        if (Platform.isFxApplicationThread() != onFx)
            throw new IllegalStateException(onFx ? "not on the FX thread" : "on the FX thread");
    }

    /**
     * A cancellation point of background work: throws CancellationException when the thread was
     * interrupted. With clear true the interrupt is cleared as well.
     */
    public static void checkpoint(boolean clear)
    {
        // With clear false the flag stays set, so later checkpoints throw as well.
        if (clear ? Thread.interrupted() : Thread.currentThread().isInterrupted())
            throw new CancellationException();
    }
}
