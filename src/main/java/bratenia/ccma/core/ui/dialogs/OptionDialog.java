package bratenia.ccma.core.ui.dialogs;

import bratenia.utils.threads.BackgroundRunner;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Asks the user to choose one of several options; callable from any thread.
 */
public final class OptionDialog
{
    public static final AlertType WARNING = AlertType.WARNING;
    public static final AlertType QUESTION = AlertType.CONFIRMATION;

    private OptionDialog()
    {
    }

    /**
     * @param owner the owner window, or null
     * @param resizable whether the box may be resized
     * @return the very option string chosen, or null when the box was closed without a choice
     */
    public static Object showOptions(Window owner, String message, String title, AlertType kind, boolean resizable, String... options)
    {
        // A one-element array, because the lambda cannot assign a local. It stays null unless a
        // button matched.
        Object[] answer = new Object[1];
        BackgroundRunner.runAndWait(() -> {
            Alert alert = Alerts.create(owner, message, title, kind);
            alert.setResizable(resizable);
            ButtonType[] buttons = new ButtonType[options.length];
            // Only the last option gets CANCEL_CLOSE, which makes it the box's cancel button. With
            // "Yes", "No", "Cancel", only "Cancel" has it.
            for (int i = 0; i < options.length; i++)
                buttons[i] = new ButtonType(options[i], i == options.length - 1 ? ButtonData.CANCEL_CLOSE : ButtonData.OTHER);
            alert.getButtonTypes().setAll(buttons);
            alert.showAndWait().ifPresent(chosen -> {
                // Compares by identity with the ButtonTypes made here, so the result is the very
                // element of options.
                for (int i = 0; i < options.length; i++)
                    if (chosen == buttons[i])
                        answer[0] = options[i];
            });
        });
        return answer[0];
    }
}
