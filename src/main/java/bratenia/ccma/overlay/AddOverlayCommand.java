package bratenia.ccma.overlay;

import bratenia.ccma.application.research.BinaryVectorWriter;
import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.core.ui.dialogs.Alerts;
import bratenia.ccma.core.Messages;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.data.spectrum.Experiment;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.data.spectrum.SpectrumType;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.ui.dialogs.MessageDialogs;
import bratenia.ccma.core.ui.dialogs.busy.BusyDialog;
import bratenia.ccma.core.ui.files.FileType;
import bratenia.ccma.core.ui.files.SpectrumFileChooser;
import bratenia.ccma.core.workspace.color.SpectrumColorer;
import bratenia.ccma.menu.ProjectContext;
import bratenia.ccma.menu.ideal.IdealSpectrumBuilder;
import bratenia.ccma.session.SessionContext;
import bratenia.utils.ColorUtils;
import bratenia.utils.StringUtils;
import bratenia.utils.files.PathUtils;
import bratenia.utils.logging.Logger;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.threads.BackgroundRunner;
import bratenia.utils.threads.UiTask;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.scene.paint.Color;

/**
 * The command that adds a spectrum to the current graph.
 * If mode is as follows, then do a spectrum process.
 * mode = 0:  no processing
 * mode = 1: change to ideal spectrum
 * mode = 2: current spectrum - ideal spectrum
 * mode = 3: DRESY
 * 
 */
public class AddOverlayCommand extends OverlayCommand {

	/**
	 * The plan for adding the overlays. If null, the command creates one when it runs. 
	 */
	private final OverlayPlan        plan;
	/**
	 * Selects post-processing of each loaded spectrum: 1 and 2 only apply in project or session
	 * contexts, 3 applies in any context, and any other value leaves the data unchanged.
	 */
	private int mode = 0;
	/** Predefined paths to add instead of asking the user for a file. */
	private List paths = new ArrayList();


	
	/**
	 * Passing no path makes the plan null, so run() builds one later from the stack or a file
	 * prompt.
	 */
	public AddOverlayCommand (final ViewContext context) {
		this(context, (Path)null);
	}// constructor
	
	public AddOverlayCommand (final ViewContext context, final int mode) {
		this(context, (Path)null, mode);
	}// constructor
	
	
	public AddOverlayCommand (final ViewContext context, final Path filePath) {
		// Every file in this plan gets the overlay color saved in preferences under the view
		// title; a null path defers planning to run time.
		this(context, filePath == null ? null : new OverlayPlan(Preferences.getOverlayColor(context.getGraphState().getTitle()), filePath));
	}// constructor
	
	public AddOverlayCommand (final ViewContext context, final Path filePath, final int mode) {
		this(context, filePath == null ? null : new OverlayPlan(Preferences.getOverlayColor(context.getGraphState().getTitle()), filePath), mode);
	}// constructor
	
	
	/**
	 * Ctor.
	 * @param context the view context to modify if not given the plan
	 * @param givenPlan the plan to follow, may be <code>null</code>
	 */
	protected AddOverlayCommand (final ViewContext context, final OverlayPlan givenPlan) {
		super(context);
		plan = givenPlan;
	}// constructor
	
	protected AddOverlayCommand (final ViewContext context, final OverlayPlan givenPlan, final int mode) {
		super(context);
		plan = givenPlan;
		this.mode = mode;
	}// constructor
	
