/*
 * Lets the user review and edit the batch concentration-fitting settings: bin size, overfitting
 * penalty, potential-concentration multiplier, included and excluded ppm regions, and whether
 * concentrations are upper-bounded. The constructor copies the settings' values, buildLayout
 * creates the controls from those copies, and bindListeners then connects them. Typing in any
 * field only triggers refreshValidation. A value reaches the model's fit settings only when that
 * field fires its action event. The radio pair writes the upper-bounded flag straight away.
 * refreshValidation checks the fields in a fixed order, shows the first error and sets completion.
 * The note under the form depends on the model's operation and on whether all spectra are
 * profiled.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.Labels;
import bratenia.ccma.core.model.events.ChangeListener2;
import bratenia.ccma.core.numbers.NumberRange;
import bratenia.ccma.core.resources.Images;
import bratenia.ccma.core.ui.controls.StyledTooltip;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.controls.fields.NoteTextArea;
import bratenia.ccma.core.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.controls.fields.RegionListField;
import bratenia.ccma.core.ui.dialogs.wizard.StepStateAdapter;
import bratenia.ccma.core.ui.dialogs.wizard.StepStateListener;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.layout.FormattedText;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.ui.panes.TitledSection;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.batchedit.wizard.BatchEditModel.ModelProperty;
import bratenia.utils.StringUtils;
import bratenia.utils.ranges.Region2;

import com.google.common.base.Preconditions;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * BatchEdit wizard page for choosing linear fitting algorithm options
 */
final class FittingOptionsStep extends WizardStep
{
    /**
     * Initial bin size, in resolution points, copied from the fit settings in the constructor.
     */
    private final int binSize;
    private final double overfittingPenalty;
    private final double potentialConcentration;
    private final Region2[] includedRegions;
    private final Region2[] excludedRegions;
    /**
     * The editable fields are created in buildLayout, so buildLayout must run before bindListeners
     * and refreshValidation use them.
     */
    private NumberField binSizeField;
    private NumberField overfittingPenaltyField;
    private RegionListField includedRegionsField;
    private RegionListField excludedRegionsField;
    /**
     * Both radios are put in one ToggleGroup in the constructor, so selecting one clears the
     * other.
     */
    private final RadioButton unconstrainedRadio = new RadioButton(Labels.unconstrainedLabel$);
    private final RadioButton useRadio = new RadioButton(Labels.useLabel$);
    private NumberField potentialConcentrationField;
    /**
     * Read-only text area set up in buildLayout.
     */
    private final NoteTextArea noteArea = new NoteTextArea();
    private boolean ready = true;
    /**
     * Kept so unbindListeners can remove it from the model.
     */
    private ChangeListener2 modelListener;
    /**
     * Kept so unbindListeners can remove it from this step.
     */
    private StepStateListener fitListener;
    /**
     * One text-change listener shared by all five fields.
     */
    private ChangeListener changeListener;

