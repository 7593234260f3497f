package bratenia.ccma.core.ui.dialogs.progress;

import bratenia.ccma.core.ui.layout.UiScale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;

/**
 * Shows that work is under way: its text, in INDETERMINATE mode a running bar, and a Stop
 * button when the work can be stopped.
 */
public final class ProgressDisplay extends HBox
{
    public enum Mode
    {
        NONE, INDETERMINATE
    }

    private final ProgressBar bar = new ProgressBar(ProgressBar.INDETERMINATE_PROGRESS);
    private final Label text = new Label();
    private final Button stop = new Button("Stop");

    public ProgressDisplay()
    {
        super(UiScale.scale(0.5));
        setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(bar, text, stop);
        // Starts hidden, because there is no message.
        show(null, Mode.NONE, null);
    }

    /**
     * Shows the work's text (null hides the display); onStop, when not null, is run by the Stop
     * button.
     */
    public void show(String message, Mode mode, Runnable onStop)
    {
        // Uses setVisible only, so a hidden display still keeps its space in the layout.
        setVisible(message != null);
        text.setText(message);
        bar.setVisible(mode == Mode.INDETERMINATE);
        bar.setManaged(mode == Mode.INDETERMINATE);
        stop.setVisible(onStop != null);
        stop.setManaged(onStop != null);
        // Re-enabled on every call, since a press leaves it disabled until the next show.
        stop.setDisable(false);
        stop.setOnAction(e -> {
            // Disabled first, so a second press cannot run onStop again.
            stop.setDisable(true);
            onStop.run();
        });
    }
}