	/**
	 * The given paths are only read when no plan is given; a stack passes all of them to
	 * StackPlanCommand, while a non-stack uses just the first.
	 */
	public AddOverlayCommand (final ViewContext context, final OverlayPlan givenPlan, final int mode, final List paths) {
		super(context);
		plan = givenPlan;
		this.mode = mode;
		this.paths = paths;
	}// constructor

	
	/**
	 * Entry point for background thread... contains the actual work being done.
	 */
	@Override
	public void run () {

		// Must run off the FX thread, because every UI change below goes through runAndWait, which
		// blocks until the FX thread finishes it.
		super.run();
		// Check preconditions
		BackgroundRunner.checkFxThread(false);

		boolean staleOverlay  = false;
		boolean outOfMemory   = false;
		final ViewContext context     = getContext();
		final GraphState graphState = context.getGraphState();
		assert graphState.getProcessingInfo() != null : "this shouldn't happen";

        // Local state
        BusyDialog busyDialog = BusyDialog.NO_DIALOG;

		// A local copy, so the plan built for this run never replaces the field and a later run
		// plans again.
		OverlayPlan plan = this.plan;

		// The finally block always ends this operation and restores the saved view state, even
		// when planning aborts or memory runs out.
		graphState.beginOperation(getClass().getName());
		saveState();
		try {
			// Create the plan if we don't have one
			if (plan == null) {
				plan = createPlan();
			}
			// A null plan means the user cancelled; the steps below that use the plan only run
			// when not aborted.
			setAborted(plan == null);

            if (!isAborted())
            {
                BackgroundRunner.runAndWait(() -> setBusy(true));
            }

            // Clear out existing overlays if this isn't a stack
            if (!isAborted() && !isStacked() && graphState.getOverlays().size() > 0) {
                BackgroundRunner.runAndWait(() -> graphState.getOverlays().removeAll());
            }

            // Actually add the overlays unless we're aborting
            if (!isAborted())
            {
				
	            // Figure out if we need a busy dialog
                assert isStacked() || plan.getCount() == 1;
				// Only multi-file plans get a Stop button and a progress bar; a single file shows
				// a plain busy dialog.
				if (busyDialog != BusyDialog.NO_DIALOG) {
	            	busyDialog.setText(Messages.singular(Messages.addOverlayDelayDialogOverlayingText$));
	            	busyDialog.setProgressVisible(plan.getCount() > 1);
				}
				else {
					busyDialog = BusyDialog.show(Messages.singular(Messages.addOverlayDelayDialogOverlayingText$), context.getOwnerWindow(), 
									plan.getCount() > 1 ? BusyDialog.Buttons.STOP : BusyDialog.Buttons.NONE, plan.getCount() > 1);
				}
	            int colorCount = 1;
				
				// indicates progress through overlay list
				ProgressCounter progressCounter = new ProgressCounter(busyDialog.getProgress(), plan.getCount());
				
				// Add all the overlays in our plan
				try {
					// Auto color is on only while adding, and the inner finally always turns it
					// off again, even on cancel or error.
					if (plan.usesAutoColor()) {
						graphState.setAutoColor(true);
					}
					for (final Path file: plan.getPaths()) {
						// Cancel is checked before each file, so files added before the Stop press
						// stay in the view.
						if (busyDialog.getStatus().isCancelled()) {
							setAborted(true);
							break;
						}
						if (plan.getCount() > 1) {
							busyDialog.setText(StringUtils.format(Messages.plural(Messages.addOverlayDelayDialogOverlayingText$), 
                                                        colorCount++, plan.getCount()));
						}
						// A file that fails to load is skipped and only flagged, so one bad file
						// does not stop the others.
						staleOverlay |= !addOverlay(file,plan.colorFor(file));
						
						// Advance so the progress dialog updates
						if (plan.getCount() > 1) {progressCounter.advance();}
					}
					final double overlayViewScale = plan.getScale();
					// Only a plan built from an existing graph state carries a positive scale; a
					// scale of 0 leaves the current view scale unchanged.
					if (overlayViewScale > 0.0) {
						BackgroundRunner.runAndWait(() ->
								graphState.getOverlayView().setScale(overlayViewScale));
					}
				} finally {
					graphState.setAutoColor(false);
				}
	        }

		} catch (final OutOfMemoryError outOfMemoryError) {
			Logger.logError("Out of memory while overlaying spectra:", outOfMemoryError);
			outOfMemory = true;
		} finally {
			busyDialog.close();
			graphState.endOperation(getClass().getName());
			restoreState();
			setBusy(false);
		}

		// If we ran out of memory, remove all the overlays and tell the user.
		if (outOfMemory) {
            // Overlays added before memory ran out are removed, so the view is not left
            // half-built.
            BackgroundRunner.runAndWait(() -> {
                context.getGraphState().getOverlays().removeAll();
            });
			Alerts.showError(context, Messages.outOfMemoryDialogText$, Messages.outOfMemoryDialogTitleText$, true);
		}
		// Otherwise, if any file couldn't be added, let the user know.
		else if (staleOverlay && !isAborted()) {
			MessageDialogs.showMessage(context.getOwnerWindow(), Messages.addOverlayProblemDialogText$, Messages.addOverlayProblemDialogTitleText$, MessageDialogs.WARNING, true);
		}
	}// run
	
