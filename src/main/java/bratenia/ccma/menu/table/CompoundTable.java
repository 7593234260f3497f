package bratenia.ccma.menu.table;

import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.table.TableView;
import bratenia.ccma.menu.session.SessionState;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The compound table: the profiled compounds and those listed from the library, with name,
 * concentration in the session's unit, flags and colour. A filter may hide rows; the selection is
 * the session's.
 */
public class CompoundTable extends TableView<Compound>
{
    /**
     * Listed compounds shown beside the profiled ones. The set is replaced, never changed in
     * place, and a new spectrum empties it.
     */
    private final SessionState state;
    private final ObservableList<Compound> listed = FXCollections.observableArrayList();
    private final FilteredList<Compound> visible = new FilteredList<>(listed);
    private Set<Compound> extra = new LinkedHashSet<>();

    public CompoundTable(SessionState state)
    {
        this.state = state;
        setItems(visible);
        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        TableColumn<Compound, String> name = new TableColumn<>("Compound");
        // Cell values are snapshots that do not follow the model, which is why reload() ends with
        // refresh().
        name.setCellValueFactory(c -> new ReadOnlyStringWrapper(c.getValue().getName()));
        name.setPrefWidth(160);
        addColumn(name);
        TableColumn<Compound, String> conc = new TableColumn<>("Concentration");
        conc.setCellValueFactory(c -> new ReadOnlyStringWrapper(concentrationText(c.getValue())));
        conc.setPrefWidth(120);
        addColumn(conc);
        TableColumn<Compound, String> flags = new TableColumn<>("Flags");
        flags.setCellValueFactory(c -> new ReadOnlyStringWrapper(flagText(c.getValue())));
        addColumn(flags);
        TableColumn<Compound, Color> colour = new TableColumn<>("Color");
        colour.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(state.getColorRegistry().getDisplayColor(c.getValue(), state.getTransforms())));
        colour.setCellFactory(column -> new TableCell<>()
        {
            @Override
            protected void updateItem(Color item, boolean empty)
            {
                super.updateItem(item, empty);
                setGraphic(empty || item == null ? null : new Rectangle(24, 10, item));
            }
        });
        addColumn(colour);
        // The session gets a copy of the selection, so later row changes do not alter the set it
        // holds.
        getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<Compound>) c ->
                state.setSelection(new LinkedHashSet<>(getSelectionModel().getSelectedItems()), getFocusModel().getFocusedItem()));
        // the focus moves after the selection (and again when a reload selects the rows anew)
        getFocusModel().focusedItemProperty().addListener((o, before, focused) ->
                state.setSelection(new LinkedHashSet<>(getSelectionModel().getSelectedItems()), focused));
        state.addChangeListener(change -> {
            // The listed compounds are dropped before the reload below, so a new spectrum starts
            // with only its profiled compounds.
            if (change == SessionState.Change.SPECTRUM)
                extra = new LinkedHashSet<>();
            // No reload on a selection change: reload() selects rows again, and that would set the
            // session's selection once more through the listeners above.
            if (change != SessionState.Change.SELECTION && change != SessionState.Change.DIRTY && change != SessionState.Change.COMMAND)
                reload();
        });
    }

    /** The concentration in the session's unit, empty when the compound has none. */
    public String concentrationText(Compound compound)
    {
        IdealTransforms t = state.getTransforms();
        if (t == null || !t.isAssigned(compound))
            return "";
        // A compound with no known molar mass passes 0.0 to the unit conversion.
        Double mass = state.getLibrary().getMolarMasses().get(compound);
        double value = state.getConcentrationUnit().fromMillimolar(t.getConcentration(compound).getValue(), mass == null ? 0.0 : mass);
        // Locale.ROOT keeps a '.' decimal point whatever the default locale; 1.5 prints as "1.5000
        // " followed by the unit label.
        return String.format(Locale.ROOT, "%.4f %s", value, state.getConcentrationUnit().getLabel());
    }

    /** Star, pin, fitted and marked flags as text. */
    public String flagText(Compound compound)
    {
        IdealTransforms t = state.getTransforms();
        if (t == null || !t.contains(compound))
            return "";
        // Flags always come in the order star, P, F, M; a starred, fitted compound shows "★F".
        return (t.getStatus(compound).isStarred() ? "\u2605" : "") + (t.getStatus(compound).isPinned() ? "P" : "")
                + (t.getConcentration(compound).isFitted() ? "F" : "") + (t.isMarked(compound) ? "M" : "");
    }

    /** Lists these compounds beside the profiled ones; the order is kept. */
    public void list(Collection<Compound> compounds)
    {
        extra = new LinkedHashSet<>(compounds);
        reload();
    }

    /** Rebuilds the rows from the profile and the listed compounds, keeping the selection. */
    public void reload()
    {
        // Listed compounds come first. A profiled compound already listed keeps its listed
        // position and appears once.
        Set<Compound> rows = new LinkedHashSet<>(extra);
        if (state.getTransforms() != null)
            rows.addAll(state.getTransforms().getCompounds());
        // Without a spectrum the table stays empty, even when compounds are listed.
        if (state.getSpectrum() == null)
            rows.clear();
        // The selection is copied because it is a live list and setAll below changes it.
        List<Compound> selected = List.copyOf(getSelectionModel().getSelectedItems());
        listed.setAll(rows);
        for (Compound c : selected)
            getSelectionModel().select(c);
        refresh();
    }

    /** Shows only the compounds the filter accepts; null shows all. */
    public void setFilter(Predicate<Compound> filter)
    {
        visible.setPredicate(filter);
    }

    /** The rows left after filtering. */
    public List<Compound> getVisibleItems()
    {
        // The live filtered list, which changes with each filter or reload.
        return visible;
    }

    /** All listed compounds, filtered or not. */
    public Set<Compound> getCompounds()
    {
        // A copy, holding rows the filter hides as well.
        return new LinkedHashSet<>(listed);
    }
}
