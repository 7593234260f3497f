package bratenia.ccma.overlay;

import bratenia.ccma.core.workspace.base.viewmodes.ViewModeManager;
import bratenia.ccma.core.workspace.base.viewmodes.ViewModeManager.ViewMode;
import bratenia.ccma.core.workspace.base.viewmodes.ViewStates;
import bratenia.utils.commands.Command;
import bratenia.utils.threads.BackgroundRunner;

import com.google.common.base.Preconditions;

/**
 * Common abstract command that workflow commands acting on the overlay 
 * view state can extend to inherit common preferences and state.
 *
 */
abstract class OverlayCommand extends Command
{
	private final ViewContext context;
	
	private Object savedState = null;
	
	public OverlayCommand(final ViewContext context)
    {
       // Every overlay command needs a context; a null context fails here and not later.
       super(false,false);
       Preconditions.checkNotNull(context);
       this.context = context;
    }

    /**
	 * If this view is a stack, or a multi-overlay view. This is used
     * to determine whether the overlays can be treated as a set of
     * lines or something else.
	 * @return <code>true</code> for a stack, <code>false</code> for some other multioverlay view.
	 */
    protected boolean isStacked() {
    	return context.getGraphState().isStacked();
    }// isStacked
    
    /**
     * Flag that the viewer is busy modifying overlays.
     * @param busy whether we are busy or not
     */
    protected void setBusy (final boolean busy)
    {
        BackgroundRunner.runAndWait(() -> context.getViewer().setBusy(busy, "changing-overlays"));
    }// setBusy

    /**
     * Get the low-level viewer.
     */
    protected GraphViewer getViewer ()
    {
        return context.getViewer();
    }

    /**
     * Get the view context.
     */
    protected ViewContext getContext ()
    {
        return context;
    }

    /**
     * Save the 1D view state.
     */
    protected void saveState ()
    {
        // Read on the FX thread and kept until restoreState uses it.
        BackgroundRunner.runAndWait(() -> savedState = getViewer().getViewModes().getState());
    }// saveState

    /**
     * Restore the 1D view state previously saved.
     */
    protected void restoreState ()
    {
        if (savedState != null)
        {
            final Object state = savedState;
            savedState = null;
            // Runs later without waiting, so the command thread does not block; the saved state is
            // cleared before the restore is queued, so a second restore does nothing.
            BackgroundRunner.runLater(() -> {
            	
                final ViewModeManager viewMode = getViewer().getViewModes();
                viewMode.reset();
                // Resetting to the default first means the saved state is applied on a known base
                // and not on top of changes made while overlaying.
                viewMode.apply(ViewStates.DEFAULT, ViewMode.NONE, false);
                viewMode.apply(state, ViewMode.SINGLE, false);
                getContext().getDisplay().update(true);
            });
        }
    }// restoreState

}
