/*
 * Builds a labelled row holding a read-only field and a Browse button. The button opens a new
 * chooser from the config, for one file or many depending on the mode. A choice replaces the
 * observable selection, whose listener rewrites the field as the chosen file names joined by
 * commas, and then notifies the handler. Cancelling leaves both the selection and the handler
 * untouched.
 */
package bratenia.ccma.core.ui.panes;

import bratenia.ccma.core.ui.files.FileChooserConfig;
import bratenia.ccma.core.ui.layout.UiScale;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * A prompt, the names of the chosen files and a button that opens the file chooser; a choice is
 * announced to the handler set with setOnChoose.
 */
public class FileChooserField extends VBox
{
    public enum Mode
    {
        FILE_OPEN, MULTI_OPEN
    }

    private final FileChooserConfig config;
    private final Mode mode;
    /**
     * Shared state behind the field text and the getters; any change to it, also one made through
     * getSelectedFiles, rewrites the names shown.
     */
    private final ObservableList<Path> selected = FXCollections.observableArrayList();
    private EventHandler<ActionEvent> onChoose;

    public FileChooserField(String prompt, FileChooserConfig config, Mode mode)
    {
        super(UiScale.scale(0.25));
        this.config = config;
        this.mode = mode;
        TextField names = new TextField();
        names.setEditable(false);
        names.setPrefColumnCount(36);
        HBox.setHgrow(names, Priority.ALWAYS);
        selected.addListener((InvalidationListener) o ->
                names.setText(selected.stream().map(p -> p.getFileName().toString()).collect(Collectors.joining(", "))));
        Button browse = new Button("Browse...");
        browse.setOnAction(e -> browse());
        getChildren().addAll(new Label(prompt), new HBox(UiScale.scale(0.5), names, browse));
    }

    private void browse()
    {
        FileChooser chooser = config.createChooser();
        // A field not yet in a scene opens the chooser with no owner.
        javafx.stage.Window owner = getScene() == null ? null : getScene().getWindow();
        List<File> files;
        if (mode == Mode.MULTI_OPEN)
            files = chooser.showOpenMultipleDialog(owner);
        else
        {
            File file = chooser.showOpenDialog(owner);
            files = file == null ? null : Collections.singletonList(file);
        }
        if (files == null || files.isEmpty())
            return;
        // Only the first file's path is handed to the config, and that happens before the
        // selection is replaced.
        config.chosen(files.get(0).toPath());
        // setAll replaces the list in one change, so the names are rewritten once.
        selected.setAll(files.stream().map(File::toPath).collect(Collectors.toList()));
        // The handler runs after the selection is set, so it can read getSelectedFile; its event
        // has this field as both source and target.
        if (onChoose != null)
            onChoose.handle(new ActionEvent(this, this));
    }

    /** The handler told when the user chose files; null for none. */
    public void setOnChoose(EventHandler<ActionEvent> handler)
    {
        onChoose = handler;
    }

    /** The (first) chosen file, or null. */
    public Path getSelectedFile()
    {
        return selected.isEmpty() ? null : selected.get(0);
    }

    /** The chosen files, live. */
    public ObservableList<Path> getSelectedFiles()
    {
        return selected;
    }
}
