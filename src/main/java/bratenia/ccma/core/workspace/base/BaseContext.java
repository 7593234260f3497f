package bratenia.ccma.core.workspace.base;

import bratenia.ccma.application.AppType;
import bratenia.ccma.core.workspace.color.ColorState;
import bratenia.ccma.core.workspace.document.DocumentInfo;
import bratenia.ccma.core.workspace.fitting.FitState;
import bratenia.ccma.core.workspace.history.HistoryDocument;
import bratenia.ccma.core.workspace.labels.LabelState;
import bratenia.ccma.core.workspace.layers.LayerDocument;
import bratenia.ccma.core.workspace.peaks.PeakDocument;
import bratenia.ccma.core.workspace.regions.RegionDocument;
import bratenia.ccma.core.workspace.regions.RegionState;

import java.nio.file.Path;

import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * A window of one of the suite's programs with its document, state and viewer.
 */
public abstract class BaseContext
{
    private final AppType applicationType;
    /**
     * One set per context, so every chooser shown through it starts in the same remembered folder.
     */
    private final FileChooserSettings fileChooserSettings = new FileChooserSettings();

    protected BaseContext(AppType applicationType)
    {
        this.applicationType = applicationType;
    }

    public AppType getApplicationType()
    {
        return applicationType;
    }

    /**
     * The abstract getters give the parts of the context that its program works with.
     */
    public abstract ViewState getViewState();

    public abstract Viewer getBaseViewer();

    public abstract Document getBaseDocument();

    public abstract ColorState getColorState();

    public abstract DocumentInfo getDocumentInfo();

    public abstract LabelState getLabelState();

    public abstract RegionDocument getRegionDocument();

    public abstract RegionState getRegionState();

    public abstract HistoryDocument getHistoryDocument();

    public abstract PeakDocument getPeakDocument();

    public abstract LayerDocument getLayerDocument();

    public abstract FitState getFitState();

    /** The context's window, owner of its dialogs. */
    public abstract Window getOwnerWindow();

    /** Shows the chooser for a file to open (save false) or save; returns the file, or null. */
    public abstract Path choose(FileChooser chooser, boolean save);

    /** What draws the context's view: its viewer. */
    public Viewer getDisplay()
    {
        return getBaseViewer();
    }

    public FileChooserSettings getFileChooserSettings()
    {
        return fileChooserSettings;
    }
}
