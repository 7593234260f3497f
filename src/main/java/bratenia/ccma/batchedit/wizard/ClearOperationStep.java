package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.panes.status.SpectrumInfo;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.batchedit.wizard.BatchEditModel.ClearOption;
import bratenia.ccma.batchedit.wizard.BatchEditModel.ModelProperty;
import bratenia.ccma.batchedit.wizard.BatchEditModel.Operation;

import java.util.EnumSet;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

/**
 * BatchEdit wizard page for choosing what to clear
 */
final class ClearOperationStep extends WizardStep
{
    private final RadioButton clearAllRadio;
    private final RadioButton clearOnlyRadio;
    private final CheckBox clearFitBox;
    private final CheckBox clearStarsBox;
    private final CheckBox clearPinsBox;
    private final CheckBox clearColorsBox;
    private ChangeListener2 modelListener;

    public ClearOperationStep(Wizard wizard)
    {
        super("chooseClearOperation", wizard, Messages.batchEditWiz2aSummary$);

        clearAllRadio = new RadioButton(Messages.batchEditWiz2aClearAllChoice$);
        clearOnlyRadio = new RadioButton(Messages.batchEditWiz2aClearOnlyChoice$);
        clearFitBox = new CheckBox(Messages.batchEditWiz2aClearFitCheckbox$);
        clearStarsBox = new CheckBox(Messages.batchEditWiz2aClearStarsCheckbox$);
        clearPinsBox = new CheckBox(Messages.batchEditWiz2aClearPinsCheckbox$);
        clearColorsBox = new CheckBox(Messages.batchEditWiz2aClearColorsCheckbox$);

        // Build the user interface
        buildLayout();

        // Now hook up the listeners and event handlers
        bindListeners();

        // Now refresh the UI state
        refreshState();

        // The group is created after the bindings, and fire() then selects "clear all" and runs
        // clearHandler, which seeds the model with every clear option.
        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(clearAllRadio, clearOnlyRadio);
        clearAllRadio.fire();
    }

    /* (non-Javadoc)
     * @see bratenia.ccma.core.ui.dialogs.wizard.WizardStep#dispose()
     */
    @Override
    protected void dispose()
    {
        unbindListeners();
    }

    /**
     * Creates and configures the wizard page's UI controls
     */
    private void buildLayout()
    {
        /* Bind the enabled-disabled state of the "clear only" options to the
         * selection state of the "clear all" radio button.
         */
        clearFitBox.disableProperty().bind(clearAllRadio.selectedProperty());
        clearStarsBox.disableProperty().bind(clearAllRadio.selectedProperty());
        clearPinsBox.disableProperty().bind(clearAllRadio.selectedProperty());
        clearColorsBox.disableProperty().bind(clearAllRadio.selectedProperty());

        TilePane checkBoxLayout = new TilePane
        (
            UiScale.scale(2.0), UiScale.scale(1.0),
            clearFitBox,
            clearStarsBox,
            clearPinsBox,
            clearColorsBox
        );

        checkBoxLayout.setTileAlignment(Pos.BASELINE_LEFT);
        checkBoxLayout.setPrefColumns(2);

        VBox radioBox = new VBox
        (
            UiScale.scale(3.0),
            clearAllRadio,
            new HBox(UiScale.scale(2.0), clearOnlyRadio, checkBoxLayout)
        );

        radioBox.setAlignment(Pos.BASELINE_LEFT);
        radioBox.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        getChildren().addAll(radioBox);
    }

    /**
     * Binds UI elements to model properties
     */
    private void bindListeners()
    {
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();

        ActionHandler clearHandler =
        (event) ->
        {
            // Assemble a new set of clear operations based on the user's selections
            EnumSet<ClearOption> clearOps = EnumSet.noneOf(ClearOption.class);

            // All options are used only when the event comes from the "clear all" radio itself;
            // events from the other controls take the set from the checkbox states.
            if ((event.getSource() == clearAllRadio) && clearAllRadio.isSelected())
            {
                clearOps.addAll(EnumSet.allOf(ClearOption.class));
            }
            else
            {
                if (clearFitBox.isSelected())
                {
                    clearOps.add(ClearOption.FIT);
                }

                if (clearStarsBox.isSelected())
                {
                    clearOps.add(ClearOption.STAR);
                }

                if (clearPinsBox.isSelected())
                {
                    clearOps.add(ClearOption.PIN);
                }

                if (clearColorsBox.isSelected())
                {
                    clearOps.add(ClearOption.COLOR);
                }
            }

            batchModel.setClearOperations(clearOps);

            refreshState();
        };

        // Add a high-level listener for our "clear" radio button-groups
        clearAllRadio.setOnAction(clearHandler);
        clearOnlyRadio.setOnAction(clearHandler);

        // Add individual action listeners for each element constituting our "clear only" checkbox list
        clearFitBox.setOnAction(clearHandler);
        clearStarsBox.setOnAction(clearHandler);
        clearPinsBox.setOnAction(clearHandler);
        clearColorsBox.setOnAction(clearHandler);

        // Add a model listener to monitor the selection of an "edit" operation or the clear selections
        // This is necessary so that the "clear" controls can be appropriately disabled/enabled
        modelListener = model ->
        {
            refreshState();
        };

        batchModel.addListener(modelListener, ModelProperty.CLEAR_OPERATIONS, ModelProperty.EDIT_OPERATION);
    }

    /**
     * Unbinds UI elements from model
     */
    private void unbindListeners()
    {
        // Remove action listeners
        clearAllRadio.setOnAction(null);
        clearOnlyRadio.setOnAction(null);
        clearFitBox.setOnAction(null);
        clearStarsBox.setOnAction(null);
        clearPinsBox.setOnAction(null);
        clearColorsBox.setOnAction(null);

        // Detach our modelListener from the batchModel
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();
        batchModel.removeListener(modelListener);
    }

    /**
     * Refreshes the UI and validation state from the model
     */
    private void refreshState()
    {
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();

        // Determine the whether the wizard page should be enabled or disabled
        setApplicable(batchModel.getOperation() == Operation.CLEAR);

        // Synchronize the selection states of "clear only" checkboxes with the state of the batchModel
        EnumSet<ClearOption> clearOps = batchModel.getClearOperations();

        // The checkboxes are synced from the model only in "clear only" mode; in "clear all" mode
        // they keep their last values, and those values come back when the user switches.
        if (clearOnlyRadio.isSelected())
        {
            clearFitBox.setSelected(clearOps.contains(ClearOption.FIT));
            clearStarsBox.setSelected(clearOps.contains(ClearOption.STAR));
            clearPinsBox.setSelected(clearOps.contains(ClearOption.PIN));
            clearColorsBox.setSelected(clearOps.contains(ClearOption.COLOR));
        }

        // Set validation status and message
        SpectrumInfo message = null;

        // An empty option set, for example "clear only" with no boxes ticked, shows an error and
        // keeps the step incomplete.
        if (clearOps.isEmpty())
        {
            message = new SpectrumInfo(Messages.batchEditWiz2aNoClearOpsMsg$,   Severity.ERR);
        }

        setStatusMessage(message);

        // Mark the step's completion state
        setComplete(!clearOps.isEmpty());
    }
}
