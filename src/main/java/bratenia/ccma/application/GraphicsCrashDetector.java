package bratenia.ccma.application;

import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.ccma.core.ErrorReporter;
import bratenia.ccma.core.support.crash.CrashReport;
import bratenia.ccma.core.ui.dialogs.OptionDialog;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.threads.NamedThread;
import bratenia.utils.files.FileUtils;
import bratenia.utils.logging.Logger;
import bratenia.utils.commands.Command;

import com.google.common.base.Preconditions;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Periodically detects if the EDT is still processing queued work.
 * If a queued check has not run after the waiting period, a crash log is written, and
 * on the next start the user is asked about it.  The thread detection system is
 * turned on and off by explicitly calling {@link GraphicsCrashDetector#start} and
 * {@link GraphicsCrashDetector#stop}.
 */
final class GraphicsCrashDetector
{

    /** A file within the user profile directory which stores the crash report. */
    private static final Path crashLogPath = AppPaths.getUserProfileDir().resolve("gui-crashed-application.log");

    /**
     * The background thread which monitors the EDT.
     */
    private static CrashDetectorThread detectorThread;

	private GraphicsCrashDetector() { throw new UnsupportedOperationException(); }

	/**
	 * Starts the graphics crash detector.
	 */
	public static synchronized void start()
	{
        // When the preference is off, start and stop both do nothing.
        if (!Preferences.getBoolean("platform.debug.detectcrashes"))
        {
			return;
        }

        // A second start without a stop in between throws.
        if (detectorThread != null)
        {
            throw new IllegalStateException();
        }

		/*
		 * We check if the crash log already exists on launch - as the EDT may have explicitly
		 * crashed in the previous run.
		 */
		checkForCrashLog();

        // checkForCrashLog runs first, so a log left by the previous run is handled and deleted
        // before the new thread could write one.
        detectorThread = new CrashDetectorThread();
		detectorThread.start();
	}

    /**
     * Stops the graphics crash detection system.
     * The detector thread is interrupted and the logfile is erased.
     */
    public static synchronized void stop()
    {
        if (!Preferences.getBoolean("platform.debug.detectcrashes"))
        {
			return;
        }

        if (detectorThread == null)
        {
            return;
        }

        // The interrupt ends the thread's sleep with InterruptedException, which sets
        // stopRequested and exits the loop.
        detectorThread.interrupt();
        detectorThread = null;
        FileUtils.delete(crashLogPath);
    }

    /**
     * Generates a log file when the EDT crash is detected.
     */
    private static void writeCrashLog()
    {
        // run must set stopRequested before calling this, so that a crash log is written at most
        // once per detector.
        Preconditions.checkState(detectorThread.stopRequested);

		Logger.flush();
        Logger.log("----------- GRAPHICS THREAD HAS CRASHED! ---------------");
        Logger.log("------------- WRITING OUT CRASH LOG FILE ---------------");
        CrashReport.write(crashLogPath);
    }

    /**
     * If a crash log is left from a previous run, asks the user about it and then removes the file.
     */
    private static void checkForCrashLog()
    {
        if (Files.exists(crashLogPath))
        {
            // The dialog runs as a submitted task, and the file is deleted right after submission
            // rather than after the user answers, so the report reads the log first.
            final CrashReport report = new CrashReport(crashLogPath);
            ProjectRegistry.submit(new Command(false, false)
            {
                @Override
                public void run()
                {
                    if (OptionDialog.showOptions(null, Messages.graphicsCrashDialogMessageText$, Messages.graphicsCrashDialogTitleText$, OptionDialog.WARNING, false,
                            Messages.graphicsCrashDialogOkButtonText$, Messages.graphicsCrashDialogCancelButtonText$)
                            == Messages.graphicsCrashDialogOkButtonText$)
                    {
                        ProjectRegistry.submit(report, true);
                    }
                }
            }, true);
            FileUtils.delete(crashLogPath);
        }
    }

    /** Periodically checks if the graphics thread has crashed. */
    private static class CrashDetectorThread extends NamedThread
    {
        private boolean stopRequested = false;
        private DirtyFlag dirtyFlag;

        /**
         * Each cycle waits 15000 ms (15 s); a queued clear that has not run by then counts as a
         * crash.
         */
        private final int EDT_DELAY = 15000;

        public CrashDetectorThread()
        {
            // Name the thread:
            super("GraphicsCrashDetectorThread");

            // Daemon threads don't need to be explicitly shutdown:
            setDaemon(true);

            // I keep this thread running in the background, so I keep it low priority
            setPriority(MIN_PRIORITY);

            dirtyFlag = new DirtyFlag();
        }

        public void run()
        {
            // stopRequested is only read and written on this thread, so the loop needs no locking
            // to check it.
            while (!stopRequested)
            {
                try
                {
                    // Need to mark the flag every iteration, since it will be
                    // unset by the queued run after being interrogated:
                    dirtyFlag.markDirty();

                    // Wait some time for the EDT to finish working:
                    sleep(EDT_DELAY);

                    // If we were interrupted, then we should stop this thread GRACEFULL,
                    // and avoid any possible issues that might occur from checking dirty state
                    // or accessing locks:
                    if (isInterrupted())
                    {
                        stopRequested = true;
                        continue;
                    }

                    // The flag is still set only if the queued DirtyFlag.run did not execute
                    // during the whole delay.
                    boolean stillDirty = dirtyFlag.consumeDirty();
                    if (stillDirty)
                    {
                        // Stop the thread before writing the report:
                        stopRequested = true;

                        writeCrashLog();
                    }

                }
                catch (InterruptedException ex)
                {
                    // We were interrupted gracefully, stop this thread:
                    stopRequested = true;
                }
                catch (Throwable t)
                {
                    // Any unexpected failure ends the detector for good instead of retrying in the
                    // loop.
                    stopRequested = true; // prevent further re-runs

                    // Report the unexpected failure of the detector itself:
                    ErrorReporter.report(t, this);

                    Logger.log(GraphicsCrashDetector.class.getSimpleName() + " had to be shut down prematurely.");
                }
            }
        }
    }

    /**
     * A simple thread-safe "dirty" flag which is marked by the detection thread and
     * cleared again by the queued {@link DirtyFlag#run()}.
     */
    private static class DirtyFlag implements Runnable
    {
        private boolean dirty;

        public DirtyFlag()
        {
            dirty = false;
        }

        /**
         * Marks the dirty flag, and queues a runnable unset op.
         */
        public void markDirty()
        {
            synchronized (this)
            {
                dirty = true;
            }
            // The clear is submitted after the lock is released, so the runner never waits on this
            // monitor while marking.
            BackgroundRunner.submit(this);
        }

        /**
         * Queued method which unsets the "dirty" flag.
         */
        public void run()
        {
            synchronized (this)
            {
                dirty = false;
            }
        }

        /**
         * Method which should be called to read the given dirty state from within
         * the detector thread.
         */
        public boolean consumeDirty()
        {
            boolean wasDirty;
            synchronized (this)
            {
                // The flag is read and reset under one lock, so a clear arriving at the same
                // moment cannot be lost between the two steps.
                wasDirty = dirty;

                // Reset the flag for the next cycle:
                dirty = false;
            }
            return wasDirty;
        }


    }


}
