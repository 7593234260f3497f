/*
 * Runs a weighted linear least-squares concentration fit for a set of compounds against the
 * current spectrum as an undoable command, then applies the fitted concentrations to the profile
 * transforms. In fitting mode, run() first runs a precheck. fitCompounds then settles FitSettings
 * and inclusion regions, optionally shows FittingDialog, builds a residual, and calls
 * LinearFitter.fit. On success it queues an FX block that wraps the corrected map in a new
 * FittingTask. That result task is built with a map and no compounds, so its run() takes the other
 * branch and writes the map into the transforms. FittingDialog is an inner class that edits the
 * outer task's compound set and settings directly.
 */
package bratenia.ccma.fit.linear;

import bratenia.ccma.core.Labels;
import bratenia.ccma.core.calc.profile.shape.PeakShapeEvaluator;
import bratenia.ccma.core.resources.Images;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.peaks.refs.Peak;
import bratenia.ccma.core.model.peaks.refs.PeakPoint;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.ui.controls.StyledTooltip;
import bratenia.ccma.core.ui.controls.events.ActionHandler;
import bratenia.ccma.core.ui.controls.fields.NumberField;
import bratenia.ccma.core.ui.controls.fields.RegionListField;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.core.ui.dialogs.modal.ModalDialog;
import bratenia.ccma.core.ui.dialogs.busy.BusyDialog;
import bratenia.ccma.core.ui.panes.TitledSection;
import bratenia.ccma.core.ui.panes.status.Severity;
import bratenia.ccma.core.ui.support.BusyIndicator;
import bratenia.ccma.core.ui.layout.UiScale;
import bratenia.ccma.core.units.Concentration;
import bratenia.ccma.core.numbers.NumberRange;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.ccma.menu.Messages;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.analysis.Profile;
import bratenia.ccma.menu.analysis.fit.linear.context.FitContext;
import bratenia.ccma.menu.analysis.fit.prep.FitPrecheck;
import bratenia.ccma.menu.session.SessionState;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.concurrent.BlockingTask;
import bratenia.utils.logging.Logger;
import bratenia.utils.ranges.Region2;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Each instance works in one of two modes fixed at construction. With a compound set and no map it
 * fits those compounds; with a non-empty concentration map and no compounds it only applies that
 * map.
 */
public final class FittingTask extends Command
{
	// User input/output
	private final ProjectContext project;
	/**
	 * Compounds to fit; null in map mode. The dialog's compound radio buttons replace this set
	 * after the precheck, so the set that is fitted can differ from the one that was prechecked.
	 */
	private 	  Set			 selectedCompounds;
	/**
	 * Concentrations to apply in map mode; null in fitting mode.
	 */
	private final Map			 concentrationMap;
	/**
	 * Inclusion regions handed to fitSettings. Starts null, gets one slot for a metadata inclusion
	 * region, or is replaced by one slot per selected peak.
	 */
	private 	  Region2[]			 regions;
	/**
	 * Null means fitCompounds builds defaults from the spectrum and asks the user through
	 * FittingDialog; a non-null value skips the dialog. It becomes null again when the dialog is
	 * cancelled.
	 */
	private		  FitSettings	 fitSettings = null;

	private final boolean multipleCompounds;

	/**
	 * Stays null until the deferred FX block of a successful fit sets it, and stays null after a
	 * cancel, an error code or an empty result.
	 */
	private Command result = null;

	/**
	 * Fits the compounds selected in the session, or every compound in the profile transforms when
	 * none is selected. Passing null settings makes the task show FittingDialog before fitting.
	 */
	public static final Command createFitter(final ProjectContext project)
	{
		SessionState profileState = project.getState();
		Set selected;
		if (profileState.getSelectedCompounds().isEmpty()) {
			selected = profileState.getTransforms().getCompounds();
		} else {
			selected = profileState.getSelectedCompounds();
		}

		return new FittingTask(project, selected, null, null, selected.size() > 1, false);
	}

	/**
	 * Same compound choice as createFitter, but it passes default settings built from the
	 * spectrum. fitCompounds therefore finds non-null settings and never shows FittingDialog.
	 */
	public static final Command createFitterWithOptions(final ProjectContext project)
	{
		SessionState profileState = project.getState();
		Set selected;
		if (profileState.getSelectedCompounds().isEmpty()) {
			selected = profileState.getTransforms().getCompounds();
		} else {
			selected = profileState.getSelectedCompounds();
		}

		// default settings for the current spectrum
		FitSettings settings = FitSettings.fromProfile(profileState.getSpectrum());

		return new FittingTask(project, selected, null, settings, selected.size() > 1, false);
	}

	/**
	 * Called from the dialog's radio buttons; it swaps the set reference and does not change the
	 * contents of the old set.
	 */
	private final void setSelectedCompounds(final Set compounds)
	{
		selectedCompounds = compounds;
	}

