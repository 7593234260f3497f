package bratenia.ccma.core.workspace.base.viewmodes;

/**
 * The view mode of a 1D view and the state it shows: with no mode the view fits its spectrum, in
 * the single mode it shows the one state applied. The view asks it for the scale it draws with.
 */
public class ViewModeManager
{
    public enum ViewMode
    {
        NONE, SINGLE
    }

    private final Runnable view;
    private ViewMode mode = ViewMode.NONE;
    private ViewStates applied = ViewStates.DEFAULT;
    private ViewStates shown = ViewStates.DEFAULT;

    /** @param view redraws the view */
    public ViewModeManager(Runnable view)
    {
        this.view = view;
    }

    /** The state the view shows now (a ViewStates). */
    public Object getState()
    {
        // Set by topFor, so this is the state of the last drawing, not the one last applied.
        return shown;
    }

    /** Back to no mode: the view fits its spectrum. */
    public void reset()
    {
        // Does not redraw; the next topFor gives the fitted top again.
        mode = ViewMode.NONE;
        applied = ViewStates.DEFAULT;
    }

    /** Applies a state in a mode; with redraw true the view draws it at once. */
    public void apply(Object state, ViewMode mode, boolean redraw)
    {
        // Throws ClassCastException for anything but a ViewStates.
        this.applied = (ViewStates) state;
        this.mode = mode;
        // With redraw false the state takes effect at the next topFor.
        if (redraw)
            view.run();
    }

    /** The top intensity to draw, given the one that fits the spectrum; it becomes the state shown. */
    public double topFor(double fitted)
    {
        // In SINGLE mode with an applied top of 500, 500 is drawn whatever fits. With no mode, or
        // a NaN top, the fitted value is used.
        double top = mode == ViewMode.SINGLE && !Double.isNaN(applied.getTop()) ? applied.getTop() : fitted;
        shown = new ViewStates(top);
        return top;
    }
}
