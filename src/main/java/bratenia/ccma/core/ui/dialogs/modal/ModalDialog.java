package bratenia.ccma.core.ui.dialogs.modal;

import bratenia.ccma.app.ui.controls.preview.PreviewPanel;
import bratenia.ccma.app.ui.dialog.base.ButtonPosition;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.utils.threads.BackgroundRunner;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A modal dialog with OK and Cancel. Subclasses build the content in createContent(), which runs
 * when the dialog is first shown, and hear every button in onButtonPressed(); OK and Cancel then
 * close the dialog, other buttons do not. showDialog() may be called from any thread and returns
 * when the dialog is closed.
 */
public abstract class ModalDialog
{
    /** Messages shown under the dialog's content. */
    public static final class MessagePane extends VBox
    {
        public void clear()
        {
            getChildren().clear();
        }

        public void addMessage(String text, Severity severity)
        {
            Label label = new Label(text);
            label.setWrapText(true);
            // Any other severity keeps the default text colour.
            label.setStyle(severity == Severity.ERR ? "-fx-text-fill: firebrick" : severity == Severity.OK ? "-fx-text-fill: darkgreen" : "");
            getChildren().add(label);
        }
    }

    private final Window owner;
    private final String title;
    private final Image icon;
    private final boolean resizable;
    private final Button okButton = new Button("OK");
    private final Button cancelButton = new Button("Cancel");
    private final HBox leftButtons = new HBox(UiScale.scale(0.5));
    private final MessagePane messagePane = new MessagePane();
    private PreviewPanel previewPanel;
    private Stage stage;
    private Object result;
    /**
     * Stays true until close() runs, so a dialog that never closed counts as aborted.
     */
    private boolean aborted = true;
    private boolean closed;

    /**
     * @param icon the window icon, or null
     * @param resizable whether the user may resize the dialog
     * @param cancellable whether the dialog has a Cancel button
     */
    protected ModalDialog(Window owner, String title, Image icon, boolean resizable, boolean cancellable)
    {
        this.owner = owner;
        this.title = title;
        this.icon = icon;
        this.resizable = resizable;
        // OK answers Enter and Cancel answers Escape.
        okButton.setDefaultButton(true);
        okButton.setOnAction(e -> press(okButton, false));
        cancelButton.setCancelButton(true);
        cancelButton.setVisible(cancellable);
        // Hidden and unmanaged when not cancellable, so it takes no space. The window's close
        // request still closes as cancelled.
        cancelButton.setManaged(cancellable);
        cancelButton.setOnAction(e -> press(cancelButton, true));
    }

    protected abstract Region createContent();

    /** Hook: the dialog is closing. */
    protected void onClose()
    {
    }

    /** Hook: the dialog has closed; release what it holds. */
    protected void dispose()
    {
    }

    /** Hook: a button was pressed. */
    protected void onButtonPressed(ButtonBase button)
    {
    }

    private void press(Button button, boolean cancel)
    {
        // The hook runs before closing, so it can still read fields and set the result.
        onButtonPressed(button);
        close(cancel);
    }

    protected Button addButton(String text, String tooltip, ButtonPosition position)
    {
        Button button = new Button(text);
        if (tooltip != null)
            button.setTooltip(new Tooltip(tooltip));
        // Extra buttons only call the hook and never close the dialog.
        button.setOnAction(e -> onButtonPressed(button));
        leftButtons.getChildren().add(button);
        return button;
    }

    protected Button getOkButton()
    {
        return okButton;
    }

    protected MessagePane getMessagePane()
    {
        return messagePane;
    }

    /** A preview beside the content, shown when the dialog asked for it while creating its content. */
    protected PreviewPanel getPreviewPanel()
    {
        // Created on first request. It is placed beside the content only if requested before
        // showDialog reads previewPanel, that is, in createContent.
        if (previewPanel == null)
            previewPanel = new PreviewPanel();
        return previewPanel;
    }

    protected PreviewPanel getPlotPanel()
    {
        // The same panel as getPreviewPanel.
        return getPreviewPanel();
    }

    protected void setResult(Object result)
    {
        this.result = result;
    }

    public Object getResult()
    {
        return result;
    }

    protected void setAborted(boolean aborted)
    {
        this.aborted = aborted;
    }

    public boolean isAborted()
    {
        return aborted;
    }

    /** Closes the dialog, once; cancelled marks it aborted. */
    protected void close(boolean cancelled)
    {
        // OK, Cancel and the window's close request can each get here, so the hooks run once.
        if (closed)
            return;
        closed = true;
        // Overrides any earlier setAborted call.
        aborted = cancelled;
        onClose();
        if (stage != null)
            stage.hide();
        // dispose runs after onClose and after the stage is hidden.
        dispose();
    }

    public ModalDialog showDialog()
    {
        BackgroundRunner.runAndWait(() -> {
            stage = new Stage();
            stage.initOwner(owner);
            // Without an owner it blocks every window of the application, otherwise only the
            // owner.
            stage.initModality(owner == null ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
            stage.setTitle(title);
            stage.setResizable(resizable);
            if (icon != null)
                stage.getIcons().add(icon);
            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);
            HBox buttons = new HBox(UiScale.scale(0.5), leftButtons, spacer, okButton, cancelButton);
            VBox bottom = new VBox(UiScale.scale(0.5), messagePane, buttons);
            // createContent runs on every showDialog call, and previewPanel is read right after
            // it.
            Region content = createContent();
            BorderPane root = new BorderPane(content, null, previewPanel, bottom, null);
            root.setPadding(new Insets(UiScale.scale(1)));
            BorderPane.setMargin(bottom, new Insets(UiScale.scale(1), 0, 0, 0));
            stage.setScene(new Scene(root));
            // Resizes the window whenever messages are added or cleared, so they are not cut off.
            messagePane.getChildren().addListener((javafx.collections.ListChangeListener<javafx.scene.Node>) c -> stage.sizeToScene());
            // The window's close button counts as Cancel, even when Cancel is hidden.
            stage.setOnCloseRequest(e -> close(true));
            // Blocks until the stage is hidden, so showDialog returns only after the dialog
            // closed.
            stage.showAndWait();
        });
        return this;
    }
}