	/**
     * Find the stack's plan if we're a stack; otherwise use the predefined path or prompt the user for a file to add.
     * @return the created plan, or <code>null</code> if the user canceled the dialog and nothing's being changed.
	 */
	private OverlayPlan createPlan () {
		final OverlayPlan theResult;
		// Stacks get a plan covering several files from StackPlanCommand; other views use one
		// file.
		if (getContext().getGraphState().isStacked()) {
			final StackPlanCommand  command = new StackPlanCommand(getContext(),paths); 
			theResult = (OverlayPlan) command.execute().getResult();
		}
		else {
			// The file chooser must open on the FX thread, so the plan is built inside a UiTask
			// and its result is returned here.
			theResult = (OverlayPlan) new UiTask() {
                protected OverlayPlan buildPlan() {
					final Color color = Preferences.getOverlayColor(getContext().getGraphState().getTitle());
					final Path chosenFile;
					
					//if we have a predefined path, use it
					if (paths.isEmpty()) { 
						// Ask the user to select the file
						final SpectrumFileChooser chooser = new SpectrumFileChooser(getContext().getFileChooserSettings());
						chooser.setTitle(Messages.addOverlayFileChooserTitleText$);
						chooser.getFilters().add(SpectrumFileChooser.CNX_FILTER);
						
						chosenFile = chooser.showOpenDialog(getContext());
						// Cancelling the chooser returns null, which run() treats as an abort.
						if (chosenFile == null) {return null;}
					}
					else { chosenFile = (Path)paths.get(0); }

					return new OverlayPlan(color, chosenFile);
				}// buildPlan
				@Override
				protected Object compute() {
					return buildPlan();
				}

			}.execute();
		}// else
		return theResult;
	}// createPlan
	
