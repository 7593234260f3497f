package bratenia.ccma.core.ui.dialogs;

import javafx.scene.control.Alert.AlertType;
import javafx.stage.Window;

/**
 * Message boxes of the shared view commands; they are the boxes of {@link Alerts}.
 */
public final class MessageDialogs
{
    /**
     * The same value as Alerts.WARNING, so callers of either class pass one kind.
     */
    public static final AlertType WARNING = Alerts.WARNING;

    private MessageDialogs()
    {
    }

    /**
     * Passes every argument unchanged to Alerts.show.
     */
    public static void showMessage(Window owner, String text, String title, AlertType kind, boolean wait)
    {
        Alerts.show(owner, text, title, kind, wait);
    }
}
