/*
 * Builds the menu actions of a project window and keeps their enabled flags in step with the
 * session. Each handler builds a new task, or a job wrapped in a JobRunner, and passes it to the
 * window's execute method. Handlers read the window field only when fired, so the constructor must
 * store it before any action can run. Listeners on the project registry, the color registry, the
 * compound registry and the table items all lead to refresh, which rereads the session state and
 * recomputes the enabled flags. unbind detaches those listeners and the two property bindings made
 * in the constructor.
 */
package bratenia.ccma.menu;

import bratenia.ccma.application.AppType;
import bratenia.ccma.application.registry.ProjectListener;
import bratenia.ccma.application.registry.ProjectRegistry;
import bratenia.ccma.application.registry.open.OpenOptions;
import bratenia.ccma.core.CoreMessages;
import bratenia.ccma.core.app.jobs.compound.ListCompoundsJob;
import bratenia.ccma.core.app.jobs.compound.MatchCompoundsJob;
import bratenia.ccma.core.app.menu.BaseMenuActions;
import bratenia.ccma.core.display.CompoundColor;
import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.registry.CompoundRegistries;
import bratenia.ccma.core.model.registry.CompoundRegistry;
import bratenia.ccma.core.model.registry.CompoundRegistryAdapter;
import bratenia.ccma.core.model.registry.CompoundRegistryListener;
import bratenia.ccma.core.model.registry.RegistryEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.text.TextFormat;
import bratenia.ccma.core.ui.command.action.Action;
import bratenia.ccma.core.ui.command.action.ActionBuilder;
import bratenia.ccma.core.ui.table.TableView;
import bratenia.ccma.core.ui.table.columns.ChangeColumnsTask;
import bratenia.ccma.menu.control.ColorRegistry;
import bratenia.ccma.menu.control.ColorRegistryAdapter;
import bratenia.ccma.menu.control.ColorRegistryListener;
import bratenia.ccma.menu.control.task.ExitTask;
import bratenia.ccma.menu.control.task.FilterCompoundTask;
import bratenia.ccma.menu.control.task.JobRunner;
import bratenia.ccma.menu.control.task.SelectAllTask;
import bratenia.ccma.menu.control.task.SendToProcessorTask;
import bratenia.ccma.menu.control.task.analysis.ConfidenceIntervalTask;
import bratenia.ccma.menu.control.task.analysis.MatchFactorsTask;
import bratenia.ccma.menu.control.task.analysis.RegenerateSumLineTask;
import bratenia.ccma.menu.control.task.compound.AdjustMaximumTask;
import bratenia.ccma.menu.control.task.compound.CalibratePhTask;
import bratenia.ccma.menu.control.task.compound.ChooseColorTask;
import bratenia.ccma.menu.control.task.compound.ClearColorTask;
import bratenia.ccma.menu.control.task.compound.ClearConcentrationsTask;
import bratenia.ccma.menu.control.task.compound.ClearTransformsTask;
import bratenia.ccma.menu.control.task.compound.PinTask;
import bratenia.ccma.menu.control.task.compound.ResetCompoundTask;
import bratenia.ccma.menu.control.task.compound.ScaleConcentrationTask;
import bratenia.ccma.menu.control.task.compound.StarTask;
import bratenia.ccma.menu.control.task.data.BatchTask;
import bratenia.ccma.menu.control.task.data.ExportCompoundTableJob;
import bratenia.ccma.menu.control.task.data.ExportDataTask;
import bratenia.ccma.menu.control.task.data.ExportProfiledPackTask;
import bratenia.ccma.menu.control.task.data.ImportMetaProfileTask;
import bratenia.ccma.menu.control.task.data.ImportProfileTask;
import bratenia.ccma.menu.control.task.data.RememberSelectionTask;
import bratenia.ccma.menu.control.task.data.RestoreSelectionTask;
import bratenia.ccma.menu.control.task.data.SpectralBinningTask;
import bratenia.ccma.menu.control.task.file.CloseSpectrumTask;
import bratenia.ccma.menu.control.task.file.OpenSpectrumTask;
import bratenia.ccma.menu.control.task.file.SaveTask;
import bratenia.ccma.menu.control.task.fit.AutofitJob;
import bratenia.ccma.menu.control.task.fit.ClearFitTask;
import bratenia.ccma.fit.linear.FittingTask;
import bratenia.ccma.menu.control.task.fit.SnapJob;
import bratenia.ccma.menu.control.task.view.SetUnitsTask;
import bratenia.ccma.menu.control.task.view.ToggleClusterNavigatorTask;
import bratenia.ccma.menu.control.task.view.ToggleXformWindowsTask;
import bratenia.ccma.menu.session.SessionState;
import bratenia.ccma.menu.table.CompoundTable;
import bratenia.utils.Equality;
import bratenia.utils.OsUtils;
import bratenia.utils.threads.BackgroundRunner;

import java.util.Set;

import javafx.collections.ListChangeListener;

/**
 * This class is responsible for basic menu actions.
 */
public final class MenuActions extends BaseMenuActions {
  
  // The owning window context.
  private ProjectContext mainWindow = null;
  
  // Application wide actions in the File menu.
  public final Action openSpectrumAction = ActionBuilder.create()
      .text(Messages.openSpectrumOpenActionName$)
      .iconPath("/graphics/icons/common/24x24/open.png")
      .hotKey(Messages.openSpectrumOpenActionHotKey$)
      .onAction(event -> 
          mainWindow.execute(new OpenSpectrumTask(mainWindow, new OpenOptions())))
      .build();

  /**
   * Save differs from Save As only in the boolean given to SaveTask. Their enabled rules also
   * differ, because Save additionally needs unsaved changes.
   */
  public final Action saveCnxFileAction = ActionBuilder.create()
      .text(Messages.saveCNXFileSaveActionName$)
      .iconPath("/graphics/icons/common/24x24/save.png")
      .hotKey(Messages.saveCNXFileSaveActionHotKey$)
      .onAction(event ->
        mainWindow.execute(new SaveTask(mainWindow, false)))
      .build();
  
