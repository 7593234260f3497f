/*
 * Shows the one setting the chosen operation needs and writes edits straight into the batch model.
 * It re-evaluates itself whenever the model's operation changes. For COLOR and SCALE_CONC the
 * matching box is shown; for any other operation the step marks itself not applicable.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.batchedit.wizard.BatchEditModel.ModelProperty;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.core.numbers.NumberRange;
import bratenia.ccma.core.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.panes.status.SpectrumInfo;

import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Batch edit wizard page for the setting of the chosen edit: the custom colour for COLOR, the
 * factor for SCALE_CONC. It applies to those two only (the clear options have their own step).
 */
final class OperationSettingsStep extends WizardStep
{
    /**
     * This field's isValid and getErrorMessage decide whether the step may complete.
     */
    private final NumberField scaleField = new NumberField(NumberRange.ofDecimals(0.001, 1000.0, 1, 4));
    private final VBox colorBox;
    private final VBox scaleBox;
    private final ChangeListener2 modelListener = model -> refreshState();

    OperationSettingsStep(Wizard wizard)
    {
        super("operationSettingsStep", wizard, "Choose the setting of the edit.");
        BatchEditModel model = model();
        ColorPicker colorPicker = new ColorPicker(model.getCustomColor());
        colorPicker.setOnAction(e -> model.setCustomColor(colorPicker.getValue()));
        scaleField.setValue(model.getScaleAmount());
        scaleField.setPrefColumnCount(8);
        // The model receives a factor only while the text is valid, so an invalid entry leaves the
        // last valid factor in the model. refreshState still runs on every edit, so the status
        // shows the field's error.
        scaleField.textProperty().addListener((o, before, text) -> {
            if (scaleField.isValid())
                model.setScaleAmount(((Number) scaleField.getValue()).doubleValue());
            refreshState();
        });
        colorBox = new VBox(UiScale.scale(0.5), new Label("The custom color the compounds get:"), colorPicker);
        scaleBox = new VBox(UiScale.scale(0.5), new Label("The factor the concentrations are multiplied by:"), scaleField);
        VBox box = new VBox(UiScale.scale(1), colorBox, scaleBox);
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(box);
        model.addListener(modelListener, ModelProperty.EDIT_OPERATION);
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

    private void refreshState()
    {
        Operation operation = model().getOperation();
        // The step applies only to COLOR and SCALE_CONC. Each box is visible and managed only for
        // its own operation, so a hidden box takes no layout space.
        setApplicable(operation == Operation.COLOR || operation == Operation.SCALE_CONC);
        colorBox.setVisible(operation == Operation.COLOR);
        colorBox.setManaged(operation == Operation.COLOR);
        scaleBox.setVisible(operation == Operation.SCALE_CONC);
        scaleBox.setManaged(operation == Operation.SCALE_CONC);
        // Only SCALE_CONC depends on the field: with COLOR chosen, the step is complete and shows
        // no status message even if the factor text is invalid.
        boolean valid = operation != Operation.SCALE_CONC || scaleField.isValid();
        setStatusMessage(valid ? null : new SpectrumInfo(scaleField.getErrorMessage(false), Severity.ERR));
        setComplete(valid);
    }
}
