package bratenia.ccma.core.workspace.overlay.display;

import bratenia.ccma.overlay.OverlayStore;

/**
 * How a view draws its overlays: their vertical scale relative to the main spectrum.
 */
public class OverlayView
{
    private final OverlayStore overlays;
    /**
     * 1.0 draws the overlays at the same vertical scale as the main spectrum.
     */
    private double scale = 1.0;

    public OverlayView(OverlayStore overlays)
    {
        this.overlays = overlays;
    }

    public OverlayStore getOverlays()
    {
        return overlays;
    }

    public double getScale()
    {
        return scale;
    }

    public void setScale(double scale)
    {
        this.scale = scale;
    }
}
