/*
 * Lists the model's .cnx files and offers the options that fit the operation. A model listener
 * calls refreshState whenever the files, the operation or the compound source change, and the same
 * method runs once at construction. The check boxes write straight into the model; refreshState
 * sets them back from the model and decides which ones are shown. The listener must be removed
 * through dispose.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.batchedit.wizard.BatchEditModel.ModelProperty;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.panes.status.SpectrumInfo;

import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

/**
 * Batch wizard page showing the .cnx files found and the options the operation has: ignore
 * existing fits (the autofits; for an import: replace compounds a file has profiled already) and
 * wipe each profile before importing.
 */
final class FileReviewStep extends WizardStep
{
    private final Label filesLabel = new Label();
    private final ListView<Path> files = new ListView<>();
    private final CheckBox ignoreFit = new CheckBox();
    private final CheckBox wipe = new CheckBox("Wipe each file's profile before importing");
    /**
     * Kept in a field so that the same instance can be removed in dispose.
     */
    private final ChangeListener2 modelListener = model -> refreshState();

    FileReviewStep(Wizard wizard)
    {
        super("fileReviewStep", wizard, "Check the files and the options.");
        // A click writes the box's state into the model at once.
        ignoreFit.setOnAction(e -> model().setAutoFitIgnoreFit(ignoreFit.isSelected()));
        wipe.setOnAction(e -> model().setWipeProfileBeforeImporting(wipe.isSelected()));
        files.setPrefSize(UiScale.scale(36), UiScale.scale(10));
        getChildren().add(new VBox(UiScale.scale(0.75), filesLabel, files, ignoreFit, wipe));
        model().addListener(modelListener, ModelProperty.CNX_FILES, ModelProperty.EDIT_OPERATION, ModelProperty.COMPOUND_SRC);
        refreshState();
    }

    @Override
    protected void dispose()
    {
        model().removeListener(modelListener);
    }

    private BatchEditModel model()
    {
        return (BatchEditModel) getWizard().getModel();
    }

    /**
     * Hiding the node and also unmanaging it lets the layout close up the space it took.
     */
    private static void show(Node node, boolean shown)
    {
        node.setVisible(shown);
        node.setManaged(shown);
    }

    private void refreshState()
    {
        BatchEditModel model = model();
        Operation operation = model.getOperation();
        boolean importing = operation == Operation.IMPORT_PROFILE;
        // the import works on the compounds of the source profile
        if (importing)
            model.setCompounds(model.getCompoundSrc().getCompounds());
        files.getItems().setAll(model.getCnxFiles());
        filesLabel.setText(operation == Operation.AUTO_FIT ? "These CNX files are fitted; each fit is written next to its file:"
                : "These CNX files are read, changed and written back:");
        ignoreFit.setText(importing ? "Replace the compounds a file has profiled already" : "Ignore existing fits and fit again");
        // Both boxes are reset from the model on each refresh, so they always show its values.
        ignoreFit.setSelected(model.isAutoFitIgnoreFit());
        wipe.setSelected(model.isWipeProfileBeforeImporting());
        // The ignore/replace box is shown for the import and both autofits; the wipe box is shown
        // for the import only.
        show(ignoreFit, importing || operation == Operation.AUTO_FIT || operation == Operation.LEGACYAUTO_FIT);
        show(wipe, importing);
        boolean found = !model.getCnxFiles().isEmpty();
        setStatusMessage(found ? null : new SpectrumInfo("No CNX files were found: go back and choose some.", Severity.ERR));
        // An empty file list marks the step incomplete and tells the user to go back.
        setComplete(found);
    }
}
