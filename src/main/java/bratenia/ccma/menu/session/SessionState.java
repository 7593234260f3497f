package bratenia.ccma.menu.session;

import bratenia.ccma.core.data.library.LibraryDatabase;
import bratenia.ccma.core.display.ConcentrationUnit;
import bratenia.ccma.core.model.peaks.PeakModel;
import bratenia.ccma.core.model.peaks.refs.Peak;
import bratenia.ccma.core.model.profile.compound.Compound;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.transform.IdealTransforms;
import bratenia.ccma.core.regions.RegionUtils;
import bratenia.ccma.core.units.ShiftUnit;
import bratenia.ccma.menu.analysis.CompoundLibrary;
import bratenia.ccma.menu.analysis.Profile;
import bratenia.ccma.menu.control.ColorRegistry;
import bratenia.ccma.overlay.GraphDocument;
import bratenia.ccma.overlay.GraphState;
import bratenia.utils.ranges.Region2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Profiler's session, the state and document of its main window: the open spectrum with its
 * profile (IdealTransforms) and file, the library placed on them, the sum line, the selection,
 * and the view flags. Each change is announced to the state's listeners as a Change.
 */
public class SessionState extends GraphState implements GraphDocument
{
    public enum Change
    {
        LOADED, SPECTRUM, PROFILE, SELECTION, DIRTY, VIEW, COMMAND
    }

    private boolean loaded;
    private Spectrum spectrum;
    private IdealTransforms transforms;
    private Path path;
    private boolean dirty;
    private boolean checkedOut;
    private CompoundLibrary library = LibraryDatabase.getLibrary();
    private Profile sumLine;
    private Set<Compound> selection = Collections.emptySet();
    private Compound focusedCompound;
    private Set<Peak> selectedPeaks = Collections.emptySet();
    private final ColorRegistry colorRegistry = new ColorRegistry();
    private boolean clusterNavigatorShown;
    private boolean xformWindowsEnforced = true;
    private ConcentrationUnit concentrationUnit = ConcentrationUnit.MMOL_PER_LITRE;

    public SessionState()
    {
        super(false, "Profiler");
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    /** The window is up and the session takes commands. */
    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
        fireChange(Change.LOADED);
    }

    /** Opens a spectrum with its profile (a new empty one when null), read from path (or null). */
    public synchronized void open(Spectrum spectrum, IdealTransforms transforms, Path path)
    {
        this.spectrum = spectrum;
        this.transforms = transforms != null ? transforms : new IdealTransforms();
        this.path = path;
        this.dirty = false;
        this.selection = Collections.emptySet();
        this.focusedCompound = null;
        this.selectedPeaks = Collections.emptySet();
        this.library = new CompoundLibrary(LibraryDatabase.getLibrary(), spectrum, this.transforms);
        colorRegistry.rebuild(library);
        sumLine = null;
        profileChanged(false);
        fireChange(Change.SPECTRUM);
    }

    public synchronized void close()
    {
        spectrum = null;
        transforms = null;
        path = null;
        dirty = false;
        sumLine = null;
        library = LibraryDatabase.getLibrary();
        selection = Collections.emptySet();
        focusedCompound = null;
        selectedPeaks = Collections.emptySet();
        getOverlays().removeAll();
        colorRegistry.clear();
        fireChange(Change.SPECTRUM);
    }

    /** A command has run: what it changed outside the session (e.g. a remembered selection) shows. */
    public void commandDone()
    {
        fireChange(Change.COMMAND);
    }

    public Spectrum getSpectrum()
    {
        return spectrum;
    }

    /** The profile, or null when no spectrum is open. */
    public IdealTransforms getTransforms()
    {
        return transforms;
    }

    /** Puts another profile in place (e.g. an undo or an import); it marks the session dirty. */
    public synchronized void setTransforms(IdealTransforms transforms)
    {
        this.transforms = transforms;
        this.library = new CompoundLibrary(LibraryDatabase.getLibrary(), spectrum, transforms);
        profileChanged(true);
    }

    /**
     * The profile was edited in place: the sum line is made anew, the session marked dirty when
     * dirty is true, and listeners told.
     */
    public synchronized void profileChanged(boolean dirty)
    {
        regenerateSumLine();
        if (dirty)
            this.dirty = true;
        fireChange(Change.PROFILE);
    }