  public final Action saveCnxFileAsAction = ActionBuilder.create()
      .text(Messages.saveCNXFileSaveAsActionName$)
      .iconPath("/graphics/icons/common/24x24/save.as.png")
      .onAction(event ->
        mainWindow.execute(new SaveTask(mainWindow, true)))
      .build();

  /**
   * Closing passes true to CloseSpectrumTask. The action is enabled whenever a spectrum is loaded,
   * even if it has no unsaved changes.
   */
  public final Action closeSpectrumAction = ActionBuilder.create()
      .text(Messages.closeSpectrumActionName$)
      .iconPath("/graphics/icons/common/24x24/folder.closed.png")
      .hotKey(Messages.closeSpectrumActionHotKey$)
      .onAction(event ->
        mainWindow.execute(new CloseSpectrumTask(mainWindow, true)))
      .build();
  
  /**
   * The second argument to the factory is null. As with every action here, a new task is built on
   * each click rather than reused.
   */
  public final Action importMetaProfileAction = ActionBuilder.create()
      .text(Messages.importMetaProfileActionName$)
      .iconPath("/graphics/icons/common/24x24/import.png")
      .onAction(event -> 
          mainWindow.execute(ImportMetaProfileTask.create(mainWindow, null)))
      .build();

  public final Action importProfileAction = ActionBuilder.create()
      .text(Messages.importProfileActionName$)
      .iconPath("/graphics/icons/common/24x24/import.png")
      .onAction(event -> 
          mainWindow.execute(new ImportProfileTask(mainWindow)))
      .build();

  public final Action exportProfiledPackAction = ActionBuilder.create()
      .text(Messages.exportProfiledPackActionName$)
      .iconPath("/graphics/icons/common/24x24/export.compound.pack.png")
      .onAction(event ->
        mainWindow.execute(new ExportProfiledPackTask(mainWindow)))
      .build();

  /**
   * Long-running jobs are not executed directly. They are wrapped in a JobRunner with the window,
   * and the window executes that runner. The same pattern serves list, match, snap, autofit and
   * both fitting actions.
   */
  public final Action exportCompoundTableAction = ActionBuilder.create()
      .text(Messages.exportCompoundTableActionName$)
      .iconPath("/graphics/icons/profiler/24x24/export.compound.table.png")
      .onAction(event ->
          mainWindow.execute(new JobRunner(mainWindow, new ExportCompoundTableJob(mainWindow))))
      .build();

  /**
   * Label, graphic and accelerator are read from the inherited shared action while this object's
   * fields initialize. That happens after the base constructor returns, so the shared action
   * already exists. The enabled flag is not copied here; the constructor binds it instead.
   */
  public final Action listCompoundsAction = ActionBuilder.create()
      .text(sharedListCompoundsAction.getText())
      .graphic(sharedListCompoundsAction.getGraphic())
      .accelerator(sharedListCompoundsAction.getAccelerator())
      .onAction(event ->
        mainWindow.execute(new JobRunner(mainWindow, new ListCompoundsJob(mainWindow))))
      .build();

  /**
   * The label is built by formatting the message with the Processor's display name, once, when the
   * field initializes.
   */
  public final Action sendToProcessorAction = ActionBuilder.create()
      .text(TextFormat.printf(Messages.sendToProcessorActionName$, 
          AppType.PROCESSOR.getDisplayName()))
      .iconPath("/graphics/icons/profiler/24x24/send.to.processor.png")
      .hotKey(Messages.sendToProcessorActionHotKey$)
      .onAction(event -> 
          mainWindow.execute(new SendToProcessorTask(mainWindow)))
      .build();

  /**
   * Exit is enabled whenever the session is loaded, with or without a spectrum.
   */
  public final Action exitProfilerAction = ActionBuilder.create()
      .text(Messages.exitProfilerActionName$)
      .iconPath("/graphics/icons/common/24x24/exit.png")
      .onAction(event -> 
          mainWindow.execute(new ExitTask(mainWindow)))
      .build();
  
  // Application wide actions in the Edit menu.
  public final Action selectAllAction = ActionBuilder.create()
      .text(Messages.selectAllActionName$)
      .iconPath("/graphics/icons/common/24x24/select.all.png")
      .hotKey(Messages.selectAllActionHotKey$)
      .onAction(event ->
        mainWindow.execute(new SelectAllTask(mainWindow)))
      .build();
  
  /**
   * Unlike most actions, this toggle and the cluster navigator toggle are given the session state
   * rather than the window.
   */
  public final Action toggleXformWindowsAction = ActionBuilder.create()
      .text(Messages.toggleEnforceXformWindowsActionName$)
      .hotKey(Messages.toggleEnforceXformWindowsActionHotKey$)
      .onAction(event -> 
          mainWindow.execute(new ToggleXformWindowsTask(mainWindow.getState())))
      .build();

  /**
   * Remembering needs transforms and a non-empty selection. Restoring depends on what
   * RestoreSelectionTask has saved, not on the current selection.
   */
  public final Action rememberSelectionAction = ActionBuilder.create()
      .text(Messages.rememberSelectionActionName$)
      .iconPath("/graphics/icons/profiler/24x24/remember.selection.png")
      .onAction(event ->
        mainWindow.execute(new RememberSelectionTask(mainWindow)))
      .build();
  
  public final Action restoreSelectionAction = ActionBuilder.create()
      .text(Messages.restoreSelectionActionName$)
      .iconPath("/graphics/icons/profiler/24x24/restore.selection.png")
      .hotKey(Messages.restoreSelectionActionHotkey$)
      .onAction(event ->
        mainWindow.execute(new RestoreSelectionTask(mainWindow)))
      .build();

