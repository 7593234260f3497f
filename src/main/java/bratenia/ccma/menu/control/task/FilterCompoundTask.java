/*
 * Asks in a modal dialog for a list of ppm regions, then gives the compound table a predicate that
 * keeps a compound only when a cluster centre of its library model lies in one of those regions.
 * An empty list sets a null filter instead. Cancelling the dialog, or any button other than OK,
 * leaves the table's filter as it was and marks the command cancelled.
 */
package bratenia.ccma.menu.control.task;

import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.ui.controls.fields.RegionListField;
import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.utils.commands.Command;
import bratenia.utils.ranges.Region2;
import bratenia.utils.threads.BackgroundRunner;

import java.util.function.Predicate;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Shows only the compounds with a cluster in the ppm regions the user gives; no regions shows all.
 */
public class FilterCompoundTask extends Command
{
    private final ProjectContext context;

    public FilterCompoundTask(ProjectContext context)
    {
        super(false, false);
        this.context = context;
    }

    @Override
    public void run()
    {
        super.run();
        ModalDialog dialog = new ModalDialog(context.getOwnerWindow(), "Filter Compounds by Location", null, false, true)
        {
            private final RegionListField field = new RegionListField(new Region2[0], Region2.DEFAULT);

            @Override
            protected Region createContent()
            {
                // Checks validity again on every edit and disables OK while the text is not a
                // valid region list.
                field.textProperty().addListener(o -> getOkButton().setDisable(!field.isValid()));
                return new VBox(8, new Label("Show compounds with a cluster in (ppm, e.g. 1.0-1.5, 3.9-4.2; empty shows all):"), field);
            }

            @Override
            protected void onButtonPressed(ButtonBase button)
            {
                // Any button but OK gives a null result, which the caller treats as a cancel.
                setResult(button == getOkButton() ? field.getValue() : null);
            }
        }.showDialog();
        Region2[] regions = (Region2[]) dialog.getResult();
        if (dialog.isAborted() || regions == null)
        {
            setCancelled(true);
            return;
        }
        CompoundLibrary library = context.getState().getLibrary();
        // Compounds without a library model never pass. Example: with regions 1.0-1.5 and 3.9-4.2,
        // a model with centres 2.1 and 4.0 passes on its second centre, and one with only 2.1 is
        // hidden.
        Predicate<Compound> filter = regions.length == 0 ? null : compound -> {
            PeakModel model = library.getModel(compound);
            if (model != null)
                for (int i = 0; i < model.getPeakCount(); i++)
                    for (Region2 r : regions)
                        if (r.contains(model.getCentre(i, true)))
                            return true;
            return false;
        };
        // The filter is set through runAndWait, so the command ends only after the table has it.
        BackgroundRunner.runAndWait(() -> context.getTable().setFilter(filter));
    }
}