	/**
	 * Add the given overlay to the current view if it exists and is a spectrum.
     * @param file the file to add
	 * @param color the color to use, or <code>null</code> if automatic
     * @return <code>true</code> if adding the overlay worked without problems, <code>false</code> if the overlay wasn't added or had some non-fatal problem.
     * @throws OutOfMemoryError (to be caught by the caller) if the overlay is well-formed and exists, but too big to fit in memory.
	 */
	private boolean addOverlay (final Path file, final Color color) {
		
		// Errors below are caught, except OutOfMemoryError, which is rethrown so run() can clear
		// all overlays.
		Preconditions.checkNotNull(file);
		boolean successful = false;
		try {
			final Experiment experiment = CnxFiles.readExperiment(file);
			
			// Load the overlay spectrum (if we have one)
			final Spectrum spectrum;
			if (experiment != null) {
				spectrum = new Spectrum(experiment);
				spectrum.refresh(false, true);
			}
			else {
				spectrum = null;
			}
			
			if (spectrum != null) {
				
				//Process the spectrum if mode is not 0
				ViewContext context = getContext();
				// Modes 1 and 2 need the fitting transforms stored in the file, and only project
				// or session contexts use them.
				if ((context instanceof ProjectContext || context instanceof SessionContext) &&
						(mode == 1 || mode == 2)) {
					IdealTransforms uniqueTransforms = CnxFiles.readTransforms(file);
					
					double[] idealData = new IdealSpectrumBuilder( spectrum, uniqueTransforms, true ).build();
					
					double[] targetData = spectrum.getData();
					
					// Mode 1 replaces the data with the ideal spectrum; mode 2 keeps the residual,
					// for example 5.0 - 3.5 = 1.5 at each point.
					if (mode == 1) { for (int i=0; i < targetData.length; i++) { targetData[i] = idealData[i]; } }
					
					if (mode == 2) {
						for (int i=0; i < targetData.length; i++) { targetData[i] = targetData[i]-idealData[i]; } 
					}
					spectrum.setData(targetData);
					
				}
				if (mode == 3) {
					// The reference position, cut to an int, is used as the index of the peak used
					// for scaling.
					int referenceIndex = (int)spectrum.getReference().getPosition();
					
					double maxInSpectrum = spectrum.getData()[referenceIndex];
					
					double[] dresy = BinaryVectorWriter.computeMagnitude(spectrum.getData());
					
					if (dresy == null) {
						Logger.log("Error calculating DRESY. got null back");
					}
					else {
					
				   	// Scales the magnitude so its value at the peak matches the original, for
				   	// example 10 / 4 gives a factor of 2.5.
				   	double scaleFactor = maxInSpectrum/dresy[referenceIndex];
				
				   	for (int i=0; i<dresy.length; i++) {
				   		dresy[i] *= scaleFactor;
				   	}
				   	spectrum.setData(dresy);
					}
				}
				spectrum.setType(SpectrumType.OVERLAY);
				
				// Create an overlay for storage and send it off
				if (spectrum != null) {
						// The overlay name is the file name with the CNX extension removed.
						final String name = PathUtils.replaceExtension(PathUtils.getFileName(file),"",FileType.CNX.getExtension()).toString();
						final GraphState graphState = getContext().getGraphState();
						final OverlayStore store = graphState.getOverlays();
						final SpectrumColorer colorer = graphState.getColorer();
					// The store only accepts changes on the FX thread, so the add and its color
					// are done there together.
					BackgroundRunner.runAndWait(() -> {
						// Save it up... possibly with the currently selected color
						final OverlayId id = store.addOverlay(name, spectrum, file);
						if (color != null) {
							colorer.setColor(id, color);
						}
					});
					Logger.log("-- Added overlay: " + file);
					successful = true;
				}
			}
		} catch (final OutOfMemoryError e) {
			throw e;
		} catch (final Throwable thr) {
			Logger.logError("Unexpected error while overlaying " + file, thr);
		}

		return successful;
	}// addOverlay
	
	
	/**
	 * Return whether there is room to add another overlay to 
	 * the view provided. 
	 * 
	 * @param theViewContext
	 * @return true if there is room.
	 */
	public final static boolean hasOverlayRoom(final ViewContext theViewContext) {
		final GraphState graphState       = theViewContext.getGraphState();
		final OverlayStore   overlays = graphState.getOverlays();
		// A limit is enforced only for stacks; other views always report room.
		final int            maxCount = Preferences.getInt("platform.graphs.maxoverlays");
		return !(overlays.size() >= maxCount && graphState.isStacked());
	}// hasOverlayRoom
	


	
	/**
	 * This bean collates information about all the overlays being added by the
	 * AddOverlayCommand, including color and/or scale of the saved state. It also
	 * handles some basic sanity checking to ensure that the plan's sane.
	 */
	protected static final class OverlayPlan {

		/**
		 * Path comparator sorts by file name.
		 */
		private static final Comparator<Path> pathOrder =
			(path1, path2) -> StringUtils.compare(PathUtils.getFileName(path1).toString(), PathUtils.getFileName(path2).toString());

		/**
		 * The paths to add
		 */
		private final List<Path> paths;

		/**
		 * The colors to apply when they're added. If empty, the application default should be used on each one.
		 * This is in the same order as {@link #paths}.
		 */
		private final List<Color> colors = new ArrayList<>();
		
		/**
		 * The scale that was used for the overlay view.
		 */
		private final double scale;