  /**
   * Mirrors listCompoundsAction: its appearance is copied from the inherited shared match action,
   * and its enabled flag is bound to that action in the constructor.
   */
  public final Action matchCompoundsAction = ActionBuilder.create()
      .text(sharedMatchCompoundsAction.getText())
      .graphic(sharedMatchCompoundsAction.getGraphic())
      .accelerator(sharedMatchCompoundsAction.getAccelerator())
      .onAction(event -> mainWindow.execute(new JobRunner(mainWindow, new MatchCompoundsJob(mainWindow))))
      .build();
  
  /**
   * The three unit actions are labeled by their unit. Each passes its own ConcentrationUnit
   * constant to SetUnitsTask, and all three are enabled on the same condition, a loaded session.
   */
  public final Action mmolPerLitreAction = ActionBuilder.create()
      .text(ConcentrationUnit.MMOL_PER_LITRE.getLabel())
      .onAction(event -> mainWindow.execute(new SetUnitsTask(mainWindow, ConcentrationUnit.MMOL_PER_LITRE)))
      .build();
  
  public final Action micromolPerLitreAction = ActionBuilder.create()
      .text(ConcentrationUnit.MICROMOL_PER_LITRE.getLabel())
      .onAction(event -> mainWindow.execute(new SetUnitsTask(mainWindow, ConcentrationUnit.MICROMOL_PER_LITRE)))
      .build();
  
  public final Action mgPerDlAction = ActionBuilder.create()
      .text(ConcentrationUnit.MG_PER_DLITRE.getLabel())
      .onAction(event -> mainWindow.execute(new SetUnitsTask(mainWindow, ConcentrationUnit.MG_PER_DLITRE)))
      .build();

  public final Action toggleClusterNavigatorAction = ActionBuilder.create()
      .text(Messages.toggleClusterNavigatorActionName$)
      .onAction(event -> mainWindow.execute(new ToggleClusterNavigatorTask(mainWindow.getState())))
      .build();
  
  /**
   * The column task gets both the window and its table, and it is enabled whenever the session is
   * loaded.
   */
  public final Action changeCompoundTableColumnsAction = ActionBuilder.create()
      .text(CoreMessages.changeCompoundTableColumnsActionName$)
      .iconPath("/graphics/icons/common/comptable/24x24/change.columns.png")
      .onAction(event -> mainWindow.execute(
          new ChangeColumnsTask(mainWindow, mainWindow.getTable())))
      .build();
  
  /**
   * The two snap actions share an icon. They differ only in the boolean given to SnapJob.create
   * and in their literal hot keys.
   */
  public final Action snapOnSumLineAction = ActionBuilder.create()
      .text(Messages.snapOnSumLine$)
      .iconPath("/graphics/icons/profiler/24x24/snapCompound.png")
      .hotKey(",")
      .onAction(event -> mainWindow.execute(new JobRunner(mainWindow, SnapJob.create(mainWindow, false))))
      .build();

  public final Action snapOnSubtractionLineAction = ActionBuilder.create()
      .text(Messages.snapOnSubtractionLine$)
      .iconPath("/graphics/icons/profiler/24x24/snapCompound.png")
      .hotKey(";")
      .onAction(event -> mainWindow.execute(new JobRunner(mainWindow, SnapJob.create(mainWindow, true))))
      .build();

  // Application wide actions in the Compounds menu.
  public final Action clearTransformsAction = ActionBuilder.create()
      .text(Messages.clearTransforms$)
      .iconPath("/graphics/icons/profiler/24x24/clear.transforms.png")
      .onAction(event -> mainWindow.execute(new ClearTransformsTask(mainWindow)))
      .build();
  
  /**
   * Enabled only while a spectrum is loaded, yet neither this action nor clearTransforms has its
   * flag set by the update methods below.
   */
  public final Action clearConcentrationsAction = ActionBuilder.create()
      .text(Messages.clearConcentrations$)
      .iconPath("/graphics/icons/profiler/24x24/clear.concentration.png")
      .onAction(event -> mainWindow.execute(new ClearConcentrationsTask(mainWindow)))
      .build();

  /**
   * Autofit needs transforms, a selection and at least one selected compound that has a color
   * registry mapping.
   */
  public final Action autofitMenuAction = ActionBuilder.create()
      .text(Messages.autofitMenuName$)
      .iconPath("/graphics/icons/profiler/24x24/autofit.png")
      .hotKey(Messages.autofitLegacyHotKey$)
      .onAction(event -> mainWindow.execute(
          new JobRunner(mainWindow, AutofitJob.create(mainWindow))))
      .build();
  
  /**
   * Star and pin factories come in add and remove pairs. The add variants are enabled when some
   * selected compound lacks the mark; the remove variants when some selected compound has it.
   */
  public final Action addStarAction = ActionBuilder.create()
      .text(Messages.adjustStarsAddStarActionName$)
      .iconPath("/graphics/icons/profiler/24x24/add.star.png")
      .onAction(event -> mainWindow.execute(StarTask.add(mainWindow)))
      .build();

  public final Action addPinAction = ActionBuilder.create()
      .text(Messages.adjustPinsAddPinActionName$)
      .iconPath("/graphics/icons/profiler/24x24/add.pin.png")
      .onAction(event -> mainWindow.execute(PinTask.add(mainWindow)))
      .build();
  
  /**
   * This action and chooseColorAction run the same task. They differ in label, and
   * chooseColorAction's enabled flag is updated only on supported platforms.
   */
  public final Action adjustColorsAssignAction = ActionBuilder.create()
      .text(Messages.adjustColorsAssignActionName$)
      .iconPath("/graphics/icons/profiler/24x24/custom.color.png")
      .onAction(event -> mainWindow.execute(new ChooseColorTask(mainWindow)))
      .build();
  