    /**
     * Constructor
     * 
     * @param context         Current project context (must not be null)
     * @param wizard          Wizard owning this step
     * @throws NullPointerException if parameter(s) have not been provided correctly
     */
    public FittingOptionsStep(ProjectContext context, Wizard wizard)
    {
        super("optimizer setting",  wizard, "Concentration Fitting Setup.");
        // The context is only null-checked.
        Preconditions.checkNotNull(context);

        // The five option values are read once, at construction, from the model's fit settings;
        // later settings changes do not reach these fields, so the controls show the settings as
        // they were when the step was built.
        this.binSize = ((BatchEditModel) getWizard().getModel()).getFitSettings().getResolutionPts();
        this.overfittingPenalty = ((BatchEditModel) getWizard().getModel()).getFitSettings().getPenaltyFactor();
        this.potentialConcentration = ((BatchEditModel) getWizard().getModel()).getFitSettings().getPotConcMultiplier();
        this.includedRegions = ((BatchEditModel) getWizard().getModel()).getFitSettings().getInclusionRegions();
        this.excludedRegions = ((BatchEditModel) getWizard().getModel()).getFitSettings().getExclusionRegions();

        // The group is created before buildLayout, which selects one radio from the settings'
        // flag.
        ToggleGroup toggleGroup = new ToggleGroup();
        toggleGroup.getToggles().addAll(unconstrainedRadio, useRadio);
        // Build the user interface
        buildLayout();

        // Now install listeners and event handlers
        bindListeners();

        // Now refresh the Validation and UI state
        refreshValidation();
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
        // Bin size accepts integers from 1 to 64.
        NumberRange binRange = NumberRange.ofIntegers(1, 64);
        binSizeField = new NumberField(binRange);

        // Penalty accepts decimals from 1 to 64.
        NumberRange penaltyRange = NumberRange.ofDecimals(1., 64., 2, 2);
        overfittingPenaltyField = new NumberField(penaltyRange);

        // Concentration multiplier accepts decimals from 1 to 20.
        NumberRange concentrationRange = NumberRange.ofDecimals(1., 20., 2, 2);
        potentialConcentrationField = new NumberField(concentrationRange);
        potentialConcentrationField.setAlignment(Pos.CENTER);

        Region2 regionFormat = Region2.DEFAULT;

        StyledTooltip includedToolTip = new StyledTooltip();
        // Same inline CSS as the excluded-regions tooltip, so both help popups look alike.
        includedToolTip.setStyle(
        		  "\n"
                + "    -fx-border-width: 5px;\n"
        		+ "    -fx-font-size: 14px ;\n"
        		+ "    -fx-background-radius: 4;\n"
        		+ "    -fx-border-radius: 4;\n"
        		);
        	    
        // The example shows the comma-separated, dash-joined form the region field parses.
        includedToolTip.setText(
        	     "Comma-separated list of region(s) that will be included.\nFor instance, 0.5-4.3, 6.5-11.0"
        	    );
        
        StyledTooltip excludedToolTip = new StyledTooltip();
        excludedToolTip.setText("Comma-separated list of region(s) that will be excluded.\nFor instance, 4.68 - 4.88, 5.3- 6.3");
        excludedToolTip.setStyle(
       		  "\n"
              + "    -fx-border-width: 5px;\n"
        		+ "    -fx-font-size: 14px ;\n"
        		+ "    -fx-background-radius: 4;\n"
        		+ "    -fx-border-radius: 4;\n"
        		);
        
        // One help icon image is shared by both region fields.
        final Image img = Images.load("/graphics/icons/common/24x24/help.png");

        // The region fields start from the arrays captured in the constructor, so they open
        // showing the settings' current regions.
        includedRegionsField = new RegionListField(this.includedRegions, regionFormat);
        includedRegionsField.setHelp(img, includedToolTip);
        // Raw pixel width, unlike the UiScale-based widths used elsewhere on the page.
        includedRegionsField.setMinWidth(430);

        excludedRegionsField = new RegionListField(excludedRegions, regionFormat);
        excludedRegionsField.setHelp(img, excludedToolTip);

        // Set before bindListeners adds the text listener, so this initial value does not trigger
        // validation by itself.
        binSizeField.setValue(binSize);
        binSizeField.setPrefColumnCount(3);

        overfittingPenaltyField.setValue(overfittingPenalty);
        overfittingPenaltyField.setPrefColumnCount(3);

        /* Build a vertical box containing the included and excluded regions for this optimization run
         */
        VBox regionsBox = new VBox
        (
            UiScale.scale(0.5),
            new Label("Included Regions (ppm):"),
            includedRegionsField
        );

        VBox excludedRegionsBox = new VBox
        (
                UiScale.scale(0.5),
                new Label(Labels.excludedRegionsLabel$),
                excludedRegionsField
        );

        GridPane fieldsGrid = new GridPane();
        fieldsGrid.setHgap(UiScale.scale(0.5));
        fieldsGrid.setVgap(UiScale.scale(1.0));
        fieldsGrid.add(new Label(Labels.binSizeLabel$), 0, 0);
        fieldsGrid.add(binSizeField, 1, 0);
        fieldsGrid.add(new Label(Labels.overfittingPenaltyLabel$), 2, 0);
        fieldsGrid.add(overfittingPenaltyField, 3, 0);
 
        // A JavaFX node has only one parent, so adding binSizeField here moves it out of
        // fieldsGrid. This box is the one that gets displayed.
        HBox binSizeBox = new HBox(UiScale.scale(0.5), new Label(Labels.binSizeLabel$), binSizeField);
        binSizeBox.setAlignment(Pos.CENTER_LEFT);
        HBox overfittingPenaltyBox = new HBox(UiScale.scale(0.5), new Label(Labels.overfittingPenaltyLabel$), overfittingPenaltyField);
        overfittingPenaltyBox.setAlignment(Pos.CENTER_LEFT);
        
        // Puts the use radio, the multiplier field and its trailing label on one line.
        HBox potentialBox = new HBox(UiScale.scale(0.1), useRadio, potentialConcentrationField, new Label(Labels.potConcLineLabel$));
        potentialBox.setAlignment(Pos.BASELINE_LEFT);
        Label optionsLabel = new Label(Labels.concOptionsLabel$);
        // Order on screen: bin size, penalty, options heading, unconstrained radio, then the use
        // line.
        VBox linearFitBox = new VBox(UiScale.scale(1.0), binSizeBox, overfittingPenaltyBox, optionsLabel, unconstrainedRadio,  potentialBox);

        VBox.setMargin(optionsLabel, new Insets(UiScale.scale(1.0), 0, 0, 0));
        VBox.setMargin(optionsLabel, new Insets(UiScale.scale(1.0), 0, 0, 0));
        // Indents both radio lines under the options heading.
        VBox.setMargin(unconstrainedRadio, new Insets(0, 0, 0, UiScale.scale(1.0)));
        VBox.setMargin(potentialBox, new Insets(0, 0, 0, UiScale.scale(1.0)));
     
        TitledSection regionsSection = new TitledSection("Region selections", new VBox(UiScale.scale(1.0), regionsBox, excludedRegionsBox));      
        // Both sections get the same scaled minimum width so their edges line up.
        regionsSection.setMinWidth(UiScale.scale(49.0));
        TitledSection optionsSection = new TitledSection("Concentration fitting options", linearFitBox);
        optionsSection.setMinWidth(UiScale.scale(49.0));

        String noteAreaContent =
                
                "Batch concentration fitting will only optimize the concentrations of the compounds already "
                + "profiled in each spectrum. It will not add or remove compounds,  or modify and "
                + "optimize the positions of the peak clusters.";

        noteArea.setEditable(false);
        noteArea.setFocusTraversable(false);
        noteArea.setPrefColumnCount(80);
        noteArea.setPrefRowCount(3);
        noteArea.setText(noteAreaContent);
        noteArea.setStyle("-fx-focus-color: transparent; -fx-text-box-border: transparent; -fx-faint-focus-color : transparent ");
        noteArea.setMaxWidth(UiScale.scale(45.0));

        TextFlow noteText;
      
        // The guide link uses the same bracketed "[...|...]" form as the bold notes below, and is
        // parsed with them.
        String userGuideString = StringUtils.format( "\nFor optimal results, refer to the [%s| User Guide] (section 5.4). ", 
                	 "https://help.example/nmrsuite/10.0/#profiler.profileTool.completeAutofit?profiler.automaticFit");
        userGuideString += "for a description of the available setting options.";
      
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();
        FormattedText.parse("");
        // For operations other than AUTO_FIT, a bold warning comes before the guide text. When
        // every spectrum is already profiled, it also says that compounds are not added or
        // removed. AUTO_FIT shows the guide text alone.
        if (batchModel.getOperation() != BatchEditModel.Operation.AUTO_FIT)
        {
           
            if (((BatchEditModel) getWizard().getModel()).isAllProfiled())
             {
                 noteText = FormattedText.parse("[bold|" +
                            "Batch concentration fitting will only optimize the concentrations of the compounds already "
                             + "profiled in each spectrum. It will not add or remove compounds,  or modify and "
                             + "optimize the positions of the peak clusters.]"
                             + userGuideString);
             } else {
                  noteText = FormattedText.parse("[bold|"
                            + "Batch concentration fitting will not modify and "
                            + "optimize the positions of the peak clusters.]"
                            + userGuideString);    
             }
        } else {
            noteText = FormattedText.parse(userGuideString);
        }

        noteText.setMaxWidth(UiScale.scale(45.0));
        Image noteImage = Images.load("/graphics/icons/common/48x48/warning.png");
        ImageView noteImageView = new ImageView();
        // The viewport matches the 48x48 icon loaded above.
        noteImageView.setViewport(new Rectangle2D(0,0,48,48));
        noteImageView.setImage(noteImage);
        HBox noteBox = new HBox(UiScale.scale(0.5), noteImageView, noteText);

        VBox optControllerBox = new VBox(UiScale.scale(1.0), regionsSection, optionsSection, noteBox);
        // USE_PREF_SIZE as the maximum keeps the column at its preferred width.
        optControllerBox.setMaxWidth(Double.NEGATIVE_INFINITY);
        optControllerBox.setAlignment(Pos.CENTER_LEFT);

        // Filled from the constructor's copy, before the radio decides whether the field is
        // enabled.
        potentialConcentrationField.setValue(potentialConcentration);

        // The radio is set from the settings' flag. setSelected does not fire the action handler, so
        // the concentration field is disabled here when the unconstrained radio is chosen.
        if (batchModel.getFitSettings().isUpperBounded())
        {
            useRadio.setSelected(true);
        }
        else
        {
            unconstrainedRadio.setSelected(true);
            potentialConcentrationField.setDisable(true);
        }

        getChildren().addAll(optControllerBox);
    }

