/*
 * Adapts a graph view to the generic base context: subclasses supply only the document, the graph
 * state and the viewer, and each role accessor here forwards to one of those three. Document roles
 * (document info, regions, history, peaks, layers) resolve to the graph document. State roles
 * (view, color, labels, regions, fitting) resolve to the graph state. So one object serves several
 * roles, and a change made through one role is seen through the others.
 */
package bratenia.ccma.overlay;

import bratenia.ccma.application.AppType;
import bratenia.ccma.core.workspace.base.BaseContext;
import bratenia.ccma.core.workspace.base.Document;
import bratenia.ccma.core.workspace.base.ViewState;
import bratenia.ccma.core.workspace.base.Viewer;
import bratenia.ccma.core.workspace.color.ColorState;
import bratenia.ccma.core.workspace.document.DocumentInfo;
import bratenia.ccma.core.workspace.fitting.FitState;
import bratenia.ccma.core.workspace.history.HistoryDocument;
import bratenia.ccma.core.workspace.labels.LabelState;
import bratenia.ccma.core.workspace.layers.LayerDocument;
import bratenia.ccma.core.workspace.peaks.PeakDocument;
import bratenia.ccma.core.workspace.regions.RegionDocument;
import bratenia.ccma.core.workspace.regions.RegionState;

/**
 * Context that ties together the document, the graph state and the viewer
 * of an overlay view.
 */
public abstract class ViewContext extends BaseContext
{
    public ViewContext (final AppType applicationType)
    {
        super(applicationType);
    }// constructor

    /**
     * Must return an object usable as every document role below, since those overrides return it
     * unchanged.
     */
    public abstract GraphDocument getDocument ();

    /**
     * Also returned as the view, color, label, region and fit state; the overlay commands reach
     * overlays and stacking through it.
     */
    public abstract GraphState getGraphState ();
    @Override
    public ViewState getViewState ()
    {
        return getGraphState();
    }

    /**
     * Backs getBaseViewer; the overlay commands use it to set the busy flag and to save or restore
     * view modes.
     */
    public abstract GraphViewer getViewer ();
    @Override
    public Viewer getBaseViewer ()
    {
        return getViewer();
    }

	@Override
	public Document getBaseDocument ()
	{
		return getDocument();
	}

	@Override
	public ColorState getColorState ()
	{
		return getGraphState();
	}

	@Override
	public DocumentInfo getDocumentInfo ()
	{
		return getDocument();
	}

	@Override
	public LabelState getLabelState ()
	{
		return getGraphState();
	}

	@Override
	public RegionDocument getRegionDocument ()
	{
		return getDocument();
	}

	@Override
	public RegionState getRegionState ()
	{
		return getGraphState();
	}

	@Override
	public HistoryDocument getHistoryDocument ()
	{
		return getDocument();
	}

	@Override
	public PeakDocument getPeakDocument ()
	{
		return getDocument();
	}

	@Override
	public LayerDocument getLayerDocument ()
	{
		return getDocument();
	}

	@Override
	public FitState getFitState ()
	{
		return getGraphState();
	}
	


}// class ViewContext