  public final Action chooseColorAction = ActionBuilder.create()
      .text(Messages.chooseColorActionName$)
      .iconPath("/graphics/icons/profiler/24x24/custom.color.png")
      .onAction(event -> mainWindow.execute(new ChooseColorTask(mainWindow)))
      .build();

  public final Action scaleConcentrationAction = ActionBuilder.create()
      .text(Messages.adjustConcScaleActionName$)
      .iconPath("/graphics/icons/profiler/24x24/scale.concentration.png")
      .onAction(event -> mainWindow.execute(new ScaleConcentrationTask(mainWindow)))
      .build();

  /**
   * Clear Fit is enabled when any selected compound is either assigned or marked in the
   * transforms.
   */
  public final Action clearFitAction = ActionBuilder.create()
      .text(Messages.clearFitClearSelectedActionName$)
      .iconPath("/graphics/icons/profiler/24x24/clear.fit.png")
      .onAction(event -> mainWindow.execute(ClearFitTask.create(mainWindow)))
      .build();
  
  /**
   * Enabled when at least one selected compound reports a custom color in its transform status.
   */
  public final Action clearCustomColorAction = ActionBuilder.create()
      .text(Messages.adjustColorsClearActionName$)
      .iconPath("/graphics/icons/profiler/24x24/clear.custom.color.png")
      .onAction(event -> mainWindow.execute(ClearColorTask.create(mainWindow)))
      .build();

  public final Action unpinAction = ActionBuilder.create()
      .text(Messages.adjustPinsUnpinActionName$)
      .iconPath("/graphics/icons/profiler/24x24/clear.pin.png")
      .onAction(event -> mainWindow.execute(PinTask.remove(mainWindow)))
      .build();

  public final Action unstarAction = ActionBuilder.create()
      .text(Messages.adjustStarsUnstarActionName$)
      .iconPath("/graphics/icons/profiler/24x24/clear.star.png")
      .onAction(event -> mainWindow.execute(StarTask.remove(mainWindow)))
      .build();
  
  /**
   * Enabled when at least one selected compound reports changes in the transforms.
   */
  public final Action resetCompoundAction = ActionBuilder.create()
      .text(Messages.resetCompoundActionName$)
      .iconPath("/graphics/icons/profiler/24x24/clear.everything.png")
      .hotKey(Messages.resetCompoundActionHotkey$)
      .onAction(event -> mainWindow.execute(ResetCompoundTask.create(mainWindow)))
      .build();
  
  /**
   * Binning is enabled on a loaded session alone, while filtering also needs a loaded spectrum.
   */
  public final Action spectralBinningAction = ActionBuilder.create()
      .text(Messages.spectralBinningActionName$)
      .iconPath("/graphics/icons/profiler/24x24/spectral.binning.png")
      .onAction(event -> mainWindow.execute(new SpectralBinningTask(mainWindow)))
      .build();
  
  public final Action filterCompoundAction = ActionBuilder.create()
      .text(Messages.filterCompoundActionName$)
      .iconPath("/graphics/icons/profiler/24x24/location.filter.png")
      .onAction(event -> mainWindow.execute(new FilterCompoundTask(mainWindow)))
      .build();
  
  // Application wide menu actions in the Processor menu.
  public final Action calibratePhAction = ActionBuilder.create()
      .text(Messages.proposepH$)
      .iconPath("/graphics/icons/processor/24x24/calibrate.ph.png")
      .hotKey("shortcut+P")
      .onAction(event -> mainWindow.execute(new CalibratePhTask(mainWindow)))
      .build();
  
  /**
   * This action and the no-GUI variant run under JobRunner and share one enabled rule. They differ
   * in which FittingTask factory builds the job and in their hot keys.
   */
  public final Action fitConcentrationsAction = ActionBuilder.create()
      .text(Messages.fitConcentrationsMenuName$)
      .iconPath("/graphics/icons/profiler/24x24/autofit.png")
      .hotKey(Messages.autofitSelectedHotKey$)
      .onAction(event -> mainWindow.execute(
          new JobRunner(mainWindow, FittingTask.createFitter(mainWindow))))
      .build();

  // This next one is without a GUI.
  public final Action fitConcentrationsNoGuiAction = ActionBuilder.create()
      .text(Messages.fitConcentrationsNoGUIMenuName$)
      .iconPath("/graphics/icons/profiler/24x24/autofit.png")
      .hotKey(Messages.autofitQuickSelectedHotKey$)
      .onAction(event -> mainWindow.execute(
          new JobRunner(mainWindow, FittingTask.createFitterWithOptions(mainWindow))))
      .build();
  
  /**
   * The two export actions differ only in the boolean passed to ExportDataTask, and both are
   * enabled whenever the session is loaded.
   */
  public final Action exportDataAction = ActionBuilder.create()
      .text(Messages.exportDataActionName$)
      .iconPath("/graphics/icons/profiler/24x24/export.concentrations.png")
      .onAction(event -> mainWindow.execute(new ExportDataTask(mainWindow, false)))
      .build();
  
  public final Action exportDmAction = ActionBuilder.create()
      .text(Messages.exportDMActionName$)
      .iconPath("/graphics/icons/profiler/24x24/export.for.discoverm.png")
      .onAction(event -> mainWindow.execute(new ExportDataTask(mainWindow, true)))
      .build();

  /**
   * Each batch action passes its own distinct integer to BatchTask and otherwise builds the task
   * the same way.
   */
  public final Action batchAutoFitAction = ActionBuilder.create()
      .text(Messages.batchAutoFitActionName$)
      .iconPath("/graphics/icons/profiler/24x24/batch.autofit.png")
      .onAction(event -> mainWindow.execute(new BatchTask(mainWindow, 1)))
      .build();
  
  public final Action batchLegacyAutoFitAction = ActionBuilder.create()
      .text(Messages.batchLegacyAutoFitActionName$)
      .iconPath("/graphics/icons/profiler/24x24/batch.autofit.png")
      .onAction(event -> mainWindow.execute(new BatchTask(mainWindow, 0))) // Uses the legacy autofit method.
      .build();