	/**
	 * The checks reject having both a compound set and a map, and reject an empty map. A null map
	 * with a compound set selects fitting mode in run().
	 */
	private FittingTask(
							final ProjectContext project,
							final Set selectedCompounds,
							final Map concentrationMap,
							final FitSettings fitSettings,
							final boolean multipleCompounds,
							final boolean continuableWithError)
	{
		// continuableWithError is forwarded to Command; the result task built after a fit passes
		// !isRedoing() here.
		super(false, true, continuableWithError);

		Preconditions.checkNotNull(project);
		Preconditions.checkArgument(selectedCompounds == null || concentrationMap == null);
		Preconditions.checkArgument(concentrationMap == null || concentrationMap.size() > 0);	// quick check that there is a map to deal with

		this.project 			= project;
		this.selectedCompounds 	= selectedCompounds;
		this.concentrationMap	= concentrationMap;
		this.multipleCompounds  = multipleCompounds;

		this.fitSettings		= fitSettings;

		setUndoName(Messages.undoLinearFitCommandName$);
		setRedoName(Messages.redoLinearFitCommandName$);

	} // end constructor

	@Override
	public void run()
	{
		super.run();

		try {
			// The indicator is stopped in the finally block, so it is cleared even when the
			// precheck, the dialog or the fit throws.
			BusyIndicator.start(project.getMainView().spectrumView.getNode());

			if (concentrationMap == null)
			{
				// Fitting mode needs a non-empty compound library; computeResidual asserts the
				// same.
				assert !(project.getState().getLibrary()).isEmpty();

				// The Boolean computed by FitPrecheck.shouldCancel in this BlockingTask picks the
				// branch: true marks the command cancelled and nothing is fitted.
				if (new BlockingTask<Boolean>()
						{
							@Override
							protected Boolean compute()
							{
								return FitPrecheck.shouldCancel(project, selectedCompounds);
							}
						}.execute())
				{
					setCancelled(true);
				}
				else
					fitCompounds();
			} // end if fitting the selected compounds
			else
				refitFromMap();
		} finally
		{
			BusyIndicator.stop(project.getMainView().spectrumView.getNode());
		} // end finally
	} // end run()

	private void refitFromMap()
	{
		// Map mode: there is no compound set, so no precheck or dialog runs.
		assert concentrationMap != null;

		final SessionState profileState = project.getState();
		final Spectrum spectrum = profileState.getSpectrum();
		Preconditions.checkNotNull(spectrum);

		// The map is applied in this deferred block, on the FX thread.
		BackgroundRunner.runLater( () -> {
			// An empty map cancels the command and leaves no result command.
			if (concentrationMap.isEmpty()) {
				setCancelled(true);
				result = null;
			} else {
				IdealTransforms 		profileTransforms = profileState.getTransforms();

				// correct for profile concentration and azcFactor of existing transforms
				Map correctedMap = LinearFitter.correctConcentrations(concentrationMap, profileTransforms);

				// The result command sets the corrected map on the profile.
				profileTransforms.setConcentrations(correctedMap);
				// The map returned by correctConcentrations, computed against the transforms
				// current when the block runs, is the one stored; the session is then told the
				// profile changed.
				profileState.profileChanged(true);
			} // end else apply the map
		});
	}

