/*
 * Lets the user pick one profiled source spectrum and a set of target spectra for a batch edit,
 * then loads the source profile and filters the targets in background tasks. Choosing in either
 * chooser writes the choice to the shared BatchEditModel and submits a task to the wizard's task
 * queue. Each task writes its results back to the model when it succeeds. Changes to the chosen
 * files, CNX files or source profile, and any step state change, run refreshState. refreshState
 * copies the model's file list back into the target chooser, decides whether the step is complete
 * and sets the status line. Listeners are installed in the constructor and must be removed through
 * dispose.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.io.cnx.CnxContents;
import bratenia.ccma.core.io.cnx.CnxReader;
import bratenia.ccma.common.model.sets.CompoundSource;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.progress.ProgressDisplay;
import bratenia.ccma.core.ui.dialogs.wizard.FileScanTask;
import bratenia.ccma.core.ui.dialogs.wizard.StepStateAdapter;
import bratenia.ccma.core.ui.dialogs.wizard.StepStateListener;
import bratenia.ccma.core.ui.dialogs.wizard.StepTask;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.files.FileChooserConfig;
import bratenia.ccma.core.ui.files.FileType;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.FileChooserField;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.ModelProperty;
import bratenia.utils.files.ExtensionFilter;
import bratenia.utils.files.PathUtils;
import bratenia.utils.logging.Logger;

import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

/**
 * BatchEdit wizard page for choosing the files to work with, and the reference profile
 */
final class ChooseFilesStep extends WizardStep
{
    /**
     * Single-file chooser. Its current selection is what ReadCnxTask reads and what refreshState
     * counts as "profile chosen".
     */
    private final FileChooserField sourceChooser;
    /**
     * Multi-file chooser. refreshState replaces its selection with the model's file list whenever
     * the two differ.
     */
    private final FileChooserField targetChooser;
    /**
     * Stays true until the user first chooses in either chooser. While it is true, refreshState
     * shows no status, so a fresh page does not open with an error.
     */
    private boolean untouched = true;
    /**
     * Kept so unbindListeners can remove the same listener instance it added.
     */
    private ChangeListener2 modelListener;
    private StepStateListener fileListener;

