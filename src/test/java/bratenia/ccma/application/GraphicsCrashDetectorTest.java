/*
 * Blocks the FX thread until GraphicsCrashDetector writes a log holding the FX thread's stack,
 * then clears the detector's state and starts it again with a registry that records submitted
 * commands, checking that the log file is gone, a command is submitted, the dialog's OK button can
 * be pressed and the resulting CrashReport carries the log's exact text. The press helper polls
 * the open windows for a dialog button by its text.
 */
package bratenia.ccma.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.ccma.core.support.crash.CrashReport;
import bratenia.ccma.testing.TestSpectra;
import bratenia.utils.commands.Command;
import bratenia.utils.concurrent.SyncCall;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class GraphicsCrashDetectorTest
{
    /** The detector's delay is fixed at 15 s, so this test takes that long. */
    @Test
    void hungFxThreadLeavesALogThatTheNextStartReports() throws Exception
    {
        TestSpectra.startFx();
        Platform.setImplicitExit(false); // closing the dialog must not end the toolkit for later tests
        Path log = AppPaths.getUserProfileDir().resolve("gui-crashed-application.log");
        // Removes a log from an earlier run so the wait below sees only the file written this
        // time.
        Files.deleteIfExists(log);
        CountDownLatch blocked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // This queued task holds the FX thread until release is counted down, at most 40 seconds,
        // which bounds how long the toolkit stays blocked if release is never reached.
        Platform.runLater(() -> {
            blocked.countDown();
            try
            {
                release.await(40, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        // The detector starts only after the FX thread is known to be blocked.
        blocked.await();
        GraphicsCrashDetector.start();
        // Polls every 100 ms, up to 250 times or about 25 s, until the log exists and names the FX
        // thread.
        for (int i = 0; i < 250 && !(Files.exists(log) && Files.readString(log).contains("\"JavaFX Application Thread\"")); i++)
            Thread.sleep(100);
        // Released before the assertion, so a failed check does not leave the FX thread blocked
        // for later tests.
        release.countDown();
        String crash = Files.readString(log);
        assertTrue(crash.contains("\"JavaFX Application Thread\""));

        // the next start: a new detector finds the log, asks, submits the report, removes the file
        java.lang.reflect.Field thread = GraphicsCrashDetector.class.getDeclaredField("detectorThread");
        thread.setAccessible(true);
        // Clearing the private static detectorThread field by reflection resets the detector's
        // state before the second start.
        thread.set(null, null);
        BlockingQueue<Command> submitted = new LinkedBlockingQueue<>();
        // Records each command handed to the registry and runs it on a background thread, leaving
        // the test thread free to find and press the dialog button.
        ProjectRegistry.getInstance().started(AppType.PROFILER, command -> {
            submitted.add(command);
            BackgroundRunner.runInBackground(command);
        });
        try
        {
            GraphicsCrashDetector.start();
            assertFalse(Files.exists(log));
            // The first submitted command is taken before the dialog is answered; the CrashReport
            // is expected only after the OK press.
            assertNotNull(submitted.poll(5, TimeUnit.SECONDS));
            press(Messages.graphicsCrashDialogOkButtonText$);
            assertEquals(crash, ((CrashReport) submitted.poll(5, TimeUnit.SECONDS)).getText());
            GraphicsCrashDetector.stop();
        }
        finally
        {
            ProjectRegistry.getInstance().stopped(AppType.PROFILER);
        }
    }

    static void press(String text) throws InterruptedException
    {
        // Tries 100 times 100 ms apart, about 10 s, before giving up.
        for (int i = 0; i < 100; i++)
        {
            // Windows and scenes belong to the FX thread, so the search runs there through
            // SyncCall; it takes the first showing window with a dialog pane holding a button of
            // that text.
            Button button = SyncCall.callAndWait(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene().getRoot().lookup(".dialog-pane") != null)
                    .map(w -> (DialogPane) w.getScene().getRoot().lookup(".dialog-pane"))
                    .flatMap(p -> p.getButtonTypes().stream().filter(t -> t.getText().equals(text)).map(t -> (Button) p.lookupButton(t)))
                    .findFirst().orElse(null));
            if (button != null)
            {
                // Fired with runLater rather than inside callAndWait, so this thread does not wait
                // while the button's action runs.
                Platform.runLater(button::fire);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + text);
    }
}
