/*
 * Offers the compounds of the chosen libraries that are listed, each once and sorted by name, as
 * check boxes. A box starts ticked when its compound is selected in the main window. Every tick
 * and every change of radio button calls update, which writes the compound source and the compound
 * set into the batch model and marks the step complete or not. For the legacy autofit the "all
 * profiled" choice is hidden and only ticked compounds can be chosen.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.common.model.sets.CompoundSet;
import bratenia.ccma.common.model.sets.CompoundSource;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.panes.status.SpectrumInfo;
import bratenia.ccma.menu.ProjectContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Batch wizard page for choosing the compounds to work on: all profiled compounds of each file
 * (not for the legacy autofit), or the compounds ticked from the chosen libraries (those
 * selected in the main window start ticked).
 */
final class CompoundSelectionStep extends WizardStep
{
    /**
     * One fixed id is used for every chosen-compound set that update builds, so each rebuild
     * stands for the same set.
     */
    private static final UUID CHOSEN_ID = UUID.fromString("5b0f3c1e-7d1a-4f55-9a57-2b4c1e0d9a11");

    private final RadioButton allRadio = new RadioButton("All profiled compounds of each file");
    private final RadioButton chosenRadio = new RadioButton("Only the compounds ticked below:");
    /**
     * Insertion order follows the name sort, so the ticked set that goes into the model is in name
     * order too.
     */
    private final Map<Compound, BooleanProperty> ticks = new LinkedHashMap<>();

    CompoundSelectionStep(ProjectContext context, Wizard wizard, SortedSet chosenLibraries)
    {
        super("compoundSelectionStep", wizard, "Choose the compounds to work on.");
        // The LinkedHashSet keeps a compound that several libraries offer only once.
        Set<Compound> offered = new LinkedHashSet<>();
        for (CompoundSource library : (SortedSet<CompoundSource>) chosenLibraries)
            if (library.isListed())
                offered.addAll(library.getCompounds());
        List<Compound> sorted = new ArrayList<>(offered);
        sorted.sort(Comparator.comparing(Compound::getName));
        Set<Compound> selection = context.getState().getSelection();
        for (Compound compound : sorted)
        {
            // The initial tick comes from the main window's current selection.
            BooleanProperty tick = new SimpleBooleanProperty(selection.contains(compound));
            tick.addListener(o -> update());
            ticks.put(compound, tick);
        }
        ListView<Compound> list = new ListView<>();
        list.getItems().setAll(sorted);
        // Each cell's check box is bound to that compound's tick property, so ticking in the list
        // changes the map and triggers update.
        list.setCellFactory(CheckBoxListCell.forListView(ticks::get, new StringConverter<Compound>()
        {
            @Override
            public String toString(Compound compound)
            {
                return compound.getName();
            }

            @Override
            public Compound fromString(String text)
            {
                throw new UnsupportedOperationException();
            }
        }));
        list.setPrefSize(UiScale.scale(24), UiScale.scale(14));
        // The list is disabled, not cleared, while "all" is chosen, so the ticks survive a switch
        // back.
        list.disableProperty().bind(allRadio.selectedProperty());
        ToggleGroup group = new ToggleGroup();
        group.getToggles().addAll(allRadio, chosenRadio);
        // the legacy autofit fits chosen compounds only
        boolean legacy = ((BatchEditModel) wizard.getModel()).getOperation() == BatchEditModel.Operation.LEGACYAUTO_FIT;
        allRadio.setVisible(!legacy);
        allRadio.setManaged(!legacy);
        (legacy ? chosenRadio : allRadio).setSelected(true);
        group.selectedToggleProperty().addListener(o -> update());
        getChildren().add(new VBox(UiScale.scale(0.75), allRadio, chosenRadio, list));
        // Runs once at the end, so the model holds a source and compounds before the user changes
        // anything.
        update();
    }

    private void update()
    {
        BatchEditModel model = (BatchEditModel) getWizard().getModel();
        Set<Compound> ticked = new LinkedHashSet<>();
        ticks.forEach((compound, tick) -> {
            if (tick.get())
                ticked.add(compound);
        });
        boolean all = allRadio.isSelected();
        model.setCompoundSrc(all ? BatchEditModel.ALL_PROFILED_SET : new CompoundSet(CHOSEN_ID, "Chosen compounds", ticked));
        // The compounds are null when all profiled compounds are chosen; otherwise they are the
        // ticked ones.
        model.setCompounds(all ? null : ticked);
        // Choosing "ticked only" with nothing ticked shows an error and marks the step incomplete.
        boolean valid = all || !ticked.isEmpty();
        setStatusMessage(valid ? null : new SpectrumInfo("Tick at least one compound.", Severity.ERR));
        setComplete(valid);
    }
}