  public final Action batchEditAction = ActionBuilder.create()
      .text(Messages.batchEditActionName$)
      .iconPath("/graphics/icons/profiler/24x24/batch.edit.png")
      .onAction(event -> mainWindow.execute(new BatchTask(mainWindow, 2)))
      .build();
  
  public final Action batchImportProfileAction = ActionBuilder.create()
      .text(Messages.batchImportProfileActionName$)
      .iconPath("/graphics/icons/common/24x24/import.png")
      .onAction(event -> mainWindow.execute(new BatchTask(mainWindow, 3)))
      .build();
  
  public final Action batchLinearFitAction = ActionBuilder.create()
      .text(Messages.batchLinearFitActionName$)
      .iconPath("/graphics/icons/profiler/24x24/batch.autofit.png")
      .onAction(event -> mainWindow.execute(new BatchTask(mainWindow, 4)))
      .build();

  public final Action batchSnapCompoundAction = ActionBuilder.create()
      .text(Messages.batchSnapCompoundActionName$)
      .iconPath("/graphics/icons/profiler/24x24/batch.autofit.png")
      .onAction(event -> mainWindow.execute(new BatchTask(mainWindow, 5)))
      .build();
  
  // Debug Menu.
  public final Action regenerateSumLineAction = ActionBuilder.create()
      .text(Messages.regenerateSumLineActionName$)
      .iconPath("/graphics/icons/common/24x24/debug.red.png")
      .onAction(event -> mainWindow.execute(new RegenerateSumLineTask(mainWindow)))
      .build();
  
  /**
   * Enabled only when a selected compound's transform color differs from a non-default registry
   * color and the color registry is not busy; see updateStateActions.
   */
  public final Action adjustConcMaximumAction = ActionBuilder.create()
      .text(Messages.adjustConcMaximumActionName$)
      .iconPath("/graphics/icons/profiler/24x24/maximum.concentration.png")
      .onAction(event -> mainWindow.execute(AdjustMaximumTask.create(mainWindow)))
      .build();
  
  public final Action calculateMatchFactorsAction = ActionBuilder.create()
      .text(Messages.calculateMatchFactors$)
      .iconPath("/graphics/icons/profiler/24x24/maximum.concentration.png")
      .onAction(event -> mainWindow.execute(new MatchFactorsTask(mainWindow)))
      .build();
  
  public final Action calculateConcConfIntervalAction = ActionBuilder.create()
      .text(Messages.calculateConcConfInterval$)
      .iconPath("/graphics/icons/profiler/24x24/maximum.concentration.png")
      .onAction(event -> mainWindow.execute(new ConfidenceIntervalTask(mainWindow)))
      .build();
  
  // Listeners for data changes.
  private ProjectListener projectListener = null;
  /**
   * The listener instances are kept in fields so unbindListeners can remove exactly the objects
   * that were added.
   */
  private ColorRegistryListener colorListener = null;
  private CompoundRegistryListener compoundListener = null;
  private ListChangeListener itemsListener = null;
  
  // Constructor.
  public MenuActions(final ProjectContext context) {
    // The base constructor runs before the action fields initialize. mainWindow is assigned only
    // after those initializers, but handlers read it only when fired, so it is set by then.
    super(context);
    mainWindow = context;
    // This runs before bindListeners, so any refresh those listeners trigger already finds the
    // saved selection in place when it checks Restore Selection.
    RestoreSelectionTask.initialize();
    bindListeners();
    // Binding makes these two flags follow the shared actions. None of the update methods here
    // calls setEnabled on them, so the binding stays their only source.
    listCompoundsAction.enabledProperty().bind(sharedListCompoundsAction.enabledProperty());
    matchCompoundsAction.enabledProperty().bind(sharedMatchCompoundsAction.enabledProperty());
  }
  
  /**
   * Teardown reverses the constructor: the property bindings are released first, then the
   * listeners are removed, and the base class unbinds last.
   */
  @Override
  public void unbind() {
    listCompoundsAction.enabledProperty().unbind();
    matchCompoundsAction.enabledProperty().unbind();
    unbindListeners();
    super.unbind();
  }

  // Binding and unbinding.
  private void bindListeners() {
    
    // Refresh when the Processor or LibMan application changes.
    projectListener = new ProjectListener() {
      @Override
      public void applicationStarted(final AppType value) {
        // Only Processor and LibMan start and stop events trigger a refresh. Send to Processor
        // depends on whether the Processor is currently available.
        if (value == AppType.PROCESSOR || value == AppType.LIBMAN) {
          refresh();
        }
      }

      @Override
      public void applicationStopped(final AppType value) {
        if (value == AppType.PROCESSOR || value == AppType.LIBMAN) {
          refresh();
        }
      }
    };
    ProjectRegistry.getInstance().addListener(projectListener);

    // This listener is needed for compounds.
    colorListener = new ColorRegistryAdapter() {
      @Override
      public void registryChanged() {
        // Any change to the color registry, or clearing it, refreshes the flags. Adjust Maximum
        // compares registry colors, and the autofit and snap rules look up registry mappings.
        refresh();
      }

      @Override
      public void registryCleared() {
        refresh();
      }
      
      @Override
      public void compoundChanged(final Compound value, final boolean displayed) {
        // A per-compound change refreshes only when Equality.areEqual matches it to the focused
        // compound. The displayed flag is not consulted, and changes to other compounds, even
        // selected ones, are ignored.
        if (Equality.areEqual(value, mainWindow.getState().getFocusedCompound())) {
          refresh();
        }
      }
    };
    mainWindow.getState().getColorRegistry().addListener(colorListener);
    
    // Listen to the compound registry.
    final CompoundRegistry registry = CompoundRegistries.get();
    compoundListener = new CompoundRegistryAdapter() {
      @Override
      public void entryRemoved(final RegistryEntry value, final String id, final boolean isOriginal) {
        // Entries flagged as original are ignored for both add and remove. Every other add or
        // remove refreshes the flags.
        if (!isOriginal) {
          refresh();
        }
      }

      @Override
      public void entryAdded(final RegistryEntry value, final String id, final boolean isOriginal) {
        if (!isOriginal) {
          refresh();
        }
      }
      
      @Override
      public void visibilityChanged(final boolean folderVisibility) {
        // Visibility changes refresh regardless of the folderVisibility value.
        refresh();
      }
    };
    // Any change to the table's item list refreshes the flags. This keeps count-based rules, such
    // as Select All and the compound table export, current as rows arrive.
    itemsListener = change -> refresh();
    
    // The registry and table listeners are attached once the window is ready.
    mainWindow.runWhenReady(() ->
    {
      // The registry reference was fetched once at bind time and captured by this lambda.
      // unbindListeners fetches it again from CompoundRegistries.get().
      registry.addListener(compoundListener);
      
      // Let's update to know when we finally get compounds loaded.
      TableView table = mainWindow.getTable();
      // The table listener waits for the window to be ready. The project and color listeners above
      // are attached immediately.
      table.getItems().addListener(itemsListener);
    });
  }
  