	/**
	 * Runs in stages. It settles FitSettings and inclusion regions, optionally asks the user
	 * through FittingDialog, then runs LinearFitter.fit with a residual. Finally it either shows
	 * an error alert or queues an FX block that builds the result command. beginOperation and
	 * endOperation bracket all of it with the class name, and endOperation runs in finally on a
	 * throw or cancel too.
	 */
	private void fitCompounds()
	{
		assert concentrationMap == null;

		final SessionState 	profileState 	= project.getState();
		final Spectrum 			spectrum    	= profileState.getSpectrum();
		// Captures the constructor's settings before fitSettings may be overwritten below, so
		// whether the dialog appears depends only on whether settings were passed in.
		final FitSettings 			lclFitSettings  = fitSettings;

		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(selectedCompounds);
		profileState.beginOperation(getClass().getName());

		try
		{
			// ask user for default settings if desired
			if (! isCancelled())
			{
				boolean    created_fitSettings = false;
				if (lclFitSettings == null)
				{
					// No settings were passed, so defaults are built from the spectrum and the
					// dialog is flagged to show. One slot is reserved for a metadata inclusion
					// region.
					regions   	   = new Region2[1];
					fitSettings    = FitSettings.fromProfile(spectrum);
					created_fitSettings = true;
				} // end if creating fit settings and regions
				else {
					if (regions == null){
						regions = new Region2[1];
					} // end if regions doesn't yet exist
				} // end else settings already exist

				// if there is metadata specifying inclusion region(s), use that
				if (profileState.getInclusionRegion(ShiftUnit.PPM) != null)
				{
					// A metadata inclusion region in ppm goes into regions[0] and replaces the
					// settings' inclusion regions.
					regions[0] = profileState.getInclusionRegion(ShiftUnit.PPM);
					fitSettings.setInclusionRegions(regions);
				} // end if metadata specifies region

				// if any peaks are selected, construct a region for each
				int countSelectedPeaks = profileState.getSelectedPeaks().size();
				// Selected peaks take precedence over the metadata region, and regions is replaced
				// with one slot per peak. Example: two selected peaks give a two-slot array,
				// filled in the iteration order of the selected-peak set.
				if (countSelectedPeaks > 0)
				{
					regions = new Region2[countSelectedPeaks];
					int count = 0;
					// The model is looked up for the single selected compound with a fresh
					// FitContext. If none is found, the new array is left unfilled and fitSettings
					// keeps the inclusion regions it had before.
					PeakModel selectedModel = LinearFitter.findPeakModel(profileState.getSelectedCompound(), new FitContext());
					if (selectedModel != null)
					{
						// The spectrum and transforms are set on a new PeakModel built from the
						// found one, and the regions are read from that new instance.
						selectedModel = new PeakModel(selectedModel);

						selectedModel.setSpectrum(spectrum);
						selectedModel.setTransforms(profileState.getTransforms());

						for (Peak peak : (Set<Peak>) profileState.getSelectedPeaks())
						{
							int peakId = peak.getId();
							// getRegion is called with true here, while isFittable passes false.
							regions[count++] = selectedModel.getRegion(peakId, true);
						} // end foreach selected peak

						fitSettings.setInclusionRegions(regions);
					} // end if the selected compound has a model
				} // end if peak is selected

				if (created_fitSettings)
				{
					// The dialog may replace selectedCompounds through its radio buttons and edits
					// the outer fitSettings. Its result becomes the new settings, or null on
					// cancel.
					ModalDialog fittingDialog = new FittingDialog(fitSettings).showDialog();
					fitSettings = (FitSettings)fittingDialog.getResult();

					// cancel concentration fitting if user cancels the dialog
					if (fittingDialog.isAborted()){
						// Cancelling marks the task cancelled, so the fitting block below is
						// skipped and the null fitSettings is never read.
						setCancelled(true);
					} // end if user decided not to start fitting

				} // end if fitting settings were created
			} // end if fitting IS NOT a delayed operation

			if (! isCancelled())
			{
				Logger.log(fitSettings.toString());

				// unless fitting exactly 1 compound, offer delay-fitting (background fitting)
				final BusyDialog dialog = selectedCompounds.size() != 1 ? BusyDialog.show(Messages.autofitDelayDialogText$, project.getOwnerWindow(), BusyDialog.Buttons.CANCEL, false)
																 : BusyDialog.NO_DIALOG;

				final IdealTransforms origTransforms = new IdealTransforms(profileState.getTransforms());

				Set<Compound> compounds = selectedCompounds;
				for (Compound compound : compounds)    // ignore concentrations in selected compounds
				{
					origTransforms.clear(compound);
				} // end foreach compound

				// create work-overs for expensive state maintenance in concentration fitting
				final IdealTransforms fitTransforms   = new IdealTransforms(profileState.getTransforms());
				final Spectrum fitSpectrum    = new Spectrum(profileState.getSpectrum());

				// The residual is the shown profile minus the contributions of the chosen
				// compounds that are already in the transforms; see computeResidual.
				FitContext fitContext = new FitContext(dialog.getProgress(), dialog.getStatus(), null, profileState.getLibrary(), computeResidual(compounds), null, fitTransforms, fitSpectrum);

				Boolean error = false;
				int errorCode = 0;
				try
				{
					// LinearFitter.fit reports failure inside the returned map. An entry whose
					// compound is named "ERROR" carries an error code as its concentration value,
					// cast to int.
					final Map map = LinearFitter.fit(compounds, spectrum, profileState.getTransforms(), fitContext, fitSettings);
					for(Compound key : (Set<Compound>)map.keySet()){
						if("ERROR".equals(key.getName())) {
							error = true;
							errorCode = (int)((Concentration)map.get(key)).getValue();
						}
					}
					if(error) {
						String errorMsg = "";
						// Code 3 and any unknown code give a math-system message; code 4 builds
						// its wording from counts. Example: one inclusion region and three
						// compounds give "The selected region does not contain any of the selected
						// compounds". Two regions and one compound give "The selected regions do
						// not contain the selected compound".
						switch(errorCode)
						{
							case 3:
								errorMsg = "unsolvable math system.\nMatrix is not positive semi-definite";
								break;
							case 4:
								String leadInText = "The selected regions do not contain";
								Boolean hasNoMultipleRegions = fitSettings.getInclusionRegions().length > 1 ? false : true;
								Boolean hasNoMultipleCompounds = compounds.size() > 1 ? false : true;
								if(hasNoMultipleRegions) {
									leadInText = "The selected region does not contain";
								}
								if(hasNoMultipleCompounds) {
									errorMsg = leadInText + " the selected compound";
								} else {
									errorMsg = leadInText + " any of the selected compounds";
								}
								break;
							default:
								errorMsg = "unsolvable math system.";
								break;
						}
						// After the alert no result command is built, and the command is not
						// marked cancelled, so getResultCommand returns null.
						Alerts.show(project.getOwnerWindow(), errorMsg, "Concentration fitting error",
								Alerts.ERROR, true);
					}
					else {
						// Acceptance is deferred to the FX thread. A cancel pressed on the busy
						// dialog, or an empty map, cancels the command; otherwise the map is
						// corrected against the transforms current at that moment.
						BackgroundRunner.runLater( () -> {
							if(dialog.getStatus().isCancelled())
								setCancelled(true);
							else if (map == null || map.isEmpty())
							{
								result = null;
								setCancelled(true);
							} // end if given empty map, no compounds were fit
							else
							{
								IdealTransforms 		curTransforms = profileState.getTransforms();

								// correct for profile concentration and azcFactor of existing transforms
								Map correctedMap  = LinearFitter.correctConcentrations(map, curTransforms);

								// The result is a map-mode FittingTask, so running it goes through
								// refitFromMap. It is continuable with error except while redoing.
								result = new FittingTask(project, null, correctedMap, null, false, !isRedoing());
								profileState.setDirty(true);
							} // end else make a result for the updated transforms
						});
					}

				} finally
				{
					// Closed even when fit throws; the deferred block reads the dialog's status
					// after this close.
					dialog.close();
				} // end finally
			} // end if should fit

		} finally
		{
			profileState.endOperation(getClass().getName());
		} // end finally
	} // end fitCompounds()

