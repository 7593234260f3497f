package bratenia.ccma.core.workspace.color;

import bratenia.ccma.overlay.OverlayId;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * The colours of a view's overlays: the one set for each, else the next of a few distinct colours,
 * kept for that overlay from then on.
 */
public class SpectrumColorer
{
    /**
     * After six automatic colours the cycle starts again at the first.
     */
    private static final Color[] AUTOMATIC = { Color.SEAGREEN, Color.DARKORANGE, Color.MEDIUMPURPLE, Color.TEAL,
            Color.SADDLEBROWN, Color.DEEPPINK };

    private final Map<OverlayId, Color> colors = new HashMap<>();

    public synchronized void setColor(OverlayId id, Color color)
    {
        // A colour set here also counts in the map size that picks the next automatic colour.
        colors.put(id, color);
    }

    public synchronized Color getColor(OverlayId id)
    {
        // The size is read before the new entry is added, so the first overlay gets index 0. The
        // seventh gets 6 % 6 = 0 again. The colour then stays with its overlay.
        return colors.computeIfAbsent(id, k -> AUTOMATIC[colors.size() % AUTOMATIC.length]);
    }
}