  private void unbindListeners() {
    // Each remove passes the stored instance, so the same object that was added is detached.
    ProjectRegistry.getInstance().removeListener(projectListener);
    mainWindow.getState().getColorRegistry().removeListener(colorListener);
    CompoundRegistries.get().removeListener(compoundListener);
    
    // Let's get rid of the items listener.
    TableView table = mainWindow.getTable();
    // The table is read from the window again at teardown rather than kept from bind time.
    table.getItems().removeListener(itemsListener);
  }
  
  // Actually update the states of the actions based on the state.
  @Override
  protected void refresh() {
    // The thread check comes before any flag is touched. Every listener above funnels into this
    // method, so the check covers each of those callbacks.
    BackgroundRunner.checkFxThread(true);
    // The base refresh runs first, then the five update methods, each rereading the session on its
    // own. Any flag the base refresh gives the inherited peak actions is then overwritten by
    // updateTableActions.
    super.refresh();
    updateFileActions();
    updateTableActions();
    updateSelectionActions();
    updateSpectrumActions();
    updateStateActions();
  }
  
  /**
   * Decides the File menu flags from the session state, the transforms and the table's item and
   * column counts.
   */
  private void updateFileActions() {
    SessionState state = mainWindow.getState();
    IdealTransforms transforms = state.getTransforms();
    Spectrum spectrum = state.getSpectrum();
    boolean loaded = state.isLoaded();
    // A spectrum counts as loaded only when the session is loaded and holds a non-null spectrum.
    // Most file actions require this.
    boolean spectrumLoaded = loaded && spectrum != null;
    boolean checkedOut = state.isCheckedOut();
    
    // Check if the table has no rows or no columns.
    CompoundTable table = mainWindow.getTable();
    // The table counts as empty when either dimension is zero. For example, 10 rows with 0 columns
    // gives true, which disables the compound table export.
    boolean noCompounds = table.getItems().size() == 0 || table.getColumns().size() == 0;

    // Update file actions.
    openSpectrumAction.setEnabled(loaded);
    // Save needs a loaded spectrum, unsaved changes and no check-out. Save As drops the dirty
    // requirement, so a clean file that is not checked out can still be saved under a new name.
    saveCnxFileAction.setEnabled(spectrumLoaded && state.isDirty() && !checkedOut);
    saveCnxFileAsAction.setEnabled(spectrumLoaded && !checkedOut);
    closeSpectrumAction.setEnabled(spectrumLoaded);
    // Exporting the profiled pack needs at least one transform. The compound table export only
    // needs non-null transforms plus rows and columns.
    exportProfiledPackAction.setEnabled(spectrumLoaded && transforms != null && transforms.getCount() > 0);
    exportCompoundTableAction.setEnabled(spectrumLoaded && transforms != null && !noCompounds);
    importMetaProfileAction.setEnabled(spectrumLoaded);
    importProfileAction.setEnabled(spectrumLoaded);
    // Processor availability is queried on every refresh, matching the project listener's refresh
    // on Processor start and stop.
    sendToProcessorAction.setEnabled(spectrumLoaded && ProjectRegistry.getInstance().isAvailable(AppType.PROCESSOR));
    exitProfilerAction.setEnabled(loaded);
  }

  /**
   * Decides the Edit and view flags, including the inherited peak actions.
   */
  private void updateTableActions() {
    SessionState state = mainWindow.getState();
    IdealTransforms transforms = state.getTransforms();
    Spectrum spectrum = state.getSpectrum();
    boolean selection = state.getSelection().size() > 0;
    boolean loaded = state.isLoaded();
    boolean spectrumLoaded = loaded && spectrum != null;
    boolean hasTransforms = spectrumLoaded && transforms != null;
    CompoundTable table = mainWindow.getTable();
    // Select All is offered only when the table has rows and the selection size differs from the
    // row count. With 3 of 5 selected it is enabled; with 5 of 5, or an empty table, it is
    // disabled. Only counts are compared, not contents.
    boolean canSelectAll = hasTransforms && state.getSelection().size() != table.getItems().size() && table.getItems().size() > 0;
    boolean hasSumLine = state.hasSumLine();
    PeakModel peakModel = state.getPeakModel();
    // A missing peak model counts as zero peaks, which makes canSnap false.
    int peakCount = (peakModel == null ? 0 : peakModel.getPeakCount());
    
    // These require transforms, a sum line and peaks.
    boolean canSnap = (hasTransforms && hasSumLine && peakCount > 0);

    // Update table actions.
    selectAllAction.setEnabled(canSelectAll);
    toggleXformWindowsAction.setEnabled(loaded);
    rememberSelectionAction.setEnabled(hasTransforms && selection);
    // Restore Selection depends on a selection previously saved in RestoreSelectionTask, not on
    // the current one.
    restoreSelectionAction.setEnabled(hasTransforms && !RestoreSelectionTask.getSavedSelection().isEmpty());
    mgPerDlAction.setEnabled(loaded);
    mmolPerLitreAction.setEnabled(loaded);
    micromolPerLitreAction.setEnabled(loaded);
    toggleClusterNavigatorAction.setEnabled(hasTransforms);
    changeCompoundTableColumnsAction.setEnabled(loaded);
    // Both inherited peak actions follow the canSnap rule: transforms, a sum line and at least one
    // peak.
    firstPeakAction.setEnabled(canSnap);
    secondPeakAction.setEnabled(canSnap);
  }

