/*
 * Lets the user pick one colour, starting from the focused compound's current display colour, and
 * stores it as the custom colour of each selected compound. prepare shows the dialog and keeps the
 * picked colour in a field. The ProfileEdit base then calls edit once per selected compound, so
 * prepare has to finish before any edit reads that field.
 */
package bratenia.ccma.menu.control.task.compound;

import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.session.SessionState;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Asks for a colour and gives it to the selected compounds as their custom colour.
 */
public final class ChooseColorTask extends ProfileEdit
{
    /**
     * Set by prepare and read by every edit call of the same run. When the dialog gives no colour
     * it is null, prepare returns false and no edit runs.
     */
    private Color color;

    public ChooseColorTask(ProjectContext context)
    {
        // false makes the edit go to the selected compounds rather than to every profiled one.
        super(context, false);
    }

    @Override
    protected boolean prepare()
    {
        SessionState state = context.getState();
        Color initial = state.getColorRegistry().getDisplayColor(state.getFocusedCompound(), state.getTransforms());
        ModalDialog dialog = new ModalDialog(context.getOwnerWindow(), "Choose Color", null, false, true)
        {
            private ColorPicker picker;

            @Override
            protected Region createContent()
            {
                picker = new ColorPicker(initial);
                return new VBox(8, new Label("Color of the selected compounds:"), picker);
            }

            @Override
            protected void onButtonPressed(ButtonBase button)
            {
                // Any button other than OK leaves the result null, which prepare treats as a
                // cancel.
                setResult(button == getOkButton() ? picker.getValue() : null);
            }
        }.showDialog();
        color = (Color) dialog.getResult();
        return !dialog.isAborted() && color != null;
    }

    @Override
    protected void edit(IdealTransforms transforms, Compound compound)
    {
        // Adding the compound first puts it in the profile, so a selected compound with no
        // transform yet can still carry the colour.
        transforms.add(compound);
        transforms.getStatus(compound).setCustomColor(CompoundColor.of(color));
    }
}