	// must copy, because this is reference to actual entity
	private double[] computeResidual(Set compounds)
	{
		// Subtracts, point by point, a profile made only from the library models of the given
		// compounds already in the transforms from the values of the profile in the profile view.
		// Example: shown values {5, 3} and a profile of {2, 1} for those compounds give {3, 2}.
		CompoundLibrary library = project.getState().getLibrary();
		IdealTransforms profileTransforms = project.getState().getTransforms();
		Spectrum spectrum = project.getState().getSpectrum();
		assert !library.isEmpty();

		Set<PeakModel> compoundsToRemove = new HashSet<PeakModel>();
		for (Compound compound : (Set<Compound>)compounds)
		{
			// Compounds absent from the transforms add nothing to the shown profile, so they are
			// skipped. Compounds present but missing from the library are logged and skipped.
			if (profileTransforms.contains(compound))
			{
				PeakModel comPeakModel = library.getModel(compound);
				if (comPeakModel == null)
					Logger.log("skipping " + compound.getName() + " with UUID " + compound.getUuid() + " because not in library");
				else
					compoundsToRemove.add(comPeakModel);
			} // end if removing this compound fit
		} // end foreach compound

		Profile origProfile  = project.getProfileView().getProfile();
		Profile curProfile = new Profile(spectrum, true);
		curProfile.add(compoundsToRemove);

		// The clone keeps the in-place subtraction below off the array returned by the view's
		// profile.
		double[] residual = origProfile.getValues().clone();
		double[] shifted = curProfile.getValues();

		// Both arrays must hold one value per spectrum point, because the loop indexes them
		// together.
		assert residual.length == spectrum.getPoints().length && shifted.length == residual.length;

		for (int count = 0; count < residual.length; count++)
			residual[count] -= shifted[count];

		return residual;
	} // end computeResidual()

	/**
	 * Returns the map-mode FittingTask built by a successful fit's FX block, or null when the fit
	 * was cancelled, failed, returned nothing, or that block has not run yet.
	 */
	@Override
	public Command getResultCommand()
	{
		return result;
	}

	/**
	 * Fits with no undoable command, busy dialog or concentration correction; the fitted map is
	 * written straight into the given transforms. A null context is replaced by a fresh
	 * FitContext, and every other argument must be non-null.
	 */
	public static void fitConcentrations(
											final Set compounds,
											final Spectrum spectrum,
											final FitContext userFitContext,
											final IdealTransforms idealTransforms,
											final FitSettings fitSettings)
	{
		BackgroundRunner.checkFxThread(false);

		Preconditions.checkNotNull(spectrum);
		Preconditions.checkNotNull(compounds);
		Preconditions.checkNotNull(idealTransforms);
		Preconditions.checkNotNull(fitSettings);

		Map newConcentrations = null;

		FitContext lclFitContext = (userFitContext == null) ? new FitContext()
																			   : userFitContext;

		newConcentrations = LinearFitter.fit(compounds, spectrum, idealTransforms, lclFitContext, fitSettings);
		idealTransforms.setConcentrations(newConcentrations);
	} // end fitConcentrations()

