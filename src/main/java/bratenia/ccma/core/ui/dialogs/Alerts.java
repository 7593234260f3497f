package bratenia.ccma.core.ui.dialogs;

import bratenia.ccma.core.workspace.base.BaseContext;
import bratenia.utils.threads.BackgroundRunner;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.Window;

/**
 * Message boxes, callable from any thread: an error, warning or information text with OK.
 */
public final class Alerts
{
    public static final AlertType ERROR = AlertType.ERROR;
    public static final AlertType WARNING = AlertType.WARNING;
    public static final AlertType INFORMATION = AlertType.INFORMATION;

    private Alerts()
    {
    }

    /**
     * @param wait whether the caller waits until the user closes the box
     */
    public static void show(Window owner, String text, String title, AlertType kind, boolean wait)
    {
        // The alert is built inside the runnable, because JavaFX dialogs must be made on the
        // application thread.
        Runnable show = () -> {
            Alert alert = create(owner, text, title, kind);
            if (wait)
                alert.showAndWait();
            else
                alert.show();
        };
        // Waiting needs both parts: showAndWait holds the runnable until the box closes, and
        // runAndWait holds the caller until the runnable ends.
        if (wait)
            BackgroundRunner.runAndWait(show);
        else
            BackgroundRunner.run(show);
    }

    /** An error box over the context's window. */
    public static void showError(BaseContext context, String text, String title, boolean wait)
    {
        show(context.getOwnerWindow(), text, title, ERROR, wait);
    }

    static Alert create(Window owner, String text, String title, AlertType kind)
    {
        Alert alert = new Alert(kind, text);
        alert.initOwner(owner);
        alert.setTitle(title);
        // No header, so the text appears alone under the title.
        alert.setHeaderText(null);
        return alert;
    }
}
