/*
 * Offers each operation as a radio button in one toggle group, so only one can be selected. It
 * writes the chosen operation into the batch model as soon as a button is pressed.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.UiScale;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Batch edit wizard page for choosing the edit: star, pin, colour, scale concentrations or clear.
 */
final class OperationStep extends WizardStep
{
    /**
     * A LinkedHashMap keeps insertion order, so the buttons appear in the order the static block
     * puts them.
     */
    private static final Map<Operation, String> CHOICES = new LinkedHashMap<>();

    static
    {
        CHOICES.put(Operation.STAR, "Star the compounds");
        CHOICES.put(Operation.PIN, "Pin the compounds");
        CHOICES.put(Operation.COLOR, "Give the compounds a custom color");
        CHOICES.put(Operation.SCALE_CONC, "Scale the concentrations of the compounds");
        CHOICES.put(Operation.CLEAR, "Clear fits, stars, pins or custom colors");
    }

    OperationStep(Wizard wizard)
    {
        super("operationStep", wizard, "Choose what to do in each file.");
        BatchEditModel model = (BatchEditModel) wizard.getModel();
        ToggleGroup group = new ToggleGroup();
        VBox box = new VBox(UiScale.scale(1));
        CHOICES.forEach((operation, text) -> {
            RadioButton radio = new RadioButton(text);
            radio.setToggleGroup(group);
            // Preselects the button of the model's current operation, so the step opens showing
            // the model's choice.
            radio.setSelected(model.getOperation() == operation);
            radio.setOnAction(e -> model.setOperation(operation));
            box.getChildren().add(radio);
        });
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        getChildren().add(box);
        // The step counts as complete from the start, which leaves the operation the model already
        // holds as the choice.
        setComplete(true);
    }
}