    /**
     * Constructor
     *
     * @param context         Current project context (must not be null)
     * @param wizard          Wizard owning this step
     * @throws NullPointerException if parameter(s) have not been provided correctly
     */
    public ChooseFilesStep(ProjectContext context, Wizard wizard)
    {
        super("chooseFilesStep", wizard, "Files Selection");
        // The context is only null-checked and used to seed the chooser settings below.
        Preconditions.checkNotNull(context);

        // Create the source chooser
        FileChooserConfig chooserConfig = new FileChooserConfig(context.getFileChooserSettings());
        // Both choosers are later built from this one config instance, so its title and filter are
        // set before either is created.
        chooserConfig.setTitle(Messages.batchEditWiz1SourceChooserTitleText$);
        chooserConfig.getFilters().add(FileChooserConfig.DEFAULT_FILTER);
        // FILE_OPEN allows one file, which matches the single source profile the model stores.
        sourceChooser = new FileChooserField("Select a profiled spectrum to import a Profile from", chooserConfig,
                FileChooserField.Mode.FILE_OPEN);

        // Create the target chooser
        targetChooser = new FileChooserField("Select the target spectra to export to", chooserConfig,
                FileChooserField.Mode.MULTI_OPEN);

        // Build the user interface
        buildLayout();

        // Now install listeners and event handlers
        bindListeners();

        // Now refresh the UI state
        refreshState();
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.core.ui.dialogs.wizard.WizardStep#dispose()
     */
    @Override
    protected void dispose()
    {
        // Detaches the chooser handlers and both listeners, so a disposed step no longer reacts to
        // the model.
        unbindListeners();
    }

    /**
     * Creates and configures the wizard page's UI controls
     */
    private void buildLayout()
    {
        VBox box = new VBox(UiScale.scale(2.25), sourceChooser, targetChooser);
        box.setAlignment(Pos.CENTER);
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the box keeps its preferred size and
        // stays centred instead of stretching.
        box.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(box);
    }

    /**
     * Binds UI elements to model properties
     */
    private void bindListeners()
    {
        // The model is captured by the handlers below, so each handler keeps working with this
        // model instance.
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();

        targetChooser.setOnChoose(event ->
        {
            // The chooser's list is copied into the Path[] form the model stores.
            Path[] files = targetChooser.getSelectedFiles().toArray(new Path[] {});
            // The raw selection goes into the model first. ScanFilesTask later stores only the CNX
            // subset as the model's CNX files.
            batchModel.setFiles(files);

            untouched = false;

            // Create and add the file-scanning task
            ScanFilesTask task = new ScanFilesTask(files);
            // The scan runs through the wizard's queue, and its onSucceeded updates CNX_FILES,
            // which triggers refreshState again.
            getWizard().getTaskQueue().submit(task);
        });

        sourceChooser.setOnChoose(event ->
        {
            // Recorded at once. ReadCnxTask.execute sets the same path again after reading it.
            batchModel.setSourceProfile(sourceChooser.getSelectedFile());

            // Create and add a task to open and read the source cnx file
            ReadCnxTask task = new ReadCnxTask();
            getWizard().getTaskQueue().submit(task);

            // Cleared after submitting, so a refresh that fires before this line still sees the
            // page as untouched.
            untouched = false;
        });

        // One listener covers all three model properties registered below.
        modelListener = model ->
        {
            refreshState();
        };

        // Attach our modelListener to the model properties we are interested in
        batchModel.addListener(modelListener, ModelProperty.CHOSEN_FILES, ModelProperty.CNX_FILES, ModelProperty.SOURCE_PROFILE);

        // Re-evaluates the page whenever the step reports a state change, such as its busy state,
        // which refreshState uses for disabling.
        fileListener = new StepStateAdapter()
        {
            @Override
            public void stateChanged()
            {
            	refreshState();
            }
        };

        // Registered on this step itself, not on the model, and removed in unbindListeners.
        addStateListener(fileListener);
    }

    /**
     * Unbinds UI elements from model
     */
    private void unbindListeners()
    {
        // Remove listeners from chooser controls
        targetChooser.setOnChoose(null);
        // Clearing the handlers means a choice made after dispose neither changes the model nor
        // queues a task.
        sourceChooser.setOnChoose(null);

        // Detach our modelListener from the batchModel
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();
        batchModel.removeListener(modelListener);

        // Detach our fileListener from this step
        removeStateListener(fileListener);
    }

    /**
     * Refreshes the UI by updating validation state
     */
    private void refreshState()
    {
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();

        // Determine the new Ready state
        boolean choseTargets = batchModel.getFiles().length > 0;
        // Profile presence comes from the chooser, not the model, so it is true as soon as a file
        // is picked, before reading finishes.
        boolean choseProfile = sourceChooser.getSelectedFile() != null;
        // Complete needs at least one scanned CNX target, a chosen source and at least one
        // compound in the loaded profile. choseTargets only affects the message.
        boolean valid = (batchModel.getCnxFiles().size() > 0) && choseProfile && (batchModel.getCompoundSrc().getCompounds().size() > 0);
        // Update the UI activation state -- if a model change or processing is underway, then disable everything
        List<Path> files = Arrays.asList(batchModel.getFiles());

        // Example: chooser holds [a, b] and the model holds [a]. The sizes differ, so the chooser
        // is reset to [a]. Equal sets in any order are left alone.
        if ((targetChooser.getSelectedFiles().size() != files.size()) || (!targetChooser.getSelectedFiles().containsAll(files)))
        {
            targetChooser.getSelectedFiles().clear();
            targetChooser.getSelectedFiles().addAll(files);
        }

        // Only the target chooser is disabled while busy. The source chooser stays active.
        targetChooser.setDisable(isBusy());
        // Completion is set before the message branch, so it does not depend on untouched or busy.
        setComplete(valid);

        // Update status message
        if (isBusy() || untouched)
        {
            setStatusMessage(null);
        }
        else
        {
            // The compound check comes first. It covers both the state before ReadCnxTask finishes
            // and a profile with no compounds.
            if (batchModel.getCompoundSrc().getCompounds().size() == 0)
            {
                if (sourceChooser.getSelectedFile() == null)
                {
                    setStatus(Messages.batchEditWiz3chooseProfiledCNXMsg$,   Severity.INFO);
                }
                else
                {
                    setStatus(PathUtils.getFileName(sourceChooser.getSelectedFile()) + " contains no profiled compounds",   Severity.ERR);
                }
            }
            else if (valid)
            {
                // Counts the scanned CNX files, not every chosen file.
                int fileCount = batchModel.getCnxFiles().size();
                String output = null;
                if (fileCount == 1)
                {
                    // Example: 1 file gives the singular text, and 3 files give the plural text
                    // formatted with 3.
                    output = Messages.singular(Messages.batchEditWiz1SomeCNXChosenMsg$);
                }
                else
                {
                	
                    output = Messages.printf(Messages.plural(Messages.batchEditWiz1SomeCNXChosenMsg$), fileCount);
                }

                setStatus(output,   Severity.OK);
            }
            else
            {
                String fileMsg = "Select a profiled spectrum to import from";
                // This branch runs when compounds exist but the step is still invalid. Missing
                // targets get their own message, and otherwise the default text is kept.
                if (!choseTargets)
                {
                    fileMsg = "Please choose one or more target files.";
                }

                setStatus(fileMsg,   Severity.ERR);
            }
        }
    }

    /**
     * Task to open and read the chosen source cnx file
     */
    private class ReadCnxTask extends StepTask
    {
        /**
         * Starts as the empty set, so a file without a profile leaves the model with no compounds
         * after onSucceeded.
         */
        private CompoundSource detectedSource = BatchEditModel.EMPTY_MP_SET;
        private IdealTransforms profile;
        private Spectrum profileData;

        private ReadCnxTask()
        {
            // Runs without a progress display. The two false flags are passed as given to
            // StepTask.
            super(ChooseFilesStep.this, ProgressDisplay.Mode.NONE,   false,   false);
        }

        @Override
        protected void execute() throws Exception
        {
            // Reads the chooser when the task runs, not when it was created.
            Path path = sourceChooser.getSelectedFile();

            Logger.log("cnx file is " + path.toString());

            // Read and deserialize contents
            CnxContents contents = CnxReader.read(path);
            // getProfile may return null, which the check below handles.
            profile = contents.getProfile();
            // The spectrum is built whether or not a profile was found.
            profileData = new Spectrum(contents.getSpectrumData());

            BatchEditModel batchModel = (BatchEditModel) ChooseFilesStep.this.getWizard().getModel();
            batchModel.setSourceProfile(path);

            if (profile != null)
            {
                // Only a non-null profile replaces the empty default set.
                detectedSource = BatchEditModel.createMpSet(profile.getCompounds());
            }
        }

        @Override
        protected void onSucceeded()
        {
            BatchEditModel batchModel = (BatchEditModel) ChooseFilesStep.this.getWizard().getModel();
            // The model is updated in onSucceeded, after the read has finished, not in execute.
            batchModel.setCompoundSrc(detectedSource);
            batchModel.setIdealTransformsMp(profile);
            batchModel.setIdealTransformsSpectrum(profileData);

            // Called directly as well as through the model listener, so the page updates even if
            // no listened property changes.
            refreshState();
        }

        @Override
        protected String getStatusMessage()
        {
            return Messages.batchEditWiz2ReadingProfiledDelayMsg$;
        }
    }

    /**
     * Task to scan the chosen target cnx files and then update the chosen file list appropriately
     */
    private class ScanFilesTask extends FileScanTask
    {
        protected ScanFilesTask(Path[] files)
        {
            // Only files with the CNX extension pass the filter, and they become getMatchingFiles.
            super(ChooseFilesStep.this,files,   new ExtensionFilter(FileType.CNX.getExtension()));
        }

        @Override
        protected String getStatusMessage()
        {
            return Messages.batchEditWiz1ScanningDelayMsg$;
        }

        @Override
        protected void onSucceeded()
        {
            BatchEditModel batchModel = (BatchEditModel) getStep().getWizard().getModel();
            // A cancelled scan clears both the chosen files and the CNX files. refreshState then
            // resyncs the target chooser to the cleared list.
            if (isCancelled() == false)
            {
                batchModel.setCnxFiles(getMatchingFiles());
            }
            else
            {
                batchModel.setFiles(null);
                batchModel.setCnxFiles(null);
            }
        }
    }
}
