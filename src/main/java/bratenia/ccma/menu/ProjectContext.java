/*
 * Builds and runs the Profiler's main window around one SessionState, which the spectrum view, the
 * compound table, the cluster navigator and the undo logic all share. build lays out the menus,
 * the spectrum view above the table and an optional navigator on the right. A session listener
 * then keeps the navigator, its selection, the title and the undo actions in step with each
 * change. Commands pass through execute, which runs each one on the FX thread or on a single
 * background thread. Undoable commands are wrapped in before and after copies of the session's
 * transforms, and undo and redo put those copies back. Work that needs a loaded session waits in a
 * queue until ready() is called.
 */
package bratenia.ccma.menu;

import bratenia.ccma.application.AppType;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.refs.Peak;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.command.action.Action;
import bratenia.ccma.core.ui.command.action.ActionBuilder;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.menu.table.CompoundTable;
import bratenia.ccma.menu.view.SpectrumView;
import bratenia.ccma.overlay.AddOverlayCommand;
import bratenia.ccma.overlay.GraphDocument;
import bratenia.ccma.overlay.GraphState;
import bratenia.ccma.overlay.GraphViewer;
import bratenia.ccma.overlay.RemoveOverlayCommand;
import bratenia.ccma.overlay.ViewContext;
import bratenia.utils.commands.Command;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The Profiler's main window: the session, the spectrum view, the compound table, the cluster
 * navigator and the menus made from MenuActions. It executes commands (on the FX thread or, in
 * order, on its command thread, as each asks) and keeps the undo history of undoable ones, which
 * restores the profile as it was.
 */
public class ProjectContext extends ViewContext
{
    /** The main view: the spectrum view. */
    public static final class MainView
    {
        public final SpectrumView spectrumView;

        MainView(SpectrumView spectrumView)
        {
            this.spectrumView = spectrumView;
        }
    }

    /**
     * One undo step: copies of the transforms taken before and after a command. before is null
     * when the session had no transforms at the time.
     */
    private static final class Edit
    {
        final IdealTransforms before;
        final IdealTransforms after;

        Edit(IdealTransforms before, IdealTransforms after)
        {
            this.before = before;
            this.after = after;
        }
    }

