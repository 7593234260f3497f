/*
 * Shows a small utility window while long work runs and lets that work see whether the user
 * stopped it. show() builds the label, the bar and the optional button through
 * BackgroundRunner.runAndWait and hands back the dialog. The work then reports through
 * getProgress() and polls getStatus(). setText, setProgressVisible and close queue their changes
 * with runLater. NO_DIALOG never builds its widgets, so those methods do nothing on it and its
 * monitor stays uncancelled.
 */
package bratenia.ccma.core.ui.dialogs.busy;

import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.utils.tasks.QpConstraints;
import bratenia.utils.tasks.QpProblem;
import bratenia.utils.threads.BackgroundRunner;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * A small window that shows long work: a text, optionally a progress bar, and a Stop or Cancel
 * button that the work reads through getStatus(). Callable from any thread.
 */
public class BusyDialog
{
    public enum Buttons
    {
        NONE, STOP, CANCEL
    }

    /** The work's progress, 0 to 1. */
    public final class Progress implements QpProblem
    {
        @Override
        public void setProgress(double fraction)
        {
            // The bar is null on NO_DIALOG, so progress sent to it is dropped. Otherwise the
            // change is queued, so the working thread may report at any time.
            if (bar != null)
                BackgroundRunner.runLater(() -> bar.setProgress(fraction));
        }
    }

    /** Whether the user stopped the work. */
    public final class Monitor implements QpConstraints
    {
        @Override
        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /** A dialog that shows nothing, for work that needs none. */
    public static final BusyDialog NO_DIALOG = new BusyDialog();

    private final Progress progress = new Progress();
    private final Monitor monitor = new Monitor();
    /**
     * Volatile because the button and window handlers set it while the working thread reads it
     * through Monitor. Once it is set, nothing clears it.
     */
    private volatile boolean cancelled;
    private Stage stage;
    private Label label;
    private ProgressBar bar;

    private BusyDialog()
    {
    }

    public static BusyDialog show(String text, Window owner, Buttons buttons, boolean progressVisible)
    {
        BusyDialog dialog = new BusyDialog();
        BackgroundRunner.runAndWait(() -> {
            dialog.label = new Label(text);
            dialog.bar = new ProgressBar(0);
            dialog.bar.setMaxWidth(Double.MAX_VALUE);
            // Hiding the bar and unmanaging it together means an absent bar takes no room in the
            // box.
            dialog.bar.setVisible(progressVisible);
            dialog.bar.setManaged(progressVisible);
            VBox box = new VBox(UiScale.scale(0.5), dialog.label, dialog.bar);
            if (buttons != Buttons.NONE)
            {
                Button button = new Button(buttons == Buttons.STOP ? "Stop" : "Cancel");
                // Pressing only raises the flag; the work has to poll getStatus() and end by
                // itself. Disabling the button makes a second press impossible.
                button.setOnAction(e -> {
                    dialog.cancelled = true;
                    button.setDisable(true);
                });
                box.getChildren().add(button);
            }
            box.setPadding(new Insets(UiScale.scale(1)));
            box.setMinWidth(UiScale.scale(20));
            dialog.stage = new Stage(StageStyle.UTILITY);
            dialog.stage.initOwner(owner);
            dialog.stage.setScene(new Scene(box));
            // Closing the window counts as a stop, even when no button is shown.
            dialog.stage.setOnCloseRequest(e -> dialog.cancelled = true);
            dialog.stage.show();
        });
        return dialog;
    }

    public void setText(String text)
    {
        if (label != null)
            BackgroundRunner.runLater(() -> label.setText(text));
    }

    public void setProgressVisible(boolean visible)
    {
        if (bar != null)
            BackgroundRunner.runLater(() -> {
                bar.setVisible(visible);
                bar.setManaged(visible);
            });
    }

    public Progress getProgress()
    {
        return progress;
    }

    public Monitor getStatus()
    {
        return monitor;
    }

    public void close()
    {
        // Only hides the stage and leaves the cancelled flag as it is.
        if (stage != null)
            BackgroundRunner.runLater(stage::hide);
    }
}