	/**
	 * Returns true only when the larger of the two shape heights, evaluated between the start and
	 * end points of the peak's region, is exactly 0.0. During the evaluation the model's
	 * concentration is set to its reference amount.
	 */
	public static boolean isFittable(final PeakModel initialPeak, final IdealTransforms profileTransforms, Peak peak, final Spectrum spectrum)
	{
		// determine whether the peak shape evaluates to zero over the peak's range
		Set peakTarget = new HashSet();
		{
			// Saved from the transforms rather than from the model, so afterwards the model
			// carries the transforms' concentration for its compound.
			Concentration savedConcentration = profileTransforms.getConcentration(initialPeak.getCompound());
			initialPeak.setConcentration(
					 Concentration.of(initialPeak.getReference().getAmount()));

			int peakId = peak.getId();
			// One PeakPoint per point index of this peak, which limits the shape evaluation to
			// that peak.
			initialPeak.forEachPoint(peakId, ( int pointIndex) -> peakTarget.add( new PeakPoint( peakId, pointIndex)));

			// get range of the peak in scan points
			Region2 ppmRange = initialPeak.getRegion(peakId, false);
			double lclPpm = ppmRange.getStart().doubleValue();
			// Region bounds are in ppm and are converted to point positions for the evaluator.
			double startPt = spectrum.ppmToPoint(lclPpm);
			lclPpm = ppmRange.getEnd().doubleValue();
			double endPt = spectrum.ppmToPoint(lclPpm);

			// the heights should be zero for fit
			double[] profileWidth = new double[2];
			double[] profileHeight = new double[2];
			new PeakShapeEvaluator(initialPeak, spectrum, peakTarget, true).evaluate(startPt, endPt, profileWidth, profileHeight);

			initialPeak.setConcentration(savedConcentration);

			// Exact comparison: any non-zero height, however small, makes the peak not fittable.
			return Math.max(profileHeight[0], profileHeight[1]) == 0.0;
		} // end scoping block for the peak shape settings
	} // end isFittable()

	/**
	 * Modal dialog that returns a FitSettings as its result. As an inner class it reads the outer
	 * project and fitSettings, and its radio buttons write the outer selectedCompounds directly.
	 * The compound choice therefore takes effect even though only settings are returned.
	 */
	private class FittingDialog extends ModalDialog
	{

		// input controls
		private  NumberField             binSizeField;
		private  NumberField             penaltyField;
		private  RegionListField         excludedRegionsField;
		private  RegionListField         includedRegionsField;

		// initial values for the input controls
		private Number 								binSize;
		private Number 								penalty;

		private Region2[]                             includedRegions;
		private Region2[]                             excludedRegions;

		// compound selection radio buttons
		private NumberField             maxConcentrationMultiplierField;
		/**
		 * The three compound radios share one ToggleGroup and the two constraint radios another.
		 * The labels set here are replaced with counts in createContent.
		 */
		private final RadioButton 						   allProfiledRadio 			   = new RadioButton(
																									 "All profiled compounds");
		private final RadioButton                          compoundTableRadio              = new RadioButton(
																									 "All listed compound(s) in " +
																											 "compound table");
		private final RadioButton                          listedCompoundsRadio            = new RadioButton(
																									 "All listed compound(s) in " +
																											 "compound table");
		// Concentrations optional constraint radio buttons
		private final RadioButton 						   unconstrainedRadio 			   = new RadioButton(
																									 Labels.unconstrainedLabel$);
		private final RadioButton 						   useMultiplierRadio 			   = new RadioButton(
																									 Labels.useLabel$);

		/**
		 * One listener shared by all five text fields, kept so removeListeners can detach the same
		 * instance.
		 */
		private ChangeListener changeListener;

		/**
		 * The parameter shadows the outer fitSettings only in this constructor; createContent and
		 * the listeners use the outer field.
		 */
		public FittingDialog(final FitSettings fitSettings)
		{
			super(project.getOwnerWindow(), "Concentration Fitting by Weighted Linear Least Squares", new Image(
																															"/graphics/icons/profiler/24x24/snapCompound.png"),
					 true, true);

			this.binSize  = fitSettings.getResolutionPts();
			this.penalty  = fitSettings.getPenaltyFactor();

			this.includedRegions   = fitSettings.getInclusionRegions();
			this.excludedRegions   = fitSettings.getExclusionRegions();

			final ToggleGroup compounds 		  = new ToggleGroup();
			final ToggleGroup concentrationToggle = new ToggleGroup();

			compounds.getToggles().addAll(allProfiledRadio, compoundTableRadio, listedCompoundsRadio);
			concentrationToggle.getToggles().addAll(unconstrainedRadio, useMultiplierRadio);
		} // end c'tor