  /**
   * Decides the Compounds menu flags by scanning the current selection against the transforms and
   * the color registry.
   */
  private void updateSelectionActions() {
    SessionState state = mainWindow.getState();
    IdealTransforms transforms = state.getTransforms();
    Spectrum spectrum = state.getSpectrum();
    Set<Compound> selection = state.getSelection();
    boolean loaded = state.isLoaded();
    boolean spectrumLoaded = loaded && spectrum != null;
    boolean hasTransforms = spectrumLoaded && transforms != null;
    boolean hasSelection = !selection.isEmpty();
    // True only with a loaded spectrum, non-null transforms and a non-empty selection. Through
    // short-circuit evaluation, the scanning helpers below run only when it holds.
    boolean hasSpectrumTransforms = spectrumLoaded && hasTransforms && hasSelection;

    // Compound Menu.
    boolean anyAssigned = hasSpectrumTransforms && anyAssigned(transforms, selection);
    // With false, anyWithStar looks for an unstarred selected compound. Given a selection of A
    // starred and B unstarred, both Add Star and Unstar become enabled.
    boolean anyUnstarred = hasSpectrumTransforms && anyWithStar(transforms, selection, false);
    // Unlike the other checks, this one asks the color registry for mappings, and it is evaluated
    // even when nothing is loaded. Autofit and both snaps still need hasSpectrumTransforms as
    // well.
    boolean hasSelectedCompounds = hasMappedCompounds(selection);
    
    // Compound methods.
    autofitMenuAction.setEnabled(hasSpectrumTransforms && hasSelectedCompounds);
    snapOnSumLineAction.setEnabled(hasSpectrumTransforms && hasSelectedCompounds);
    snapOnSubtractionLineAction.setEnabled(hasSpectrumTransforms && hasSelectedCompounds);
    addStarAction.setEnabled(anyUnstarred);
    boolean anyUnpinned = hasSpectrumTransforms && anyWithPin(transforms, selection, false);
    addPinAction.setEnabled(anyUnpinned);
    adjustColorsAssignAction.setEnabled(hasSpectrumTransforms);
    // Colors are handled a bit differently.
    if (OsUtils.isSupportedPlatform()) {
      // On unsupported platforms this flag is never set here, so it keeps whatever state it
      // already had.
      chooseColorAction.setEnabled(hasSpectrumTransforms);
    }
    scaleConcentrationAction.setEnabled(hasSpectrumTransforms && anyAssigned);

    // This next one is more complicated. It will be enabled when any compound actually has fit information.
    boolean anyFit = hasSpectrumTransforms && anyAssigned(transforms, selection);
    // Clear Fit combines two scans: it is enabled if any selected compound is assigned or any is
    // marked.
    boolean anyMarked = hasSpectrumTransforms && anyMarked(transforms, selection);
    clearFitAction.setEnabled(anyFit || anyMarked);
    
    // Another one with custom color.
    boolean anyCustomColor = hasSpectrumTransforms && anyWithCustomColor(transforms, selection, true);
    clearCustomColorAction.setEnabled(anyCustomColor);
    
    // Another one with pinned status.
    boolean anyPinned = hasSpectrumTransforms && anyWithPin(transforms, selection, true);
    unpinAction.setEnabled(anyPinned);
    
    boolean anyStarred = hasSpectrumTransforms && anyWithStar(transforms, selection, true);
    unstarAction.setEnabled(anyStarred);
    
    // Passing true asks whether any selected compound has changes in the transforms.
    boolean anyChanged = hasSpectrumTransforms && anyWithChanges(transforms, selection, true); 
    resetCompoundAction.setEnabled(anyChanged);
  }

  /**
   * Decides the data, batch and fitting flags, mostly from the load state alone.
   */
  private void updateSpectrumActions() {
    SessionState state = mainWindow.getState();
    Spectrum spectrum = state.getSpectrum();
    boolean loaded = state.isLoaded();
    boolean spectrumLoaded = loaded && spectrum != null;
    IdealTransforms transforms = state.getTransforms();
    // Here hasTransforms means a non-null transform set with a count above zero, and it does not
    // depend on the spectrum, unlike the other update methods.
    boolean hasTransforms = transforms != null && transforms.getCount() > 0;
    // This counts visible rows, not all items in the table.
    boolean hasRows = mainWindow.getTable().getVisibleItems().size() > 0;
    
    // Update spectrum actions.
    spectralBinningAction.setEnabled(loaded);
    filterCompoundAction.setEnabled(spectrumLoaded);
    exportDataAction.setEnabled(loaded);
    exportDmAction.setEnabled(loaded);
    batchAutoFitAction.setEnabled(loaded);
    batchEditAction.setEnabled(loaded);
    batchImportProfileAction.setEnabled(loaded);
    calibratePhAction.setEnabled(spectrumLoaded);
    // Fitting needs a loaded spectrum plus either transforms or visible rows. With zero transforms
    // but 4 visible rows it is enabled; with both empty it is disabled.
    fitConcentrationsAction.setEnabled(spectrumLoaded && (hasTransforms || hasRows));

    // This action does not involve a gui.
    fitConcentrationsNoGuiAction.setEnabled(spectrumLoaded && (hasTransforms || hasRows));
  }
  
