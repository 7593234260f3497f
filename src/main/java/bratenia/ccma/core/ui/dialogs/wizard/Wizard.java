/*
 * Runs a multi-page dialog whose steps are added in order and shown one at a time in a stack.
 * refresh() enables Back, Next and Finish from the current step's completeness, its busy count and
 * its place among the applicable steps. Steps hand work to TaskQueue, which runs it on one
 * background thread and reports back through BackgroundRunner, which updates the running list and
 * the step before refresh() runs again. close() runs once: it cancels the tasks, disposes the
 * steps and, on Finish, logs the model and runs onFinish.
 */
package bratenia.ccma.core.ui.dialogs.wizard;

import bratenia.ccma.core.ui.dialogs.progress.ProgressDisplay;
import bratenia.ccma.core.ui.layout.FormattedText;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.panes.status.SpectrumInfo;
import bratenia.utils.logging.Logger;
import bratenia.utils.threads.BackgroundRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * A window that leads through its steps with Back, Next, Finish and Cancel. Steps that do not
 * apply are skipped; Next and Finish need the shown step complete and idle. Build and use it on
 * the FX thread.
 */
public class Wizard
{
    /** Runs the steps' tasks one after another off the FX thread. */
    public final class TaskQueue
    {
        /**
         * A single daemon thread, so tasks run strictly in submit order and never keep the JVM
         * alive.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "wizard tasks");
            t.setDaemon(true);
            return t;
        });

        /**
         * Submissions are dropped after close(). The task is listed and counted on its step before
         * it is queued, so the step reads busy at once.
         */
        public void submit(StepTask task)
        {
            if (closed)
                return;
            running.add(task);
            task.getStep().taskCounted(1);
            executor.execute(() -> runTask(task));
        }
    }

    private final WizardModel model;
    private final Stage stage = new Stage();
    private final List<WizardStep> steps = new ArrayList<>();
    /**
     * Holds the tasks that were submitted and have not yet finished, in submit order. refresh()
     * shows the first of them, and close() cancels all of them.
     */
    private final List<StepTask> running = new ArrayList<>();
    private final TaskQueue taskQueue = new TaskQueue();
    private final StackPane title = new StackPane();
    private final StackPane pages = new StackPane();
    private final Label status = new Label();
    private final ProgressDisplay progress = new ProgressDisplay();
    private final Button back = new Button("< Back");
    private final Button next = new Button("Next >");
    private final Button finish = new Button("Finish");
    private final Button cancel = new Button("Cancel");
    /**
     * Stays null until a step that applies has been added. Until then refresh() treats the wizard
     * as busy and disables every button except Cancel.
     */
    private WizardStep current;
    private Runnable onFinish;
    private boolean closed;

    /** @param modeless whether the owner stays usable while the wizard shows */
    public Wizard(WizardModel model, String title, boolean modeless, Window owner)
    {
        this.model = model;
        stage.setTitle(title);
        stage.initOwner(owner);
        stage.initModality(modeless ? Modality.NONE : Modality.WINDOW_MODAL);
        back.setOnAction(e -> show(neighbour(-1)));
        // Fields are committed first, so text typed without pressing Enter reaches the model
        // before the step changes.
        next.setOnAction(e -> {
            commitFields();
            show(neighbour(1));
        });
        finish.setOnAction(e -> {
            commitFields();
            close(true);
        });
        cancel.setOnAction(e -> close(false));
        stage.setOnCloseRequest(e -> close(false));
        status.setWrapText(true);
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        HBox buttons = new HBox(UiScale.scale(0.5), gap, back, next, finish, cancel);
        VBox bottom = new VBox(UiScale.scale(0.5), status, progress, buttons);
        BorderPane root = new BorderPane(pages, this.title, null, bottom, null);
        this.title.setAlignment(Pos.CENTER_LEFT);
        root.setPadding(new Insets(UiScale.scale(1)));
        stage.setScene(new Scene(root));
        refresh();
    }

    /** The model as given. */
    public final WizardModel getWizardModel()
    {
        return model;
    }

    /** The model; subclasses may check it. */
    public WizardModel getModel()
    {
        return model;
    }

    public Stage getStage()
    {
        return stage;
    }

    public TaskQueue getTaskQueue()
    {
        return taskQueue;
    }

    /** Adds the step after the others; the first step that applies shows at once. */
    public void addStep(WizardStep step)
    {
        steps.add(step);
        pages.getChildren().add(step);
        step.setVisible(false);
        if (current == null && step.isApplicable())
            show(step);
    }