    /**
     * Binds UI elements to model properties
     */
    private void bindListeners()
    {
        // The model is captured by the action handlers, which write into its fit settings object.
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();

        // Hook up changeListener to listen for changes to the input fields so the warning can be updated
        changeListener = (property, oldValue, newValue) -> refreshValidation();

        // Each edit revalidates at once, while the model changes only when a field fires its
        // action.
        includedRegionsField.textProperty().addListener(changeListener);
        excludedRegionsField.textProperty().addListener(changeListener);
        binSizeField.textProperty().addListener(changeListener);
        overfittingPenaltyField.textProperty().addListener(changeListener);
        potentialConcentrationField.textProperty().addListener(changeListener);

        // UI -> Model
        includedRegionsField.setOnAction(event -> batchModel.getFitSettings().setInclusionRegions((Region2[]) includedRegionsField.getValue()));
        // The cast to Region2[] relies on RegionListField returning an array of regions.
        excludedRegionsField.setOnAction(event -> batchModel.getFitSettings().setExclusionRegions((Region2[]) excludedRegionsField.getValue()));

        binSizeField.setOnAction(event ->
        {
            Number number = (Number) binSizeField.getValue();
            // The bin field's integer range gives an Integer value, which is stored as resolution
            // points.
            batchModel.getFitSettings().setResolutionPts(((Integer) number).intValue());
        });

        overfittingPenaltyField.setOnAction(event ->
        {
            Number number = (Number) overfittingPenaltyField.getValue();
            // The penalty is stored as a double penalty factor.
            batchModel.getFitSettings().setPenaltyFactor(((Double) number).doubleValue());
        });

        potentialConcentrationField.setOnAction(event ->
        {
            Number number = (Number) potentialConcentrationField.getValue();
            // The multiplier is stored even while the field is disabled, if it fires an action.
            batchModel.getFitSettings().setPotConcMultiplier(((Double) number).doubleValue());
        });

        // Model -> UI
        modelListener = model -> refreshValidation();
        // Only LINEAR_FIT changes trigger revalidation. Other model properties do not touch this
        // page.
        batchModel.addListener(modelListener, ModelProperty.LINEAR_FIT);

        // Revalidates whenever this step reports a state change.
        fitListener = new StepStateAdapter()
        {
            @Override
            public void stateChanged()
            {
                refreshValidation();
            }
        };

        ActionHandler radioHandler =
        (event) ->
        {
            // This one handler serves both radios; the settings' flag always follows useRadio, and
            // the concentration field is enabled only while useRadio is selected.
            batchModel.getFitSettings().setUpperBounded(useRadio.isSelected());
            // Example: picking unconstrained sets the flag to false and disables the field.
            // Picking use sets it to true and enables the field.
            if (useRadio.isSelected())
            {
               potentialConcentrationField.setDisable(false);
            } else {
                
               potentialConcentrationField.setDisable(true);
            }
        };
        
        // Both radios share the same handler, so switching either way follows the same path.
        unconstrainedRadio.setOnAction(radioHandler);
        useRadio.setOnAction(radioHandler);

        // Added last, after all the handlers are in place. unbindListeners removes it.
        addStateListener(fitListener);

    }

