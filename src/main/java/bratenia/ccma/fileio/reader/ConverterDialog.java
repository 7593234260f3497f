package bratenia.ccma.fileio.reader;

import bratenia.ccma.app.fileio.convert.ConverterState;
import bratenia.ccma.app.fileio.convert.ConverterStrings;
import bratenia.ccma.core.ui.panes.TitledSection;
import bratenia.ccma.app.ui.controls.preview.PreviewData;
import bratenia.ccma.app.ui.dialog.base.ButtonPosition;
import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.app.ui.plot.view.PlotView;

import com.google.common.base.Preconditions;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The conversion dialog that lets the user set calibration and processing
 * options for converting a spectrum file, and reset them to the spectrum's
 * current state.
 * 
 */
public final class ConverterDialog extends ModalDialog {

  private static final double unit = UiScale.scale(0.5);

  private final FileType fileType;
  private ConverterModel model;
  private Button resetButton;

  /**
   * Listener for model changes that require the UI state to be refreshed.
   */
  private InvalidationListener refreshListener;

  /**
   * Creates a new convert dialog.
   * 
   * @param owner
   *          The dialog's owner window.
   * @param fileType
   *          The file type. Required.
   */
  public ConverterDialog(Window owner, final FileType fileType) {
    // The title is resolved before the null check runs, so getDialogTitle must tolerate a null
    // file type; a type with no title case gives a null title.
    super(owner, getDialogTitle(fileType), null, true, true);

    Preconditions.checkArgument(fileType != null);
    this.fileType = fileType;
  }

  @Override
  protected void dispose() {
    // remove the listeners and other stuffs
    removeListeners();
    // Listeners are removed before the model is disposed so no refresh can reach a disposed model.
    model.dispose();

    super.dispose();
  }

  /**
   * Order matters: the model must exist before the reset button and listeners, and the reset
   * button must exist before updateState reads it.
   */
  @Override
  protected Region createContent() {
    // make the model
    model = ConverterModel.create(fileType);

    // also make the reset button
    resetButton = addButton(ConverterStrings.convViewResetButtonText$,
        ConverterStrings.convViewResetButtonTooltip$, ButtonPosition.CUSTOM_LEFT);

    // add all the listeners
    addListeners();

    // fill in the plot
    {
      final PlotView ui = getPlotPanel().getPlotView();

      // listen for when the plot changes, to update graphed plot once.
      ui.plotChanged().addListener(new InvalidationListener() {

        // This listener removes itself after the first change, so the disable toggle forces
        // exactly one redraw of the plot.
        @Override
        public void invalidated(Observable observable) {
          // toggle the disabled state to force the plot to refresh
          final PlotView plot = getPlotPanel().getPlotView();
          plot.setDisable(true);
          plot.setDisable(false);

          // remove self
          plot.plotChanged().removeListener(this);
        }
      });
    }

    // create sections for calibration and processing options
    VBox tabContainer = new VBox(3 * unit);
    {
      // The panes come from the model, so this must run after the model is created.
      final Pane calOptions = model.getCalibrationPane();
      final Pane procOptions = model.getProcessingPane();
      
      // pad the sections
      calOptions.setPadding(new Insets(0, unit, 0, unit));
      procOptions.setPadding(new Insets(0, unit, 0, unit));

      // create titled sections
      TitledSection calTab = new TitledSection(ConverterStrings.convViewCalibrationTitle$, calOptions);
      calTab.setAlignment(Pos.TOP_LEFT);
      calTab.setMaxWidth(Double.MAX_VALUE);
      TitledSection procTab = new TitledSection(ConverterStrings.convViewProcessingTitle$, procOptions);
      tabContainer.getChildren().addAll(calTab, procTab);
    }

    // finish
    updateState();
    return tabContainer;
  }

  /**
   * Only OK and cancel-like buttons close the dialog; reset changes the model and leaves the
   * dialog open.
   */
  @Override
  protected void onButtonPressed(ButtonBase b) {
    // Convenience shortcuts
    final SpectrumInfo info = model.getSpectrumInfo();
    if (b == getOkButton()) {
      // OK -> apply conversion parameters
      final ConverterState s = model.getState();
      // OK is disabled whenever the state is null, so reaching here with no state breaks that
      // rule.
      Preconditions.checkState(s != null);

      // Set the spectrum info's conversion state
      info.setState(s);

      // hand the state back as the dialog's result
      setResult(s);
      
      // any time OK is clicked, end the operation
      close(false);
    } else if (b == resetButton) {
      // reset -> revert to the spectrum info's state
      model.setState(info.getState());
    } else {
      // anything else (cancel, etc) -> notify caller and exit
      setResult(null);
      // Any button other than OK and reset closes the dialog with a null result.
      close(true);
    }
  }

  /**
   * Adds all listeners to model changes that cause state changes.
   */
  private void addListeners() {
    // state refresh
    refreshListener = observable -> updateState();

    model.calibrationChanged().addListener(refreshListener);
    model.processingChanged().addListener(refreshListener);
  }

  /**
   * Removes the same listener instance that addListeners stored, so both must run against the same
   * model.
   */
  private void removeListeners() {
    model.calibrationChanged().removeListener(refreshListener);
    model.processingChanged().removeListener(refreshListener);
  }

  /**
   * Refreshes the state of UI elements to reflect the model.
   */
  private void updateState() {
    final ConverterState s = model.getState();
    final boolean hasState = s != null;
    // Reset is disabled while the model's state equals the spectrum info's state; this also holds
    // when both are equal as null-free values, and calls equals on the info state, which must not
    // be null.
    final boolean defaultState = model.getSpectrumInfo().getState().equals(s);
    
    // Update plot
    final PreviewData preview = model.getPreview();
    if (preview == null) {
      getPreviewPanel().clear();
    } else {
      getPreviewPanel().show(preview);
    }

    // Update button state
    getOkButton().setDisable(!hasState);
    // The preview is refreshed before the buttons so both reflect the same model state.
    resetButton.setDisable(defaultState);
  }

  /**
   * Gets the title for a specific converter dialog
   * 
   * @param fileType
   * @return dialog title, or null if the type has none
   */
  private static String getDialogTitle(final FileType fileType) {
    // Types without a case here, such as UNKNOWN, leave the title null.
    String title = null;

    if (fileType != null) {
      switch (fileType) {
        case AGILENT_FID:
          title = ConverterStrings.agilentFIDConverterDialogTitle$;
          break;

        case AGILENT_PHASEFILE:
          title = ConverterStrings.agilentPDConverterDialogTitle$;
          break;

        case BRUKER_1R:
          title = ConverterStrings.bruker1rdConverterDialogTitle$;
          break;

        case BRUKER_FID:
          title = ConverterStrings.brukerFIDConverterDialogTitle$;
          break;

        case JCAMP:
          title = ConverterStrings.jcampConverterDialogTitle$;
          break;

        case JCAMP_FID:
          title = ConverterStrings.jcampFIDConverterDialogTitle$;
          break;

        case JEOL_FID:
          title = ConverterStrings.jeolFIDConverterDialogTitle$;
          break;

        case JEOL_PROC:
          title = ConverterStrings.jeolProcConverterDialogTitle$;
          break;

        case NMRPIPE_FID:
          title = ConverterStrings.nmrPipeFIDConverterDialogTitle$;
          break;

        case NMRPIPE_FT2:
          title = ConverterStrings.nmrPipeFTConverterDialogTitle$;
          break;
          
        case MNOVA:
          title = ConverterStrings.mnovaConverterDialogTitle$;
          break;

        default:
          break;
      }
    }

    return title;
  }
}
