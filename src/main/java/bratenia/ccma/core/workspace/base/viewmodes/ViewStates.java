package bratenia.ccma.core.workspace.base.viewmodes;

/**
 * A state of a 1D view that commands keep across their changes: the intensity shown at the top of
 * the view. {@link #DEFAULT} fits the view to its spectrum.
 */
public final class ViewStates
{
    /**
     * NaN marks "fit the spectrum"; test it with Double.isNaN, as NaN never equals itself.
     */
    public static final ViewStates DEFAULT = new ViewStates(Double.NaN);

    private final double top;

    public ViewStates(double top)
    {
        this.top = top;
    }

    /** The intensity at the top of the view; NaN when the view fits its spectrum. */
    public double getTop()
    {
        return top;
    }
}
