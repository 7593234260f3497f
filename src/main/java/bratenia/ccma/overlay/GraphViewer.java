package bratenia.ccma.overlay;

import bratenia.ccma.core.workspace.base.Viewer;

/**
 * The viewer of a graph view.
 */
public interface GraphViewer extends Viewer
{
    /** Shows (or stops showing) that the view is busy, with the reason. */
    void setBusy(boolean busy, String reason);
}