		@Override
		protected Region createContent()
		{
			// create dialog components
			VBox vbBody = null;

			// Accepted input: bin size is an integer from 1 to 64, penalty 1.0 to 64.0, multiplier
			// 1.0 to 20.0. validateInputs relies on each field's own check against these ranges.
			final NumberRange binSizeRange    = NumberRange.ofIntegers(1, 64);
			final NumberRange penaltyRange    = NumberRange.ofDecimals(1.0, 64.0, 1, 1);
			final NumberRange multiplierRange = NumberRange.ofDecimals(1.0, 20.0, 1, 1);

			binSizeField = new NumberField(binSizeRange);
			penaltyField = new NumberField(penaltyRange);
			maxConcentrationMultiplierField = new NumberField(multiplierRange);
			maxConcentrationMultiplierField.setAlignment(Pos.CENTER);

			final Region2 region2Fmt = Region2.DEFAULT;

			// One style string shared by every tooltip in the dialog.
			final String tooltipStyle = "\n"
												 + "    -fx-border-width: 5px;\n"
												 + "    -fx-font-size: 14px ;\n"
												 + "    -fx-background-radius: 4;\n"
												 + "    -fx-border-radius: 4;\n";

			// create the user-friendly Region including the tool tip
			Tooltip includedTooltip = new StyledTooltip();
			includedTooltip.setStyle(tooltipStyle);
			includedTooltip.setText("Comma-separated list of region(s) that will be included.\nFor instance, 0.5-4.3, 6.5-11.0");

			Tooltip excludeTooltip = new StyledTooltip();
			excludeTooltip.setText("Comma-separated list of region(s) that will be excluded.\nFor instance, 4.68 - 4.88, 5.3- 6.3");
			excludeTooltip.setStyle(tooltipStyle);

			final Image helpIcon = Images.load("/graphics/icons/common/24x24/help.png");

			includedRegionsField = new RegionListField(includedRegions, region2Fmt);
			includedRegionsField.setHelp(helpIcon, includedTooltip);
			includedRegionsField.setMinWidth(600);

			excludedRegionsField = new RegionListField(excludedRegions, region2Fmt);
			excludedRegionsField.setHelp(helpIcon, excludeTooltip);

			binSizeField.setValue(binSize);
			binSizeField.setPrefColumnCount(3);
			binSizeField.setMaxWidth(80);

			penaltyField.setValue(penalty);
			penaltyField.setPrefColumnCount(3);
			penaltyField.setMaxWidth(80);

			//----------------
			// Layout dialog
			//----------------
			// include regions row of dialog
			VBox vbIncluded = new VBox(UiScale.scale(0.5), new Label("Included Regions (ppm):"), includedRegionsField);

			// exclude regions row of dialog
			VBox vbExcluded = new VBox(UiScale.scale(0.5), new Label(Labels.excludedRegionsLabel$), excludedRegionsField);

			// compounds configuration section elements
			VBox vbCompWrapper = new VBox(UiScale.scale(1), allProfiledRadio, compoundTableRadio,
					 listedCompoundsRadio);

			// concentration configuration radio buttons
			HBox  hbConcentration = new HBox(UiScale.scale(0.1), useMultiplierRadio, maxConcentrationMultiplierField, new Label(" times the maximal potential concentrations"));
			hbConcentration.setAlignment(Pos.BASELINE_LEFT);

			// create first element of fitting configuration section
			Label resLabel = new Label(Labels.binSizeLabel$);
			resLabel.setGraphic(new ImageView(helpIcon));
			Tooltip resTip = new StyledTooltip(Labels.resolutionToolTip$);
			resTip.setStyle(tooltipStyle);
			resLabel.setTooltip(resTip);
			HBox hbResolution = new HBox(UiScale.scale(0.5), resLabel, binSizeField);
			hbResolution.setAlignment(Pos.CENTER_LEFT);

			// create second element of fitting configuration section
			Label penaltyLabel = new Label(Labels.overfittingPenaltyLabel$);
			penaltyLabel.setGraphic(new ImageView(helpIcon));
			Tooltip penaltyTip = new StyledTooltip(Labels.penaltyTooltipLabel$);
			penaltyTip.setStyle(tooltipStyle);
			penaltyLabel.setTooltip(penaltyTip);
			HBox hbPenalty = new HBox(UiScale.scale(0.5), penaltyLabel, penaltyField);
			hbPenalty.setAlignment(Pos.CENTER_LEFT);

			// create fitting configuration options label
			Label fitOptionsLabel = new Label(Labels.concOptionsLabel$);
			VBox vbConcentration = new VBox(UiScale.scale(1), hbResolution, hbPenalty, fitOptionsLabel, unconstrainedRadio, hbConcentration);
			VBox.setMargin(fitOptionsLabel, new Insets(UiScale.scale(2.0), 0, 0, 0));
			VBox.setMargin(unconstrainedRadio, new Insets(0, 0, 0, UiScale.scale(2.0)));
			VBox.setMargin(hbConcentration, new Insets(0, 0, 0, UiScale.scale(2.0)));

			// put the three sections together into the sections vBox
			TitledSection tsCompounds = new TitledSection("Compounds selection", vbCompWrapper);
			tsCompounds.setMinWidth(640);
			TitledSection tsConcentration = new TitledSection("Concentration fitting options", vbConcentration);
			tsConcentration.setMinWidth(640);

			vbBody = new VBox(
									 UiScale.scale(2.5),
									 new TitledSection(
																	  "Regions selection", new VBox(UiScale
																																			.scale(1),
																											vbIncluded,
																											vbExcluded)),
									 tsCompounds, tsConcentration);

			vbBody.setMaxWidth(Double.NEGATIVE_INFINITY);
			vbBody.setAlignment(Pos.CENTER_LEFT);

			//--------------------------------------
			// Initialize UI with state information
			//--------------------------------------

			// Find how many profiled compounds exists in compound fitting
			final int availableProfiledCompounds = project.getState().getTransforms().getCount();
			// Each compound radio shows its count, with singular wording below one, and is
			// disabled at zero. Example: 0 profiled compounds give "All profiled compound (0)" and
			// a disabled button; 4 give "All profiled compounds (4)".
			String   availableCompoundsStr 	   = availableProfiledCompounds < 1 ? "All profiled compound (" :
					 "All profiled compounds (";

			allProfiledRadio.setText(availableCompoundsStr + availableProfiledCompounds + ")");
			if (availableProfiledCompounds == 0)
				allProfiledRadio.setDisable(true);

			final int availableTableCompounds = project.getState().getSelectedCompounds().size();
			availableCompoundsStr = availableTableCompounds < 1 ? "Selected compound in compound table (" : "Selected "
					 + "compounds in compound table (";

			compoundTableRadio.setText(availableCompoundsStr + availableTableCompounds + ")");
			// setSelected does not fire the action, and listeners are not attached yet, so this
			// leaves selectedCompounds as the task received it.
			if (availableTableCompounds == 0)
				compoundTableRadio.setDisable(true);
			else
				compoundTableRadio.setSelected(true);

			// compounds listed in the compound table
			final int listedCompoundsCount = project.getTable().getCompounds().size();
			availableCompoundsStr = listedCompoundsCount < 1 ? "All listed compound in the compound table (" : "All "
					 + "listed compounds in the compound table (";
			
			listedCompoundsRadio.setText(availableCompoundsStr + listedCompoundsCount + ")");
			if (listedCompoundsCount == 0)
				listedCompoundsRadio.setDisable(true);
			
			// add listeners, so that the options chosen below take effect
			addListeners();

			// determine which concentration constrain option to turn on
			if (fitSettings.isUpperBounded())
				useMultiplierRadio.fire();
			else
				unconstrainedRadio.fire();

			maxConcentrationMultiplierField.setValue(fitSettings.getPotConcMultiplier());

			// With no table selection, the choice falls back to all profiled compounds, or to the
			// listed compounds when none are profiled. Firing updates selectedCompounds through
			// the toggle handler.
			if	(availableTableCompounds == 0) {
				if( availableProfiledCompounds == 0)
					listedCompoundsRadio.fire();
				else
					allProfiledRadio.fire();
			}
			// Run once here so the OK button starts enabled or disabled to match the initial field
			// values.
			validateInputs();
			return vbBody;
		} // end createContent()

