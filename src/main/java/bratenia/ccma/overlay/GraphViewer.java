package bratenia.ccma.overlay;

import bratenia.ccma.core.workspace.base.Viewer;
import bratenia.ccma.core.workspace.base.viewmodes.ViewModeManager;

/**
 * The viewer of a graph view.
 */
public interface GraphViewer extends Viewer
{
    /** Shows (or stops showing) that the view is busy, with the reason. */
    void setBusy(boolean busy, String reason);

    /** The view's mode and the state it shows. */
    ViewModeManager getViewModes();
}