    /**
     * Sums the models of the profiled compounds that the library has; the library's models are
     * placed anew first, as a model keeps the concentration it was placed with.
     */
    public synchronized void regenerateSumLine()
    {
        if (spectrum == null)
            return;
        library = new CompoundLibrary(LibraryDatabase.getLibrary(), spectrum, transforms);
        Set<PeakModel> models = new HashSet<>();
        for (Compound c : transforms.getCompounds())
            if (library.getModel(c) != null)
                models.add(library.getModel(c));
        Profile profile = new Profile(spectrum, true);
        profile.add(models);
        sumLine = profile;
    }

    /** The sum line of the profiled compounds, or null when there is none. */
    public Profile getSumLine()
    {
        return sumLine;
    }

    public boolean hasSumLine()
    {
        return sumLine != null;
    }

    /** The spectrum less the sum line, or null when there is no sum line. */
    public double[] getSubtractionLine()
    {
        if (sumLine == null)
            return null;
        double[] data = spectrum.getIntensities();
        double[] sum = sumLine.getValues();
        double[] line = new double[data.length];
        for (int i = 0; i < data.length; i++)
            line[i] = data[i] - sum[i];
        return line;
    }

    /** The library with its models placed on the spectrum under the profile. */
    public CompoundLibrary getLibrary()
    {
        return library;
    }

    public Path getPath()
    {
        return path;
    }

    public void setPath(Path path)
    {
        this.path = path;
        fireChange(Change.DIRTY);
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
        fireChange(Change.DIRTY);
    }

    /** Whether another program of the suite holds the spectrum (it cannot be saved meanwhile). */
    public boolean isCheckedOut()
    {
        return checkedOut;
    }

    public void setCheckedOut(boolean checkedOut)
    {
        this.checkedOut = checkedOut;
        fireChange(Change.DIRTY);
    }

    /** The compounds selected in the compound table. */
    public Set<Compound> getSelection()
    {
        return selection;
    }

    public Set getSelectedCompounds()
    {
        return getSelection();
    }

    public void setSelection(Set<Compound> selection, Compound focused)
    {
        this.selection = Collections.unmodifiableSet(new LinkedHashSet<>(selection));
        Compound before = focusedCompound;
        this.focusedCompound = focused;
        if (focused == null || !focused.equals(before))
            selectedPeaks = Collections.emptySet();
        fireChange(Change.SELECTION);
        if (focused != null && !focused.equals(before))
            colorRegistry.fireCompoundChanged(focused, true);
    }

    /** The compound that has the table's focus, or null. */
    public Compound getFocusedCompound()
    {
        return focusedCompound;
    }

    public Compound getSelectedCompound()
    {
        return getFocusedCompound();
    }

    /** The focused compound's model on the spectrum, or null. */
    public PeakModel getPeakModel()
    {
        return focusedCompound == null || spectrum == null ? null : library.getModel(focusedCompound);
    }

    /** The focused compound's clusters chosen in the cluster navigator. */
    public Set getSelectedPeaks()
    {
        return selectedPeaks;
    }

    public void setSelectedPeaks(Set<Peak> peaks)
    {
        selectedPeaks = Collections.unmodifiableSet(new LinkedHashSet<>(peaks));
        fireChange(Change.SELECTION);
    }

    /** The spectrum's inclusion region (metadata) in the unit, or null when it has none. */
    public Region2 getInclusionRegion(ShiftUnit unit)
    {
        Region2[] regions = spectrum == null ? null : RegionUtils.parse(spectrum.getMetadata(Spectrum.INCLUSION_REGION), Region2.DEFAULT);
        return regions == null || regions.length == 0 ? null : RegionUtils.convertUnits(regions[0], ShiftUnit.PPM, unit, spectrum);
    }

    public ColorRegistry getColorRegistry()
    {
        return colorRegistry;
    }

    public boolean isClusterNavigatorShown()
    {
        return clusterNavigatorShown;
    }

    public void setClusterNavigatorShown(boolean shown)
    {
        clusterNavigatorShown = shown;
        fireChange(Change.VIEW);
    }

    /** Whether cluster shifts are kept within their transform windows. */
    public boolean isXformWindowsEnforced()
    {
        return xformWindowsEnforced;
    }

    public void setXformWindowsEnforced(boolean enforced)
    {
        xformWindowsEnforced = enforced;
        fireChange(Change.VIEW);
    }

    public ConcentrationUnit getConcentrationUnit()
    {
        return concentrationUnit;
    }

    public void setConcentrationUnit(ConcentrationUnit unit)
    {
        concentrationUnit = unit;
        fireChange(Change.VIEW);
    }
}