		@Override
		protected void onClose()
		{
			removeListeners();
			super.onClose();
		} // end onClose()

		@Override
		protected void onButtonPressed(final ButtonBase triggeringControl)
		{
			// OK builds a new FitSettings from the field values, which replaces the outer
			// fitSettings in fitCompounds. Any other button sets a null result and aborted, which
			// makes fitCompounds cancel the task.
			if (triggeringControl == getOkButton())
			{
				// update fitting values
				FitSettings settings = new FitSettings(
																	  (Region2[])includedRegionsField.getValue(),
																	  (Region2[])excludedRegionsField.getValue(),
																	  ((Number)binSizeField.getValue()).intValue(),
																	  ((Number)penaltyField.getValue()).doubleValue(),
																	  useMultiplierRadio.isSelected(),
																	  ((Number)maxConcentrationMultiplierField.getValue()).doubleValue());

				setResult(settings);
				setAborted(false);
			} // end if OK button was pressed
			else
			{
				// Don't return anything if no fitting
				setResult(null);

				// cancel fitting
				setAborted(true);
			} // end else Cancel button was pressed
		} // end onButtonPressed(ButtonBase)

		private void addListeners()
		{
			// change listeners ok button enabled based on validation
			changeListener = ( obs, oldVal, newVal ) -> validateInputs();
			binSizeField.textProperty().addListener(changeListener);
			includedRegionsField.textProperty().addListener(changeListener);
			excludedRegionsField.textProperty().addListener(changeListener);
			penaltyField.textProperty().addListener(changeListener);
			maxConcentrationMultiplierField.textProperty().addListener(changeListener);
			// Points the outer task's selectedCompounds at the set for the chosen radio. That is
			// the profile transforms' compounds, the compounds selected in the session, or the
			// compounds listed in the project table.
			ActionHandler toggleGroupListener = (event)->
			{
				SessionState profileState = project.getState();

				if (allProfiledRadio.isSelected())
				{
					setSelectedCompounds(profileState.getTransforms().getCompounds());
				} else if (compoundTableRadio.isSelected())
				{
					setSelectedCompounds(profileState.getSelectedCompounds());
				} else {
					setSelectedCompounds(FittingTask.this.project.getTable()
							 .getCompounds());
				}
			}; // end toggleGroupListener

			allProfiledRadio.setOnAction(toggleGroupListener);
			compoundTableRadio.setOnAction(toggleGroupListener);
			listedCompoundsRadio.setOnAction(toggleGroupListener);

			ActionHandler concentrationListener = (event)->
			{
				// Writes the constraint choice into the outer fitSettings at once, and allows
				// editing the multiplier only while the upper bound is on.
				fitSettings.setUpperBounded(useMultiplierRadio.isSelected());

				if (useMultiplierRadio.isSelected()) {
					maxConcentrationMultiplierField.setDisable(false);
				} else {
					maxConcentrationMultiplierField.setDisable(true);
				}
			};

			unconstrainedRadio.setOnAction(concentrationListener);
			useMultiplierRadio.setOnAction(concentrationListener);
		} // end addListeners()