  /**
   * Decides the debug flags, including Adjust Maximum, which also depends on whether the color
   * registry is busy.
   */
  private void updateStateActions() {
    SessionState state = mainWindow.getState();
    Spectrum spectrum = state.getSpectrum();
    IdealTransforms transforms = state.getTransforms();
    Set<Compound> selectedCompounds = state.getSelection();
    
    boolean loaded = state.isLoaded();
    boolean spectrumLoaded = loaded && spectrum != null;
    // This requires all three: a loaded spectrum, non-null transforms and a non-empty selection.
    boolean hasSelectedSpectrumTransforms = spectrumLoaded && transforms != null && !selectedCompounds.isEmpty();
    
    regenerateSumLineAction.setEnabled(spectrumLoaded);
    
    // This state is enabled if there are compounds selected and changed colors exist.
    boolean canAdjustMaximum = hasSelectedSpectrumTransforms && hasChangedColors(selectedCompounds);
    
    // Disabled while the color registry is busy.
    if (canAdjustMaximum && state.getColorRegistry().isBusy()) {
      // isBusy is queried only when the other conditions already allow the action, because the if
      // tests canAdjustMaximum first.
      canAdjustMaximum = false;
    }
    
    adjustConcMaximumAction.setEnabled(canAdjustMaximum);
  }
  
  // Convenience methods for adjusting the enabled states.
  private boolean anyAssigned(final IdealTransforms transforms, final Set<Compound> compounds) {
    boolean answer = false;
    // Null transforms return false without iterating, and an empty set also returns false. The
    // loop stops at the first assigned compound.
    if (transforms != null) {
      for (final Compound compound : compounds) {
        if (transforms.isAssigned(compound)) {
          answer = true;
          break;
        }
      }
    }
    return answer;
  }
  
  private boolean anyMarked(final IdealTransforms transforms, final Set<Compound> compounds) {
    boolean answer = false;
    // Same shape as anyAssigned, except that it tests isMarked on each compound.
    if (transforms != null) {
      for (final Compound compound : compounds) {
        if (transforms.isMarked(compound)) {
          answer = true;
          break;
        }
      }
    }
    return answer;
  }

  private boolean anyWithStar(final IdealTransforms transforms, final Set<Compound> compounds, final boolean starred) {
    boolean answer = false;
    if (transforms != null) {
      for (final Compound compound : compounds) {
        // The flag chooses which status to look for: true finds a starred compound, false an
        // unstarred one. The first match ends the loop.
        if (transforms.getStatus(compound).isStarred() == starred) {
          answer = true;
          break;
        }
      }
    }
    return answer;
  }

  // This is for non-standard states.
  private boolean anyWithChanges(final IdealTransforms transforms, final Set<Compound> compounds, final boolean valid) {
    boolean answer = false;
    if (transforms != null) {
      for (final Compound compound : compounds) {
        final boolean changed = transforms.hasChanges(compound);
        // A compound matches when its change state equals the requested value. Every caller here
        // passes true.
        if (changed == valid) {
          answer = true;
          break;
        }
      }
    }
    return answer;
  }

  private boolean anyWithPin(final IdealTransforms transforms, final Set<Compound> compounds, final boolean pinned) {
    boolean answer = false;
    if (transforms != null) {
      for (final Compound compound : compounds) {
        // Same logic as anyWithStar, applied to pins. Add Pin passes false and Unpin passes true.
        if (transforms.getStatus(compound).isPinned() == pinned) {
          answer = true;
          break;
        }
      }
    }
    return answer;
  }
  
  private boolean anyWithCustomColor(final IdealTransforms transforms, final Set<Compound> compounds, final boolean custom) {
    boolean answer = false;
    // Adds its own guard for a null or empty set, where the sibling helpers simply let an empty
    // loop return false.
    if (transforms != null && compounds != null && !compounds.isEmpty()) {
      for (final Compound compound : compounds) {
        if (transforms.getStatus(compound).hasCustomColor() == custom) {
          answer = true;
          break;
        }
      }
    }
    return answer;
  }
  
  private boolean hasChangedColors(final Set<Compound> compounds) {
    boolean answer = false;

    // Need the transforms and color registry.
    final IdealTransforms transforms = mainWindow.getState().getTransforms();
    if (transforms != null && compounds != null) {
      final ColorRegistry colorRegistry = mainWindow.getState().getColorRegistry();

      // Locate any compound whose color does not match the original.
      for (final Compound compound : compounds) {
        // Null compounds in the set are skipped.
        if (compound != null) {
          final CompoundColor xformColor = transforms.getColor(compound);
          final CompoundColor regColor = colorRegistry.getColor(compound);
          // The assert executes only when assertions are enabled in the JVM.
          assert xformColor != null && regColor != null;

          // A compound counts only when its transform color differs from its registry color and
          // the registry color is not the default. If the colors differ but the registry holds the
          // default, the compound is not counted.
          if (!xformColor.equals(regColor)) {

            // It has changed, but is it the default.
            if (!regColor.isDefault()) {
              answer = true;
              break;
            }
          }
        }
      }
    }

    return answer;
  }
  
  private boolean hasMappedCompounds(final Set<Compound> compounds) {
    boolean answer = false;
    
    // The transforms only gate the check; the test itself uses the color registry's mapping.
    if (mainWindow.getState().getTransforms() != null && compounds != null) {
      final ColorRegistry colorRegistry = mainWindow.getState().getColorRegistry();
      
      // Locate any compound which is assigned to the mapped group.
      for (final Compound compound : compounds) {
        if (compound != null) {
          // A non-null mapping means the compound is mapped, and the first one found ends the
          // loop.
          if (colorRegistry.getMapping(compound) != null) {
            answer = true;
            break;
          }
        }
      }
    }
    
    return answer;
  }
}
