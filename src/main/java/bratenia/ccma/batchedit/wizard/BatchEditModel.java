/*
 * Holds the choices made across the batch edit wizard pages and announces each change to
 * listeners. Setters check or normalise their argument in the caller where needed: null becomes an
 * empty value, and arrays and sets are copied. Each setter then hands BackgroundRunner.run a task
 * that compares the new value with the current one and, only when they differ, stores it and calls
 * fireChange with the matching ModelProperty. Steps such as SummaryStep listen for those events
 * and read back through the getters. The constructor reads the linear fit preferences once to
 * build the FitSettings, and describe renders the current choices as text.
 */
package bratenia.ccma.batchedit.wizard;

import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.common.model.sets.CompoundSet;
import bratenia.ccma.common.model.sets.CompoundSource;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.application.ParameterRanges;
import bratenia.ccma.application.prefs.Preferences;
import bratenia.ccma.fit.linear.FitOptions;
import bratenia.ccma.fit.linear.FitSettings;
import bratenia.utils.Equality;
import bratenia.utils.ranges.Region2;
import bratenia.utils.threads.BackgroundRunner;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javafx.scene.paint.Color;

/**  Model object to hold UI state for the batch edit wizards.
 *
 */
@SuppressWarnings("nls")
public final class BatchEditModel extends WizardModel
    {
    //========= System Statics =========================================
    /** Marker source standing for all compounds that have been profiled within the given libraries.
     * Note that this is unique by definition.
     */
    public static final CompoundSource ALL_PROFILED_SET = new CompoundSource(UUID.fromString("f8562d5e-d61f-4e1f-accb-4ff8f9a79ec6"), "**ALL-PROFILED***", false)
        {
        @Override public boolean contains(Compound compound) { return false; }           // No notion of containing anything... not the purpose of an instance of this class.
        };

    /** A uniquely-identified empty set. */
    static final CompoundSet EMPTY_MP_SET = new CompoundSet(UUID.fromString("ac8fa7d3-81d0-44f3-aebc-b57e90f93910"), "**EMPTY-MP-SET**", new HashSet());


    //========= Nested types ===========================================
    /** Placeholder source for a missing referenced set. */
    static final class MissingCompoundSet extends CompoundSource
        {
        /**
         * The id given to the constructor, kept so the referenced set can be identified, since
         * every instance carries the same fixed UUID.
         */
        final Integer refId;

        /**
         * Only the name varies between instances: id 7 gives "**-MISSING-7-REF-SET**", and a null
         * id gives "**-MISSING-null-REF-SET**" through string concatenation.
         */
        MissingCompoundSet(Integer id)
            {
            super(UUID.fromString("3e3dd1d5-d995-4258-b23e-31ba74a3e139"), "**-MISSING-" + id + "-REF-SET**", false);
            refId = id;
            }
        @Override   public boolean contains(Compound compound)    { return false; }
        }

    /**
     * The chosen value selects which optional lines describe prints and which branch
     * SummaryStep.refreshSummary builds; the wizards set their starting value through
     * setOperation.
     */
    public enum Operation
        {
        AUTO_FIT,
        LEGACYAUTO_FIT,
        STAR,
        PIN,
        COLOR,
        SCALE_CONC,
        CLEAR,
        IMPORT_PROFILE,
        LINEAR_FIT,
        SNAP_COMPOUNDS
        }

    /**
     * Values held in the clearOperations EnumSet; SummaryStep lists them in this declaration
     * order, because EnumSet iterates in that order.
     */
    public enum ClearOption
        {
        FIT,
        STAR,
        PIN,
        COLOR
        }

    /** Valid properties within the Model where listeners may be interested. */
    public enum ModelProperty
        {
        CHOSEN_FILES,           // chosen libraries for profiling
        CNX_FILES,              // validated... *.cnx files (the input to the batch profiler)
        EDIT_OPERATION,
        CUSTOM_COLOR,
        SCALE_AMOUNT,
        CLEAR_OPERATIONS,
        COMPOUND_SRC,
        COMPOUNDS,
        IDEAL_TRANSFORMS_MP,
        IDEAL_TRANSFORMS_SPECTRUM,
        AUTO_FIT_IGNORE_FIT,
        WIPE_PROFILE_BEFORE_IMPORTING,
        SOURCE_PROFILE,
        IMPORT_PROFILE,
        LINEAR_FIT,
        SNAP_COMPOUNDS,
        AUTOFIT_OPTIONS,
        OUTPUT_NEXT_TO_SRC,
        TARGET_FILE
        }


    //========= Locals =================================================
    private Path[]                  files                           = new Path[0];
    /**
     * Holds either this empty set or an ImmutableSet made by setCnxFiles, so the reference handed
     * out by getCnxFiles cannot be modified.
     */
    private Set                     cnxFiles                        = Collections.emptySet();
    /**
     * An empty path rather than null, so SummaryStep can call toString on it before any profile is
     * chosen.
     */
    private Path                    sourceProfile                   = Paths.get("");
    private Operation               operation                       = Operation.AUTO_FIT;
    private Color                   customColor                     = Color.BLUE;
    /**
     * Any value of zero or more is accepted by setScaleAmount.
     */
    private double                  scaleAmount                     = 1.1;
    private EnumSet                 clearOperations                 = EnumSet.noneOf(ClearOption.class);
    /**
     * Starts as EMPTY_MP_SET, so isEmptyMpSet is true until another source with a different id is
     * set.
     */
    private CompoundSource          compoundSrc                     = EMPTY_MP_SET;
    private Set                     compounds                       = Collections.emptySet();
    /**
     * Null means no transforms were chosen; describe adds its Transforms line only for AUTO_FIT
     * with a non-null value.
     */
    private IdealTransforms         idealTransformsMp               = null;
    private Spectrum                idealTransformsSpectrum         = null;
    private boolean                 autoFitIgnoreFit                = false;
    private boolean                 wipeProfileBeforeImporting      = false;
    private boolean                 outputNextToSrc                 = false;
    /**
     * Stays null until setTargetFile is called, and describe then prints it as "null" for
     * AUTO_FIT.
     */
    private Path                    targetFile                      = null;





    // Linear Fit regions.
    Region2[] defaultRegions     =    new Region2[] {new Region2(-0.5, 11.5)};
    /**
     * Assigned once in the constructor and passed to fitSettings.
     */
    Region2[] excludedRegions;

    /**
     * Created once from the preferences read in the constructor; no setter replaces it, so
     * preference changes made later do not reach this model.
     */
    private FitSettings                           fitSettings;
    private FitOptions fitOptions;

    /** Init CTOR. */
    BatchEditModel()
        {
        // Excluded regions: the fixed range followed by those from the preferences.
        ArrayList<Region2> regionsList = new ArrayList<>();
                           regionsList.add(ParameterRanges.narrowRange);
        // Regions come from the excludedregions preference string through FitSettings.parseRegions
        // and are appended after narrowRange, which keeps that fixed range first.
        Region2[] fitexcluded = FitSettings.parseRegions(Preferences.getString("profiler.conclinearfit.excludedregions"));
        for (Region2 region : fitexcluded)
            regionsList.add(region);

        // The array is sized to the list: narrowRange plus however many regions were parsed.
        excludedRegions = regionsList.toArray(Region2[]::new);


        // The fifth argument is the negation of the unconstrained preference, so a true preference
        // passes false.
        fitSettings =  new FitSettings( defaultRegions, excludedRegions, Preferences.getInt("profiler.conclinearfit.resolution"),
        Preferences.getDouble("profiler.conclinearfit.penalty") ,
         !Preferences.getBoolean("profiler.conclinearfit.unconstrained"), Preferences.getDouble("profiler.conclinearfit.potconcmultiplier") );


        // getFitOptions hands out this same instance.
        fitOptions =   new FitOptions();
         }

    //========= Local Methods ==========================================
    @Override public String describe()
        {
        // The clear options, colour and scale amount lines appear only for their own operation,
        // and the compound count is skipped when the source is ALL_PROFILED_SET. For example,
        // SCALE_CONC with 3 cnx files and a 5-compound set prints 3, the operation, the scale
        // amount, the set name, 5, and then the output flag.
        return "   CNXFiles:            " + getCnxFiles().size() + "\n"
                        + "   Operation:           " + getOperation() + "\n"
                        + (getOperation() == Operation.CLEAR ? "   Data to Clear:       " + getClearOperations() + "\n" : "")
                        + (getOperation() == Operation.COLOR ? "   Color Chosen:        " + getCustomColor() + "\n" : "")
                        + (getOperation() == Operation.SCALE_CONC ? "   Scale Amount:        " + getScaleAmount() + "\n" : "")
                        + "   Src Compound Set:    " + getCompoundSrc().getName() + (getCompoundSrc() == ALL_PROFILED_SET ? "" : "\n   Compounds:           " + getCompounds().size())
                        + ((getOperation() == Operation.AUTO_FIT) && (getIdealTransformsMp() != null) ? "\n   Transforms:          Chosen from Previously Profiled" : "")
                        + ((getOperation() == Operation.AUTO_FIT) ? "\n   Ignore Fit:          " + autoFitIgnoreFit + " \nTargetFile:                    " + targetFile: "" )
                        + "\nOutput Next to Src:            " +  outputNextToSrc    ;
        }

    /** Returns a copy of the array. */
    public Path[] getFiles()
        {
        // Cloned so callers cannot change the model's array; setFiles also stores its own clone.
        return files.clone();
        }


    /** Sets a clone of the array, and then fires an event.  Null acts as an empty array.  */
    void setFiles(Path[] newFiles)
        {
        final Path[] original;
        // Null becomes a zero-length array, and any other array is cloned before the task is
        // queued, so later edits by the caller do not reach the model.
        if (newFiles == null)
            original = new Path[0];
        else
            original = newFiles.clone();

        BackgroundRunner.run(() ->
            {
            // Arrays.equals compares element by element, so passing the same paths in a new array
            // fires no CHOSEN_FILES event.
            if (!Arrays.equals(original, files))
                {
                files = original;
                fireChange(ModelProperty.CHOSEN_FILES);
                }
            });
        }

    /** Returns a reference to the Set. */
    public Set getCnxFiles()
        {
        // No copy is made because the stored set is always immutable.
        return cnxFiles;
        }

    public Path getSourceProfile()
        {
        return sourceProfile;
        }

    /** Sets the sourceProfile, and then fires an event.  Null acts as an empty path.  */
    void setSourceProfile(Path sourceProfile)
        {
        final Path original;
        // Null becomes the empty path, matching the field's initial value.
        if (sourceProfile == null)
            original = Paths.get("");
        else
            original = sourceProfile;

        BackgroundRunner.run(() ->
            {
            if (original != this.sourceProfile)
                {
                this.sourceProfile = original;
                fireChange(ModelProperty.SOURCE_PROFILE);
                }
            });
        }


    /** Sets an immutable copy of the set, and then fires an event. */
    void setCnxFiles(Set newFiles)
        {
        // A null argument is treated as an empty set.
        if (newFiles == null)
            newFiles = new HashSet();

        // Guava's ImmutableSet.copyOf throws NullPointerException on a null element, here in the
        // caller before anything is queued, and the copy shields the model from later changes to
        // the argument.
        final Set transferredSet = ImmutableSet.copyOf(newFiles);

        BackgroundRunner.run(() ->
                {
                // Set equality ignores order, so the same files given in another order fire no
                // CNX_FILES event.
                if (!transferredSet.equals(cnxFiles))
                    {
                    cnxFiles = transferredSet;
                    fireChange(ModelProperty.CNX_FILES);
                    }
                });
        }


    /** Sets the file, and then fires an event. Can be Null if desired.*/
    void setTargetFile(Path newTargetFile)
    {
        // There is no null check: null is a valid target and is compared through
        // Equality.areEqual.
        BackgroundRunner.run(() ->
        {
            if (!Equality.areEqual(newTargetFile, targetFile))
            {
                targetFile = newTargetFile ;
                fireChange(ModelProperty.TARGET_FILE);
          }
        });
    }
        /** Returns a reference to the Path for the single export. */
    public Path getTargetFile()
    {
        return targetFile;
    }


    public Operation getOperation()
        {
        return operation;
        }

    /** Sets the operation, and then fires an event. */
    void setOperation(Operation newOperation)
        {
        // A null operation throws NullPointerException in the caller, and nothing is queued.
        Preconditions.checkNotNull(newOperation);

        BackgroundRunner.run(() ->
            {
            if (operation != newOperation)
                {
                operation = newOperation;
                fireChange(ModelProperty.EDIT_OPERATION);
                }
            });
        }

    public Color getCustomColor()
        { return customColor; }

    /** Sets the color, and then fires an event. */
    void setCustomColor(Color newColor)
        {
        // Rejecting null keeps customColor non-null, which the queued customColor.equals call in
        // later updates relies on.
        Preconditions.checkNotNull(newColor);

        BackgroundRunner.run(() ->
            {
            if (!customColor.equals(newColor))
                {
                customColor = newColor;
                fireChange(ModelProperty.CUSTOM_COLOR);
                }
            });
        }


    public double getScaleAmount()
        { return scaleAmount; }

    /** Sets the scale amount, and then fires an event. */
    void setScaleAmount(double newScaleAmount)
        {
        // Zero is accepted; a negative value, or NaN because NaN >= 0 is false, throws
        // IllegalArgumentException in the caller.
        Preconditions.checkArgument(newScaleAmount >= 0);

        BackgroundRunner.run(() ->
            {
            if (scaleAmount != newScaleAmount)
                {
                scaleAmount = newScaleAmount;
                fireChange(ModelProperty.SCALE_AMOUNT);
                }
            });
        }

    public EnumSet getClearOperations()
        {
        // EnumSet.clone returns an independent copy, so callers cannot alter the stored options.
        return clearOperations.clone();
        }

    void setClearOperations(EnumSet newclearOperations)
        {
        // Null becomes an empty ClearOption set; any other set is cloned before queuing, so the
        // caller's later edits have no effect.
        final EnumSet transferredSet = (newclearOperations == null) ? EnumSet.noneOf(ClearOption.class) : newclearOperations.clone();

        BackgroundRunner.run(() ->
            {
            if (!clearOperations.equals(transferredSet))
                {
                clearOperations = transferredSet;
                fireChange(ModelProperty.CLEAR_OPERATIONS);
                }
           });
         }

    /// Compound Set selection

    CompoundSource getCompoundSrc()
        { return compoundSrc; }

    void setCompoundSrc(CompoundSource newCompoundSrc)
        {
        // Null is rejected here because isEmptyMpSet and describe both dereference compoundSrc.
        Preconditions.checkNotNull(newCompoundSrc);

        BackgroundRunner.run(() ->
                {
                if (!Equality.areEqual(compoundSrc, newCompoundSrc))
                    {
                    compoundSrc = newCompoundSrc;
                    fireChange(ModelProperty.COMPOUND_SRC);
                    }
                });
        }

    /** @return true if the compound source is to be all earlier profiled compounds. */
    public boolean isAllProfiled()
        { return compoundSrc == ALL_PROFILED_SET; }

    /**
     * isAllProfiled tests identity with ALL_PROFILED_SET, but this method compares ids. Any set
     * from createMpSet, which reuses EMPTY_MP_SET's id, therefore also counts here, even when it
     * holds compounds.
     */
    boolean isEmptyMpSet()
        { return EMPTY_MP_SET.getId().equals(compoundSrc.getId()); }

    /** Generates an anonymous CompoundSet populated with the specified compounds. */
    static CompoundSource createMpSet(Set compounds)
        {
        // Every set made here carries EMPTY_MP_SET's id, which is what isEmptyMpSet checks.
        return new CompoundSet(EMPTY_MP_SET.getId(), "**MP-SET**", compounds);
        }


    /// Compounds to be processed.

    /** @return a copy of the compounds to be processed. */
    public Set getCompounds()
        { return new HashSet(compounds); }

    void setCompounds(Collection newCompounds)
        {
        // Copying into a fresh HashSet collapses duplicates and turns null into an empty set;
        // since getCompounds also returns a copy, callers never hold the stored set.
        final Set transferredSet = new HashSet();
        if (newCompounds != null)
            transferredSet.addAll(newCompounds);

        BackgroundRunner.run(() ->
            {
            if (!compounds.equals(transferredSet))
                {
                compounds = transferredSet;
                fireChange(ModelProperty.COMPOUNDS);
                }
            });
        }

    //------ Transforms sources ------------------------------------------
    public IdealTransforms getIdealTransformsMp()
        { return idealTransformsMp; }

    void setIdealTransformsMp(IdealTransforms newTransforms)
        {
        // Null is allowed and clears the choice; describe then omits its Transforms line.
        BackgroundRunner.run(() ->
            {
            if (!Equality.areEqual(newTransforms, idealTransformsMp))
                {
                idealTransformsMp = newTransforms;
                fireChange(ModelProperty.IDEAL_TRANSFORMS_MP);
                }
            });
        }

    public Spectrum getIdealTransformsSpectrum()
        { return idealTransformsSpectrum; }

    void setIdealTransformsSpectrum(Spectrum newTransforms)
        {
        // Null is allowed here too and is compared through Equality.areEqual.
        BackgroundRunner.run(() ->
            {
            if (!Equality.areEqual(newTransforms, idealTransformsSpectrum))
                {
                idealTransformsSpectrum = newTransforms;
                fireChange(ModelProperty.IDEAL_TRANSFORMS_SPECTRUM);
                }
            });
        }

    //------- AutoFit condition -------------------------------------------
    /** @return true if the AutoFitter should ignore any existing fits.  If false, use existing when available. */
    public boolean isAutoFitIgnoreFit()
        { return autoFitIgnoreFit; }

    void setAutoFitIgnoreFit(boolean newIgnoreFit)
        {
        BackgroundRunner.run(() ->
            {
            if (autoFitIgnoreFit != newIgnoreFit)
                {
                autoFitIgnoreFit = newIgnoreFit;
                fireChange(ModelProperty.AUTO_FIT_IGNORE_FIT);
                }
            });
        }

    /**
     * @return true if the entire profile should be wiped before importing a new profile for each model
     */
    public boolean isWipeProfileBeforeImporting()
    {
        return wipeProfileBeforeImporting;
    }

    public void setWipeProfileBeforeImporting(boolean wipe)
    {
        BackgroundRunner.run(() ->
        {
            if (wipeProfileBeforeImporting != wipe)
            {
                wipeProfileBeforeImporting = wipe;
                fireChange(ModelProperty.WIPE_PROFILE_BEFORE_IMPORTING);
            }
        });
    }

    /**
     * Both getters return the instances created in the constructor, not copies.
     */
    public FitSettings getFitSettings(){ return fitSettings;    }
    public FitOptions  getFitOptions(){ return fitOptions;    }

   }
