package bratenia.ccma.testing;

import bratenia.ccma.application.registry.open.OpenOptions;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.control.task.file.OpenSpectrumTask;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The Profiler's main window as the program builds it, for tests: file choosers answer with the
 * paths queued by {@link #chooseNext}, dialogs are answered by {@link #answerLater}.
 */
public final class TestWindow
{
    /**
     * Only one window stays open, because open hides the previous one.
     */
    private static TestWindow current;

    public final ProjectContext context;
    private final Deque<Path> choices = new ArrayDeque<>();

    private TestWindow()
    {
        TestSpectra.startFx();
        ProjectContext[] made = new ProjectContext[1];
        BackgroundRunner.runAndWait(() -> {
            made[0] = new ProjectContext(new Stage())
            {
                @Override
                public Path choose(FileChooser chooser, boolean save)
                {
                    // An empty queue gives null, as a cancelled chooser does.
                    return choices.poll();
                }
            };
            made[0].build();
            ((Stage) made[0].getOwnerWindow()).show();
            made[0].ready();
        });
        context = made[0];
    }

    /** A new window with the .cnx file opened (none when null); the previous test's window closes. */
    public static TestWindow open(Path cnx)
    {
        if (current != null)
            BackgroundRunner.runAndWait(() -> current.context.getOwnerWindow().hide());
        TestWindow window = new TestWindow();
        current = window;
        if (cnx != null)
            window.execute(new OpenSpectrumTask(window.context, new OpenOptions(cnx)));
        return window;
    }

    /** The next file chooser answers with this path. */
    public void chooseNext(Path path)
    {
        choices.add(path);
    }

    /** Executes the command as a menu action does and waits until it and what it started are done. */
    public void execute(Command command)
    {
        context.execute(command);
        waitIdle();
    }

    /** Waits until the command thread and the FX thread have nothing left to do. */
    public void waitIdle()
    {
        // Each round uses a marker command to wait for the command thread and an empty runnable to
        // wait for the FX thread. Rounds repeat because each side can hand work to the other, but
        // work chained deeper than four rounds is not waited for.
        for (int i = 0; i < 4; i++)
        {
            CountDownLatch done = new CountDownLatch(1);
            context.execute(new Command(false, false)
            {
                @Override
                public void run()
                {
                    done.countDown();
                }
            });
            try
            {
                // Each round waits at most 60 s.
                if (!done.await(60, TimeUnit.SECONDS))
                    throw new AssertionError("commands did not finish");
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            BackgroundRunner.runAndWait(() -> {});
        }
    }

    /** Presses the button with this text in the next dialog that shows it, from another thread. */
    public static void answerLater(String buttonText)
    {
        // This runs off the FX thread so that polling does not block it. It checks every 50 ms for
        // up to 30 s and gives up silently after that.
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end)
            {
                ButtonBase[] found = new ButtonBase[1];
                BackgroundRunner.runAndWait(() -> {
                    for (Window w : Window.getWindows())
                        if (w.isShowing() && found[0] == null && isDialog(w))
                            found[0] = find(w.getScene().getRoot(), buttonText);
                    if (found[0] != null)
                        found[0].fire();
                });
                if (found[0] != null)
                    return;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }, "answer " + buttonText);
        // As a daemon thread, an unanswered wait does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Whether the window is a modal dialog (not a main window or a busy dialog). */
    public static boolean isDialog(Window w)
    {
        // Main windows are not modal, so they never count as dialogs.
        return w instanceof Stage && ((Stage) w).getModality() != javafx.stage.Modality.NONE && w.getScene() != null;
    }

    private static ButtonBase find(Node node, String text)
    {
        // Disabled buttons are skipped, and a later round may find them enabled.
        if (node instanceof ButtonBase && text.equals(((ButtonBase) node).getText()) && !node.isDisabled())
            return (ButtonBase) node;
        if (node instanceof Parent)
            for (Node child : ((Parent) node).getChildrenUnmodifiable())
            {
                ButtonBase b = find(child, text);
                if (b != null)
                    return b;
            }
        return null;
    }
}