    /** What runs after Finish, once the wizard has closed. */
    public void setOnFinish(Runnable action)
    {
        onFinish = action;
    }

    private void show(WizardStep step)
    {
        // neighbour() returns null at either end, and the call is then ignored.
        if (step == null)
            return;
        if (current != null)
            current.setVisible(false);
        current = step;
        step.setVisible(true);
        title.getChildren().setAll(FormattedText.parse("[bold|" + step.getTitle() + "]"));
        refresh();
    }

    /** The next (1) or previous (-1) step that applies, or null. */
    private WizardStep neighbour(int direction)
    {
        // Starts one index past current in the given direction and skips steps that do not apply.
        // With steps A, B and C, current A and B not applicable, direction 1 checks index 1, skips
        // B and returns C. If current is not in the list, indexOf gives -1, so direction -1 finds
        // nothing.
        for (int i = steps.indexOf(current) + direction; i >= 0 && i < steps.size(); i += direction)
            if (steps.get(i).isApplicable())
                return steps.get(i);
        return null;
    }

    /** Hands the text of each field of the step to the field's action, as Enter would. */
    private void commitFields()
    {
        // lookupAll finds fields by the text-field style class anywhere inside the step, and only
        // fields that have an action are fired.
        for (Node node : current.lookupAll(".text-field"))
            if (node instanceof TextField && ((TextField) node).getOnAction() != null)
                node.fireEvent(new ActionEvent());
    }

    /** Shows the state of the current step: its status, running tasks and the buttons it allows. */
    void refresh()
    {
        // For example, if the current step is complete and idle and no later step applies, last is
        // true, so Next is disabled and Finish enabled.
        boolean busy = current == null || current.isBusy();
        boolean last = current != null && neighbour(1) == null;
        boolean complete = current != null && current.isComplete();
        back.setDisable(busy || neighbour(-1) == null);
        next.setDisable(busy || last || !complete);
        finish.setDisable(busy || !last || !complete);
        SpectrumInfo message = current == null ? null : current.getStatusMessage();
        status.setText(message == null ? "" : message.getText());
        Severity severity = message == null ? Severity.INFO : message.getSeverity();
        status.setStyle(severity == Severity.ERR ? "-fx-text-fill: #b00020" : severity == Severity.OK ? "-fx-text-fill: #1b7f2a" : "");
        // Only the earliest listed task is shown, and its Stop button only sets the task's flag.
        StepTask task = running.isEmpty() ? null : running.get(0);
        progress.show(task == null ? null : task.getStatusMessage(), task == null ? null : task.getMode(),
                task != null && task.isCancellable() ? task::cancel : null);
        // A step is disabled only while one of its own blocking tasks is listed.
        for (WizardStep step : steps)
            step.setDisable(running.stream().anyMatch(t -> t.getStep() == step && t.isBlocking()));
    }

    private void runTask(StepTask task)
    {
        Exception failure = null;
        try
        {
            // A task that was cancelled while it was still queued, for instance by close(), is
            // skipped.
            if (!task.isCancelled())
                task.execute();
        }
        catch (Exception e)
        {
            Logger.log("wizard task failed", e);
            failure = e;
        }
        Exception failed = failure;
        // After close only the removal happens, so neither onSucceeded nor status changes reach
        // steps that are already disposed.
        BackgroundRunner.run(() -> {
            running.remove(task);
            if (closed)
                return;
            // onSucceeded runs before the count drops, so the step is still busy while it works.
            if (failed == null)
                task.onSucceeded();
            task.getStep().taskCounted(-1);
            if (failed != null)
                task.getStep().setStatus("Failed: " + failed.getMessage(), Severity.ERR);
            refresh();
        });
    }

    private void close(boolean finished)
    {
        if (closed)
            return;
        closed = true;
        // This only sets each task's flag. shutdown() lets the queued runs go ahead, but runTask
        // skips them because they are already cancelled.
        running.forEach(StepTask::cancel);
        taskQueue.executor.shutdown();
        // Only the shown step gets onLeave, while every step is disposed.
        if (current != null)
            current.onLeave();
        steps.forEach(WizardStep::dispose);
        stage.close();
        if (finished)
        {
            Logger.log("wizard finished:\n" + model.describe());
            if (onFinish != null)
                onFinish.run();
        }
    }
}