    private final Stage stage;
    private final SessionState state = new SessionState();
    private final CompoundTable table = new CompoundTable(state);
    private final MainView mainView = new MainView(new SpectrumView(state));
    private final ObservableList<Peak> clusters = FXCollections.observableArrayList();
    private final ListView<Peak> clusterNavigator = new ListView<>(clusters);
    /**
     * With a single thread, commands that do not ask for the FX thread run one at a time, in the
     * order they were submitted. Daemon threads do not keep the JVM alive on exit.
     */
    private final ExecutorService commands = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "commands");
        t.setDaemon(true);
        return t;
    });
    /**
     * Both deques are used as stacks: push and pop work at the head, so undo always takes the most
     * recent edit first.
     */
    private final Deque<Edit> undoHistory = new ArrayDeque<>();
    private final Deque<Edit> redoHistory = new ArrayDeque<>();
    /**
     * whenReady and ready are touched only by ready(), which checks it is on the FX thread, and by
     * runWhenReady's BackgroundRunner.run block. That block is the same route execute uses for FX
     * commands.
     */
    private final List<Runnable> whenReady = new ArrayList<>();
    private boolean ready;
    /**
     * Null until build() runs. createMenuBar reads its fields.
     */
    private MenuActions menuActions;

    /**
     * Enabled or disabled only through updateUndoActions.
     */
    public final Action undoAction = ActionBuilder.create().text("Undo").hotKey("shortcut+Z").onAction(e -> undo()).build();
    public final Action redoAction = ActionBuilder.create().text("Redo").hotKey("shortcut+Y").onAction(e -> redo()).build();

    /**
     * Nothing visible is made here. The window gets its scene in build().
     */
    public ProjectContext(Stage stage)
    {
        super(AppType.PROFILER);
        this.stage = stage;
    }

    /** Builds the window's content and menus; call on the FX thread. */
    public void build()
    {
        // Must be created before createMenuBar, which reads its actions.
        menuActions = new MenuActions(this);
        BorderPane root = new BorderPane();
        root.setTop(createMenuBar());
        // Spectrum view on top and compound table below, with the divider at 60% of the height.
        SplitPane split = new SplitPane(mainView.spectrumView.getNode(), table);
        split.setOrientation(javafx.geometry.Orientation.VERTICAL);
        split.setDividerPositions(0.6);
        root.setCenter(split);
        clusterNavigator.setPrefWidth(180);
        clusterNavigator.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        clusterNavigator.setCellFactory(list -> new javafx.scene.control.ListCell<>()
        {
            @Override
            protected void updateItem(Peak peak, boolean empty)
            {
                super.updateItem(peak, empty);
                // Cells are reused as the list scrolls, so an empty cell must clear its text.
                setText(empty || peak == null ? null : clusterText(peak));
            }
        });
        // Copies the navigator's selection into the session in selection order; the LinkedHashSet
        // keeps that order.
        clusterNavigator.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<Peak>) c ->
                state.setSelectedPeaks(new java.util.LinkedHashSet<>(clusterNavigator.getSelectionModel().getSelectedItems())));
        state.addChangeListener(change -> {
            // Skips rebuilding the navigator only for a pure selection change while its first
            // cluster still belongs to the focused compound. An empty navigator counts as a null
            // compound, so it matches when no compound is focused.
            if (change != SessionState.Change.SELECTION || !Objects.equals(clusters.isEmpty() ? null : clusters.get(0).getCompound(), state.getFocusedCompound()))
                updateNavigator(root);
            // Pushes the session's selection back into the navigator only when the two sets
            // differ. The select calls fire the listener at 532 again, and this equality check
            // ends that round trip once both sides agree.
            if (!state.getSelectedPeaks().equals(new java.util.HashSet<>(clusterNavigator.getSelectionModel().getSelectedItems())))
            {
                clusterNavigator.getSelectionModel().clearSelection();
                for (Object peak : state.getSelectedPeaks())
                    clusterNavigator.getSelectionModel().select((Peak) peak);
            }
            updateTitle();
            updateUndoActions();
        });
        // The initial window size in pixels; the user can resize it afterwards.
        stage.setScene(new Scene(root, 1100, 800));
        updateTitle();
        updateUndoActions();
    }

    private MenuBar createMenuBar()
    {
        MenuActions a = menuActions;
        return new MenuBar(
                menu("File", a.openSpectrumAction, a.saveCnxFileAction, a.saveCnxFileAsAction, a.closeSpectrumAction, null,
                        a.importProfileAction, a.importMetaProfileAction, a.exportProfiledPackAction, a.exportCompoundTableAction, null,
                        a.sendToProcessorAction, null, a.exitProfilerAction),
                menu("Edit", undoAction, redoAction, null, a.selectAllAction, a.rememberSelectionAction, a.restoreSelectionAction, null,
                        a.listCompoundsAction, a.matchCompoundsAction, a.changeCompoundTableColumnsAction, null, a.mmolPerLitreAction,
                        a.micromolPerLitreAction, a.mgPerDlAction, null, a.toggleXformWindowsAction, a.toggleClusterNavigatorAction, null,
                        a.snapOnSumLineAction, a.snapOnSubtractionLineAction),
                menu("Compounds", a.autofitMenuAction, a.firstPeakAction, a.secondPeakAction, null, a.addStarAction, a.unstarAction,
                        a.addPinAction, a.unpinAction, null, a.adjustColorsAssignAction, a.chooseColorAction, a.clearCustomColorAction, null,
                        a.scaleConcentrationAction, a.clearFitAction, a.resetCompoundAction, a.clearTransformsAction,
                        a.clearConcentrationsAction, null, a.spectralBinningAction, a.filterCompoundAction),
                menu("Processor", a.calibratePhAction, a.fitConcentrationsAction, a.fitConcentrationsNoGuiAction, null, a.exportDataAction,
                        a.exportDmAction, null, a.batchAutoFitAction, a.batchLegacyAutoFitAction, a.batchEditAction,
                        a.batchImportProfileAction, a.batchLinearFitAction, a.batchSnapCompoundAction),
                menu("Overlays", overlayAction("Add Overlay...", 0), overlayAction("Add Ideal Spectrum Overlay...", 1),
                        overlayAction("Add Residual Overlay...", 2), overlayAction("Add DRESY Overlay...", 3), null,
                        ActionBuilder.create().text("Remove All Overlays").onAction(e -> execute(new RemoveOverlayCommand(this))).build()),
                menu("Debug", a.regenerateSumLineAction, a.adjustConcMaximumAction, a.calculateMatchFactorsAction,
                        a.calculateConcConfIntervalAction));
    }

    /** Adds a .cnx file as an overlay in the AddOverlayCommand mode. */
    private Action overlayAction(String text, int mode)
    {
        // The mode goes unchanged to AddOverlayCommand; the Overlays menu uses 0 to 3 in the order
        // of its item texts.
        return ActionBuilder.create().text(text).onAction(e -> execute(new AddOverlayCommand(this, mode))).build();
    }

    private static Menu menu(String text, Action... actions)
    {
        Menu menu = new Menu(text);
        // A null in the action list becomes a separator, which is how createMenuBar groups its
        // items.
        Stream.of(actions).map(a -> a == null ? new javafx.scene.control.SeparatorMenuItem() : a.createMenuItem())
                .forEach(menu.getItems()::add);
        return menu;
    }

    private String clusterText(Peak peak)
    {
        PeakModel model = state.getLibrary().getModel(peak.getCompound());
        // The 0-based cluster id is shown 1-based, and the centre is shown with 3 decimals.
        // Locale.ROOT keeps the decimal point a dot. For example, id 2 with centre 1.4712 gives
        // "Lactate 3: 1.471 ppm". A compound missing from the library shows 0.000.
        return String.format(java.util.Locale.ROOT, "%s %d: %.3f ppm", peak.getCompound().getName(), peak.getId() + 1,
                model == null ? 0.0 : model.getCentre(peak.getId(), true));
    }

    private void updateNavigator(BorderPane root)
    {
        // One Peak per cluster index of the session's model; the list stays empty when no model is
        // set.
        List<Peak> peaks = new ArrayList<>();
        PeakModel model = state.getPeakModel();
        if (model != null)
            for (int i = 0; i < model.getPeakCount(); i++)
                peaks.add(new Peak(model.getCompound(), i));
        // Resetting the items would drop the navigator's selection, so they are replaced only when
        // the cluster list has really changed.
        if (!peaks.equals(clusters))
            clusters.setAll(peaks);
        // The navigator is attached or removed on every update, following the session's show flag.
        root.setRight(state.isClusterNavigatorShown() ? clusterNavigator : null);
    }

    private void updateTitle()
    {
        Path path = state.getPath();
        // For example, a dirty session opened from /data/a.cnx gives "Profiler - a.cnx *". A
        // spectrum without a path shows "untitled", and with no spectrum only "Profiler" is shown.
        stage.setTitle("Profiler" + (state.getSpectrum() == null ? "" : " - " + (path == null ? "untitled" : path.getFileName()))
                + (state.isDirty() ? " *" : ""));
    }

    /** Marks the window ready: the session is loaded and what waited for it runs. */
    public void ready()
    {
        BackgroundRunner.checkFxThread(true);
        ready = true;
        state.setLoaded(true);
        // Queued work runs in the order it was queued, and the queue is emptied so that nothing
        // runs twice.
        whenReady.forEach(Runnable::run);
        whenReady.clear();
    }

    /** Runs the work once the window is ready (at once when it is). */
    public void runWhenReady(Runnable work)
    {
        // The ready check and the queueing run on the same thread as ready(), so no work can be
        // queued after the queue has been drained.
        BackgroundRunner.run(() -> {
            if (ready)
                work.run();
            else
                whenReady.add(work);
        });
    }

    /**
     * Executes a command on the FX thread or the command thread, as it asks. An undoable command
     * that changed the profile goes on the undo history.
     */
    public void execute(Command command)
    {
        Runnable work = () -> {
            // The snapshot is taken on the thread that runs the command, right before it runs, and
            // only for undoable commands.
            IdealTransforms before = command.isUndoable() ? snapshot() : null;
            try
            {
                command.run();
            }
            catch (RuntimeException e)
            {
                // A failed command is logged and shown to the user, and then nothing further
                // happens: no undo step is recorded and commandDone is not called.
                Logger.log("command " + command.getClass().getSimpleName() + " failed", e);
                Alerts.show(stage, String.valueOf(e.getMessage()), "Error", Alerts.ERROR, false);
                return;
            }
            // Recording and commandDone go back through BackgroundRunner.run, so the history
            // deques and the session are updated on the same thread that undo and redo use. A
            // cancelled command leaves no undo step.
            BackgroundRunner.run(() -> {
                if (command.isUndoable() && !command.isCancelled())
                    record(before);
                state.commandDone();
            });
        };
        // The command chooses its own thread through isFxThread.
        if (command.isFxThread())
            BackgroundRunner.run(work);
        else
            commands.execute(work);
    }

    private IdealTransforms snapshot()
    {
        IdealTransforms t = state.getTransforms();
        // A copy, so that later edits to the session's transforms cannot change a recorded step.
        return t == null ? null : new IdealTransforms(t);
    }

    private void record(IdealTransforms before)
    {
        IdealTransforms after = snapshot();
        // Recording only when the transforms changed keeps commands that did nothing out of the
        // history. For example, two null snapshots are equal, so no step is recorded.
        if (!Objects.equals(before, after))
        {
            undoHistory.push(new Edit(before, after));
            // A new edit starts a new branch, so any steps that were undone can no longer be
            // redone.
            redoHistory.clear();
        }
        updateUndoActions();
    }

    /** Forgets the undo history (a spectrum was opened or closed). */
    public void clearHistory()
    {
        // Runs through BackgroundRunner.run, like record, so it cannot interleave with one.
        BackgroundRunner.run(() -> {
            undoHistory.clear();
            redoHistory.clear();
            updateUndoActions();
        });
    }

    public void undo()
    {
        if (!undoHistory.isEmpty())
        {
            // The edit moves to the redo stack instead of being dropped, so redo can apply its
            // after state again.
            Edit edit = undoHistory.pop();
            redoHistory.push(edit);
            // Setting a copy keeps the stored snapshot untouched by later edits. Undo bypasses
            // execute, so it is never recorded as a new step.
            state.setTransforms(new IdealTransforms(edit.before));
        }
    }

    public void redo()
    {
        if (!redoHistory.isEmpty())
        {
            Edit edit = redoHistory.pop();
            undoHistory.push(edit);
            state.setTransforms(new IdealTransforms(edit.after));
        }
    }

    private void updateUndoActions()
    {
        // Both actions stay disabled while the session has no transforms, even when history
        // exists.
        undoAction.setEnabled(!undoHistory.isEmpty() && state.getTransforms() != null);
        redoAction.setEnabled(!redoHistory.isEmpty() && state.getTransforms() != null);
    }

    /**
     * Shows the chooser for a file to open (save false) or save, starting in the folder used last;
     * callable from any thread. Returns the chosen file, or null.
     */
    public Path choose(FileChooser chooser, boolean save)
    {
        // A one-element array lets the lambda hand its result back; runAndWait blocks until the
        // chooser closes.
        Path[] chosen = new Path[1];
        BackgroundRunner.runAndWait(() -> {
            Path dir = getFileChooserSettings().getDirectory();
            if (dir != null)
                chooser.setInitialDirectory(dir.toFile());
            File file = save ? chooser.showSaveDialog(stage) : chooser.showOpenDialog(stage);
            chosen[0] = file == null ? null : file.toPath();
        });
        // The settings are told of the result even when it is null because the user cancelled.
        getFileChooserSettings().chosen(chosen[0]);
        return chosen[0];
    }

    public SessionState getState()
    {
        return state;
    }

    public CompoundTable getTable()
    {
        return table;
    }

    public MenuActions getMenuActions()
    {
        return menuActions;
    }

    public MainView getMainView()
    {
        return mainView;
    }

    /** The view of the profile: the spectrum view with its sum line. */
    public SpectrumView getProfileView()
    {
        return mainView.spectrumView;
    }

    @Override
    public Window getOwnerWindow()
    {
        return stage;
    }

    /**
     * The session itself serves as the overlay document and the graph state, so overlays read and
     * change the same state as the main window.
     */
    @Override
    public GraphDocument getDocument()
    {
        return state;
    }

    @Override
    public GraphState getGraphState()
    {
        return state;
    }

    @Override
    public GraphViewer getViewer()
    {
        return mainView.spectrumView;
    }
}
