/*
 * Keeps the user's chosen paths in an observable list shown by the list view. After each addition
 * or removal it hands them to the batch model and queues a scan that finds the .cnx files among
 * them. The scan's result reaches the model as its CNX file list. A model listener on that
 * property and a listener on the step's own state both call refreshState, which sets completion
 * and the status line. The constructor registers both listeners and dispose removes them, so a
 * disposed step stops reacting to the model and to tasks.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.batchedit.wizard.BatchEditModel.ModelProperty;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.core.ui.dialogs.wizard.FileScanTask;
import bratenia.ccma.core.ui.dialogs.wizard.StepStateAdapter;
import bratenia.ccma.core.ui.dialogs.wizard.StepStateListener;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.files.FileChooserConfig;
import bratenia.ccma.core.ui.files.FileType;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.menu.ProjectContext;
import bratenia.utils.files.ExtensionFilter;

import com.google.common.base.Preconditions;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Batch wizard page for choosing the .cnx files to work on: files one at a time and, when folders
 * are allowed, whole folders, which are scanned for .cnx files with their subfolders.
 */
final class FileSelectionStep extends WizardStep
{
    private final ProjectContext context;
    /**
     * The paths in the order chosen, without duplicates, because add refuses a path already
     * present.
     */
    private final ObservableList<Path> chosen = FXCollections.observableArrayList();
    private final ListView<Path> list = new ListView<>(chosen);
    private final ChangeListener2 modelListener = model -> refreshState();
    /**
     * Runs refreshState when the step's state changes, such as a scan task starting or ending, so
     * completion follows isBusy.
     */
    private final StepStateListener taskListener = new StepStateAdapter()
    {
        @Override
        public void stateChanged()
        {
            refreshState();
        }
    };

    FileSelectionStep(ProjectContext context, Wizard wizard, boolean foldersAllowed)
    {
        super("fileSelectionStep", wizard, foldersAllowed ? "Choose the CNX files or folders to process." : "Choose the CNX files to process.");
        this.context = Preconditions.checkNotNull(context);
        Button addFiles = new Button("Add Files...");
        addFiles.setOnAction(e -> add(inert(this::chooseFile)));
        Button addFolder = new Button("Add Folder...");
        addFolder.setOnAction(e -> add(inert(this::chooseFolder)));
        // Hiding alone would still reserve the button's space; unmanaging it as well drops it from
        // the layout when folders are not allowed.
        addFolder.setVisible(foldersAllowed);
        addFolder.setManaged(foldersAllowed);
        Button remove = new Button("Remove");
        // Remove is enabled only while a list entry is selected, so the item it removes is never
        // null.
        remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        remove.setOnAction(e -> {
            chosen.remove(list.getSelectionModel().getSelectedItem());
            // Rescans so that the model's files and CNX files lose whatever the removed path
            // contributed.
            scan();
        });
        list.setPrefSize(UiScale.scale(32), UiScale.scale(12));
        VBox buttons = new VBox(UiScale.scale(0.5), addFiles, addFolder, remove);
        buttons.getChildren().forEach(b -> ((Button) b).setMaxWidth(Double.MAX_VALUE));
        getChildren().add(new HBox(UiScale.scale(0.5), list, buttons));
        // Listens only for changes of the CNX file list, which onSucceeded sets at the end of each
        // scan.
        model().addListener(modelListener, ModelProperty.CNX_FILES);
        addStateListener(taskListener);
        refreshState();
    }

    @Override
    protected void dispose()
    {
        model().removeListener(modelListener);
        removeStateListener(taskListener);
    }

    private BatchEditModel model()
    {
        return (BatchEditModel) getWizard().getModel();
    }

    /** Asks for a path with the wizard disabled, so that no second chooser opens meanwhile. */
    private Path inert(Supplier<Path> chooser)
    {
        Parent root = getScene().getRoot();
        // The finally block re-enables the wizard even when the chooser throws.
        root.setDisable(true);
        try
        {
            return chooser.get();
        }
        finally
        {
            root.setDisable(false);
        }
    }

    private Path chooseFile()
    {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add a CNX File");
        chooser.getExtensionFilters().add(FileChooserConfig.DEFAULT_FILTER);
        return context.choose(chooser, false);
    }

    private Path chooseFolder()
    {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Add a Folder of CNX Files");
        Path dir = context.getFileChooserSettings().getDirectory();
        if (dir != null)
            chooser.setInitialDirectory(dir.toFile());
        File folder = chooser.showDialog(getScene().getWindow());
        // Records the choice in the shared chooser settings, passing null when the dialog was
        // cancelled.
        context.getFileChooserSettings().chosen(folder == null ? null : folder.toPath());
        return folder == null ? null : folder.toPath();
    }

    private void add(Path path)
    {
        // A cancelled chooser gives null and an already listed path is skipped, so neither of them
        // starts a scan.
        if (path != null && !chosen.contains(path))
        {
            chosen.add(path);
            scan();
        }
    }

    /** Hands the chosen files to the model and finds the .cnx files among them. */
    private void scan()
    {
        // The model and the task get the same snapshot array.
        Path[] files = chosen.toArray(new Path[0]);
        model().setFiles(files);
        getWizard().getTaskQueue().submit(new FileScanTask(this, files, new ExtensionFilter(FileType.CNX.getExtension()))
        {
            @Override
            protected String getStatusMessage()
            {
                return Messages.batchEditWiz1ScanningDelayMsg$;
            }

            @Override
            protected void onSucceeded()
            {
                // A cancelled scan drops every chosen path, which leaves the model with no files
                // and a null CNX file list; otherwise the model gets the files the extension
                // filter matched.
                if (isCancelled())
                    chosen.clear();
                model().setFiles(chosen.toArray(new Path[0]));
                model().setCnxFiles(isCancelled() ? null : getMatchingFiles());
            }
        });
    }

    private void refreshState()
    {
        int count = model().getCnxFiles().size();
        // Example: two CNX files found while a scan is still running leave the step incomplete
        // until the task listener sees the scan finish.
        setComplete(count > 0 && !isBusy());
        // An empty choice gives an information status and a non-empty choice without CNX files
        // gives an error. One or more CNX files give the count; for 3 files the plural message is
        // formatted with 3.
        if (chosen.isEmpty())
            setStatus("Add the CNX files to process.", Severity.INFO);
        else if (count == 0)
            setStatus("The chosen files and folders hold no CNX files.", Severity.ERR);
        else
            setStatus(count == 1 ? Messages.singular(Messages.batchEditWiz1SomeCNXChosenMsg$)
                    : Messages.printf(Messages.plural(Messages.batchEditWiz1SomeCNXChosenMsg$), count), Severity.OK);
    }
}