    /**
     * Unbinds UI elements from model
     */
    private void unbindListeners()
    {
        // Remove listeners from the wizard input controls
        binSizeField.setOnAction(null);
        // Clearing the action handlers stops the fields from writing to the fit settings after
        // dispose.
        includedRegionsField.setOnAction(null);
        excludedRegionsField.setOnAction(null);
        overfittingPenaltyField.setOnAction(null);
        potentialConcentrationField.setOnAction(null);

        // Detach our modelListener from the batchModel
        BatchEditModel batchModel = (BatchEditModel) getWizard().getModel();
        // Removes the same instance that was registered for LINEAR_FIT.
        batchModel.removeListener(modelListener);

        // Detach our fitListener from this step
        removeStateListener(fitListener);
    }

    /**
     * Refreshes the UI by updating validation state
     */
    private void refreshValidation()
    {
        // Starts as valid, and each failing check below turns it false.
        boolean valid = true;

        // Clears any earlier message, so once every field is valid no stale error stays visible.
        setStatusMessage(null);

        // Fields are checked in this order: included, excluded, bin size, penalty, multiplier.
        // Only the first failure is shown. If both bin size and penalty are invalid, only the bin
        // size error appears.
        if (!includedRegionsField.isValid())
        {
            valid = false;
            setStatus(includedRegionsField.getErrorMessage(false),   Severity.ERR);
        }
        else if (!excludedRegionsField.isValid())
        {
            valid = false;
            setStatus(excludedRegionsField.getErrorMessage(false),   Severity.ERR);
        }
        else if (!binSizeField.isValid())
        {
            valid = false;
            setStatus(binSizeField.getErrorMessage(false),   Severity.ERR);
        }
        else if (!overfittingPenaltyField.isValid())
        {
            valid = false;
            setStatus(overfittingPenaltyField.getErrorMessage(false),   Severity.ERR);
        }
        else if (!potentialConcentrationField.isValid())
        {
            // The multiplier is validated even while it is disabled under the unconstrained
            // choice.
            valid = false;
            setStatus(potentialConcentrationField.getErrorMessage(false),   Severity.ERR);
        }

        // Mark the step's completion state
        setComplete(valid);
    }
}