		/**
		 * Ctor.
		 * The files provided may be in any order, but they will be sorted in {@link #paths} by file name. The
		 * same colors will be used for all files.
		 * @param color the color (will be used for all of the given paths) or <code>null</code> for automatic
		 * @param files the files (can be directories, which will be filtered out)
		 */
		public OverlayPlan (final Color color, final Path... files) {
			// At least one path is required, and after filtering at least one must remain, or an
			// IllegalArgumentException is thrown.
			Preconditions.checkNotNull(files);
			Preconditions.checkArgument(files.length > 0);
			
			// Eliminate empty entries and sort in the order we're going to add them
			final LinkedList<Path> sortedPaths = Lists.newLinkedList(
					Iterables.filter(Lists.newArrayList(files),
							path -> path != null && !Files.isDirectory(path) && PathUtils.hasExtension(path,FileType.CNX.getExtension())));
			// Sorted by file name so that colorFor can binary-search with the same comparator.
			Collections.sort(sortedPaths,pathOrder);
			paths = ImmutableList.copyOf(sortedPaths);
			Preconditions.checkArgument(!paths.isEmpty());
			
			// Apply the given color to all, if one is given
	           if (color != null) {
	                // Either every path gets a color or none does; an empty list means automatic
	                // coloring.
	                paths.stream().forEach( path -> colors.add(color));
	            }
			scale = 0.0;
		}// constructor
		
		/**
		 * Construct the overlay plan from the current state of the given overlay store and
		 * its related spectrum colorer.
		 * The files in the overlay store are sorted by file name.
		 * @param graphState the graph/overlays state (must not be <code>null</code>)
		 */
		protected OverlayPlan (final GraphState graphState) {
			Preconditions.checkNotNull(graphState);
			final OverlayStore overlays = graphState.getOverlays();
			final SpectrumColorer colorer = graphState.getColorer();
			
			// Figure out the info for everything
			final SortedMap<Path,Color> infoMap = new TreeMap<>(pathOrder);
			// The TreeMap keeps only one entry per file name, so two overlays with the same name
			// but different folders collapse into one.
			overlays.forEach( id -> infoMap.put(overlays.getPath(id), colorer.getColor(id)) );
			
			// Break out the information.
			Preconditions.checkArgument(!infoMap.isEmpty());
			paths = ImmutableList.copyOf(infoMap.keySet());
			
			// Add the colors for every overlay path.
			colors.addAll(infoMap.values());
			scale = graphState.getOverlayView().getScale();
		}// constructor
		
		/**
		 * Get the list of paths covered by the plan.
		 * @return the list of paths
		 */
		public List<Path> getPaths() {return paths;}
		
		/**
		 * Get the color associated with the given path.
		 * @param path the path of interest (must not be <code>null</code>)
		 * @return the color (possibly <code>null</code>) or <code>null</code> if using automatic coloring
		 */
		public Color colorFor (final Path path) {
			if (colors.isEmpty()) {return null;}
			// The path must be one of this plan's paths; an unknown path gives a negative index,
			// which makes get throw.
			final int index = Collections.binarySearch(paths,path,pathOrder);
			return colors.get(index);
		}// colorFor
		
		/**
		 * Find out whether this plan prescribes automatic coloring.
		 * @return <code>true</code> if automatic, <code>false</code> if using explicit colors
		 */
		public boolean usesAutoColor () {return colors.isEmpty();}
		
		/**
		 * Get the scale associated with the given overlay plan. This only works if the
		 * special constructor was used, not the generic constructor.
		 * Scale <= 0 means do not apply any overlay scale to the overlay view.
		 * @return the scale to use
		 */
		protected double getScale() {return scale;}
		
		/**
		 * Get the number of overlays this plan is associated with.
		 * @return the number of overlays this plan covers
		 */
		public int getCount() {return paths.size();}
		
		@Override
		public String toString() {
			return "[OverlayPlan: overlays=" + paths.size() + " color=" + (colors.isEmpty() ? "auto" : ColorUtils.toRgb(colors.get(0))) + "]";
		}// toString
	}// class OverlayPlan
}