		// - Removes listeners for all input fields.
		private void removeListeners()
		{
			// changeListener must still be the instance addListeners stored, or these removals
			// have no effect.
			binSizeField.textProperty().removeListener(changeListener);
			includedRegionsField.textProperty().removeListener(changeListener);
			excludedRegionsField.textProperty().removeListener(changeListener);
			penaltyField.textProperty().removeListener(changeListener);
			maxConcentrationMultiplierField.textProperty().removeListener(changeListener);

			binSizeField.setOnAction(null);
			includedRegionsField.setOnAction(null);
			excludedRegionsField.setOnAction(null);
			penaltyField.setOnAction(null);
			allProfiledRadio.setOnAction(null);
			compoundTableRadio.setOnAction(null);
			listedCompoundsRadio.setOnAction(null);
		} // end removeListeners()

		private void validateInputs()
		{
			// Only the first invalid field gets a message, checked in the order included regions,
			// excluded regions, bin size, penalty, multiplier. The pane is cleared on each call so
			// stale errors disappear.
			boolean valid = true;

			getMessagePane().clear();

			// validate included regions
			if (! includedRegionsField.isValid())
			{
				valid = false;
				getMessagePane().addMessage(includedRegionsField.getErrorMessage(false), Severity.ERR);
			} // end if included regions has an error

			// validate excluded regions
			else if (! excludedRegionsField.isValid())
			{
				valid = false;
				getMessagePane().addMessage(excludedRegionsField.getErrorMessage(false), Severity.ERR);
			} // end else if excluded regions has an error

			// validate binSize text field
			else if (! binSizeField.isValid())
			{
				valid = false;
				getMessagePane().addMessage(binSizeField.getErrorMessage(false), Severity.ERR);
			} // end else if bin size has an error

			// validate penalty text field
			else if (! penaltyField.isValid())
			{
				valid = false;
				getMessagePane().addMessage(penaltyField.getErrorMessage(false), Severity.ERR);
			} // end else if penalty has an error

			else if (! maxConcentrationMultiplierField.isValid())
			{
				valid = false;
				getMessagePane().addMessage(maxConcentrationMultiplierField.getErrorMessage(false), Severity.ERR);
			} // end else if concentration multiplier has an error

			// disable the OK button if any of the fields are invalid
			getOkButton().setDisable(! valid);
		} // end validateInputs()

	} // end class FittingDialog

} // end class FittingTask
