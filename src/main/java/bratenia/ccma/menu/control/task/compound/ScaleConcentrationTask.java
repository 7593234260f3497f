/*
 * Asks for a multiplication factor and applies it to the concentration of each selected compound
 * that has one. prepare builds a number range from the bounded scale limits and shows a dialog
 * whose OK button is enabled only while the typed text is valid. It stores the value in factor,
 * and the base then calls edit once per selected compound.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.numbers.NumberRange;
import bratenia.ccma.core.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.menu.ProjectContext;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Asks for a factor (within the scale limits) and multiplies the concentrations of the selected
 * assigned compounds by it.
 */
public final class ScaleConcentrationTask extends ProfileEdit
{
    /**
     * Written by prepare before any edit of the same run reads it.
     */
    private double factor;

    public ScaleConcentrationTask(ProjectContext context)
    {
        super(context, false);
    }

    @Override
    protected boolean prepare()
    {
        // The bounds come from ParameterRanges.tinyRangeBounded, and the range's own description
        // also labels the prompt.
        NumberRange range = NumberRange.ofDecimals(ParameterRanges.tinyRangeBounded.getMin(), ParameterRanges.tinyRangeBounded.getMax(), 0, 4);
        ModalDialog dialog = new ModalDialog(context.getOwnerWindow(), "Scale Concentration", null, false, true)
        {
            private NumberField field;

            @Override
            protected Region createContent()
            {
                field = new NumberField(range);
                // Re-checked on each text change, so OK is enabled only while the field holds a
                // valid value.
                field.textProperty().addListener(o -> getOkButton().setDisable(!field.isValid()));
                // OK starts disabled until the first edit makes the field valid.
                getOkButton().setDisable(true);
                return new VBox(8, new Label("Multiply the concentrations by (" + range.describe() + "):"), field);
            }

            @Override
            protected void onButtonPressed(ButtonBase button)
            {
                setResult(button == getOkButton() ? field.getValue() : null);
            }
        }.showDialog();
        if (dialog.isAborted() || dialog.getResult() == null)
            return false;
        // The cast holds because the only non-null result is field.getValue(), which is set when
        // OK is pressed.
        factor = (Double) dialog.getResult();
        return true;
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Example: a concentration of 2.5 scaled by 0.4 becomes 1.0. Unassigned compounds are
        // skipped, so scaling never gives a concentration to a compound that had none.
        if (transforms.isAssigned(compound))
            transforms.setConcentration(compound, Concentration.of(transforms.getConcentration(compound).getValue() * factor));
    }
}
